// Stand-in servers' helper (stubs/): writes the private key of a PKCS#12 key store as PEM, for
// server.py where openssl is missing. Usage: java KeyToPem.java STORE PASSWORD ALIAS OUT.pem
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

public class KeyToPem {
    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            store.load(in, args[1].toCharArray());
        }
        byte[] pkcs8 = store.getKey(args[2], args[1].toCharArray()).getEncoded();
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pkcs8);
        Files.writeString(Path.of(args[3]), "-----BEGIN PRIVATE KEY-----\n" + body + "\n-----END PRIVATE KEY-----\n");
    }
}
