/*
 * Builds a signed SOAP invoice submission for the FACe web service and sends it over a
 * hand-written HTTP/1.1 exchange on TLS, at most once per preparation. prepare loads a PKCS#12
 * key, has FaceSoapRequest build and sign the request, serializes it, then re-parses and
 * re-verifies those exact bytes before wrapping them in a Prepared. Prepared.sendOnce runs a
 * caller-supplied claim step, performs the exchange and hands the response to an evidence sink.
 * Each failure stage is reported through SubmissionException. readResponse, chunks and line parse
 * the reply strictly under size caps, with one byte counter shared across all of them.
 */
package es.rentatec.decatransportes.face;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class FaceTransport {

    /**
     * Also caps the PKCS#12 file size in prepare.
     */
    private static final int MAX_INVOICE = 5_000_000;
    private static final int MAX_REQUEST = 7_000_000;
    private static final int MAX_RESPONSE = 2_000_000;
    /**
     * Counts every byte read through line for one response, including the status line, chunk-size
     * lines and trailers, not just header lines.
     */
    private static final int MAX_HEADERS = 32_768;
    private static final int MAX_LINE = 8_192;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 35_000;
    /**
     * Enforced by a scheduled close in exchange, so it spans connect, handshake, write and read
     * together, unlike the per-operation limits above.
     */
    private static final int TOTAL_TIMEOUT_SECONDS = 50;

    private FaceTransport() {}

    /**
     * Returning false aborts the send before any network access; throwing is reported as an
     * unknown reservation state.
     */
    @FunctionalInterface
    public interface ClaimStep { boolean claim() throws Exception; }

    /**
     * Runs only after a response was received; if it throws, the SubmissionException still carries
     * that response.
     */
    @FunctionalInterface
    public interface EvidenceSink { void store(Response response) throws Exception; }

    @FunctionalInterface
    interface Exchange {
        Response send(FaceSoapRequest.Environment environment, byte[] soap) throws Exception;
    }

    /**
     * Immutable: the body is cloned on the way in and on every read, so callers cannot alter the
     * stored bytes. readResponse sets receivedAt once the body has been fully read.
     */
    public static final class Response {
        private final int statusCode;
        private final byte[] body;
        private final Instant receivedAt;

        Response(int statusCode, byte[] body, Instant receivedAt) {
            this.statusCode = statusCode;
            this.body = Objects.requireNonNull(body).clone();
            this.receivedAt = Objects.requireNonNull(receivedAt);
        }

        public int statusCode() {
            return statusCode;
        }

        public byte[] body() {
            return body.clone();
        }

        public Instant receivedAt() {
            return receivedAt;
        }
    }

    /**
     * claimAttempted is false only when a preparation is reused; response is non-null only when
     * the evidence sink failed after a reply arrived.
     */
    public static final class SubmissionException extends Exception {
        private final boolean claimAttempted;
        private final Response response;

        SubmissionException(String message, boolean claimAttempted, Response response, Throwable cause) {
            super(message, cause);
            this.claimAttempted = claimAttempted;
            this.response = response;
        }

        public boolean claimAttempted() {
            return claimAttempted;
        }

        public Response response() {
            return response;
        }
    }

    /**
     * Holds the already verified request bytes; the consumed flag makes it single-use across
     * threads and after any failure.
     */
    public static final class Prepared {
        private final FaceSoapRequest.Environment environment;
        private final byte[] soap;
        private final AtomicBoolean consumed = new AtomicBoolean(false);

        private Prepared(FaceSoapRequest.Environment environment, byte[] soap) {
            this.environment = environment;
            this.soap = soap.clone();
        }

        public Response sendOnce(ClaimStep claim, EvidenceSink sink) throws SubmissionException {
            return sendOnceWithExchange(claim, sink, FaceTransport::exchange);
        }

        Response sendOnceWithExchange(ClaimStep claim, EvidenceSink sink, Exchange exchange)
                throws SubmissionException {
            Objects.requireNonNull(claim);
            Objects.requireNonNull(sink);
            Objects.requireNonNull(exchange);
            // The flag is set before the claim runs, so a second call is rejected without touching
            // the claim step or the network, even if the first call failed early.
            if (!consumed.compareAndSet(false, true)) {
                throw new SubmissionException(
                        "Esta preparación ya se ha utilizado; consulta el estado de la factura.",
                        false, null, null);
            }
            boolean claimed;
            try {
                claimed = claim.claim();
            } catch (Exception e) {
                throw new SubmissionException(
                        "No se pudo confirmar la reserva; consulta su estado antes de continuar.",
                        true, null, e);
            }
            if (!claimed) {
                throw new SubmissionException(
                        "Esta factura ya tiene una presentación o un intento pendiente.",
                        true, null, null);
            }

            Response response;
            try {
                // After a successful claim, any exchange failure leaves the delivery state
                // unknown, since the server may already have the invoice. The message therefore
                // asks for a status check instead of a resend.
                response = exchange.send(environment, soap.clone());
            } catch (Exception e) {
                throw new SubmissionException(
                        "No se pudo confirmar el resultado del envío. Consulta su estado; no reenvíes automáticamente.",
                        true, null, e);
            }

            try {
                // The sink must succeed before the response is returned; on failure the response
                // is attached to the exception so it is not lost.
                sink.store(response);
                return response;
            } catch (Exception e) {
                throw new SubmissionException(
                        "Se recibió una respuesta, pero no se pudo guardar el justificante. No repitas el envío.",
                        true, response, e);
            }
        }
    }

    /**
     * alias may be null or blank only when the store holds exactly one key entry; a null unitEmail
     * becomes an empty string, and invoiceFileName is passed on unchecked.
     */
    public static Prepared prepare(FaceSoapRequest.Environment environment, byte[] signedInvoice,
                                   String invoiceFileName, String unitEmail, File pkcs12,
                                   char[] password, String alias) throws Exception {
        Objects.requireNonNull(environment);
        Objects.requireNonNull(signedInvoice);
        Objects.requireNonNull(pkcs12);
        Objects.requireNonNull(password);
        // Accepts 1 to 5,000,000 bytes; an empty invoice is rejected here.
        if (signedInvoice.length == 0 || signedInvoice.length > MAX_INVOICE) {
            throw new IllegalArgumentException("Factura firmada no válida.");
        }
        if (!pkcs12.isFile() || pkcs12.length() == 0 || pkcs12.length() > MAX_INVOICE) {
            throw new IllegalArgumentException("Selecciona un certificado PKCS#12 válido.");
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(pkcs12.toPath())) {
            store.load(in, password);
        }
        // Only key entries count; trusted-certificate entries cannot be selected.
        List<String> aliases = new ArrayList<>();
        for (String item : Collections.list(store.aliases())) {
            if (store.isKeyEntry(item)) aliases.add(item);
        }
        // An explicit alias must name a key entry. Without one, the choice is automatic only when
        // there is exactly one key entry; for example, two key entries and a null alias fail the
        // check below.
        String selected = alias != null && !alias.isBlank()
                ? alias
                : aliases.size() == 1 ? aliases.get(0) : null;
        if (selected == null || !aliases.contains(selected)) {
            throw new IllegalArgumentException("Selecciona una clave del certificado.");
        }
        // The store password is reused as the key password.
        Key key = store.getKey(selected, password);
        Certificate certificate = store.getCertificate(selected);
        if (!(key instanceof PrivateKey) || !(certificate instanceof X509Certificate)) {
            throw new IllegalArgumentException("Falta una clave privada o certificado X.509 válido.");
        }

        Document request = FaceSoapRequest.build(environment, signedInvoice, invoiceFileName,
                unitEmail == null ? "" : unitEmail, (PrivateKey) key, (X509Certificate) certificate);
        // First check, on the in-memory DOM, before serialization can change anything.
        if (!FaceSoapRequest.verify(request, (X509Certificate) certificate)) {
            throw new SecurityException("No se pudo verificar la firma de comunicación.");
        }

        // Secure processing plus empty external-access lists stop the serializer from fetching
        // external DTDs or stylesheets.
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        factory.newTransformer().transform(new DOMSource(request), new StreamResult(output));
        // Rejects an empty result or one over 7,000,000 bytes before copying the buffer.
        if (output.size() == 0 || output.size() > MAX_REQUEST) {
            throw new IllegalArgumentException("La petición supera el tamaño permitido.");
        }
        byte[] soap = output.toByteArray();
        // Re-parse the serialized request to make sure the bytes that will be sent still verify
        DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
        parser.setNamespaceAware(true);
        parser.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Forbidding DOCTYPE means the re-parse cannot expand entities or pull in external
        // definitions.
        parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        parser.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        parser.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        Document verified = parser.newDocumentBuilder().parse(new ByteArrayInputStream(soap));
        if (!FaceSoapRequest.verify(verified, (X509Certificate) certificate)) {
            throw new SecurityException("La petición cambió al preparar el envío.");
        }
        // Requires exactly two elements with tag name factura. The second in document order must
        // Base64-decode to the caller's signed invoice byte for byte; MessageDigest.isEqual
        // compares the arrays in constant time. Malformed Base64 throws IllegalArgumentException
        // from the decoder.
        NodeList verifiedInvoices = verified.getElementsByTagName("factura");
        if (verifiedInvoices.getLength() != 2 || !MessageDigest.isEqual(signedInvoice,
                Base64.getDecoder().decode(verifiedInvoices.item(1).getTextContent()))) {
            throw new SecurityException("El archivo Facturae cambió al preparar el envío.");
        }
        return new Prepared(environment, soap);
    }

    /**
     * Opens a plain socket to the host for the environment on port 443 and layers TLS over it. It
     * writes one POST and parses one response on the same connection.
     */
    private static Response exchange(FaceSoapRequest.Environment environment, byte[] soap) throws Exception {
        String host = switch (environment) {
            case TEST -> "se-ws-face.redsara.es";
            case PRODUCTION -> "ws.face.gob.es";
        };
        try (Socket raw = new Socket()) {
            // Closes the socket if the whole exchange takes longer than the total limit
            ScheduledExecutorService timeout = Executors.newSingleThreadScheduledExecutor(task -> {
                // A daemon thread, so a pending timer cannot keep the JVM alive.
                Thread thread = new Thread(task, "acme-face-timeout");
                thread.setDaemon(true);
                return thread;
            });
            // Closing the raw socket makes any blocked connect, handshake, read or write on either
            // socket fail, which ends the exchange with an exception.
            ScheduledFuture<?> closer = timeout.schedule(() -> {
                try {
                    raw.close();
                } catch (IOException ignored) {}
            }, TOTAL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            try {
                // Connect waits at most 10 s and each read at most 35 s, but the 50 s closer
                // bounds the whole sequence.
                raw.connect(new InetSocketAddress(host, 443), CONNECT_TIMEOUT_MS);
                raw.setSoTimeout(READ_TIMEOUT_MS);
                // autoClose is true, so closing the TLS socket also closes the raw one.
                try (SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(raw, host, 443, true)) {
                    SSLParameters parameters = ssl.getSSLParameters();
                    // HTTPS endpoint identification makes the handshake check the server
                    // certificate against host. SNI sends the same name, and ALPN offers only
                    // http/1.1 to match the hand-built request.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    parameters.setServerNames(List.of(new SNIHostName(host)));
                    parameters.setApplicationProtocols(new String[] {"http/1.1"});
                    ssl.setSSLParameters(parameters);
                    ssl.setSoTimeout(READ_TIMEOUT_MS);
                    ssl.startHandshake();
                    OutputStream out = ssl.getOutputStream();
                    // Content-Length is the byte length of the SOAP body, not a character count.
                    // The SOAPAction is built from the environment's namespace.
                    String headers = "POST /proveedores/v1/factura HTTP/1.1\r\n"
                            + "Content-Length: " + soap.length + "\r\n"
                            + "Host: " + host + "\r\n"
                            + "User-Agent: Java-http-client/" + System.getProperty("java.version") + "\r\n"
                            + "Content-Type: text/xml; charset=utf-8\r\n"
                            + "SOAPAction: \"" + environment.namespace + "#enviarFactura\"\r\n"
                            + "\r\n";
                    out.write(headers.getBytes(StandardCharsets.US_ASCII));
                    out.write(soap);
                    out.flush();
                    // The response is read while the TLS socket is still open inside this try.
                    return readResponse(ssl.getInputStream());
                }
            } finally {
                // Runs on success and failure alike, so the timer never closes a socket after the
                // exchange has finished, and the executor thread is stopped.
                closer.cancel(false);
                timeout.shutdownNow();
            }
        }
    }

    /**
     * records is a one-element array used as a mutable counter, so MAX_HEADERS applies to the sum
     * of every line read here and in chunks.
     */
    static Response readResponse(InputStream in) throws IOException {
        int[] records = new int[] {0};
        String status = line(in, records);
        // For "HTTP/1.1 200 OK", characters 9 to 11 are "200", which the next line extracts; the
        // regex guarantees three digits sit there.
        if (!status.matches("HTTP/1\\.[01] [1-5][0-9]{2}(?: .*)?")) {
            throw new IOException("Respuesta HTTP no válida.");
        }
        int code = Integer.parseInt(status.substring(9, 12));
        // Interim 1xx responses are rejected, not skipped.
        if (code < 200) throw new IOException("Respuesta HTTP provisional no admitida.");
        Long length = null;
        String transfer = null;
        String contentEncoding = null;
        // Headers end at the first empty line; continuation lines starting with space or tab and
        // names with an empty part before the colon are rejected.
        while (true) {
            String row = line(in, records);
            if (row.isEmpty()) break;
            int colon = row.indexOf(':');
            if (colon <= 0 || row.charAt(0) == ' ' || row.charAt(0) == '\t') {
                throw new IOException("Cabecera HTTP no válida.");
            }
            String name = row.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = row.substring(colon + 1).trim();
            if ("content-length".equals(name)) {
                // A repeated Content-Length is rejected even when equal. Ten digits at most keeps
                // the value within a long, and it is checked against MAX_RESPONSE before intValue.
                if (length != null || !value.matches("[0-9]{1,10}")) {
                    throw new IOException("Longitud HTTP ambigua.");
                }
                length = Long.parseLong(value);
            } else if ("transfer-encoding".equals(name)) {
                if (transfer != null) throw new IOException("Codificación HTTP ambigua.");
                transfer = value.toLowerCase(Locale.ROOT);
            } else if ("content-encoding".equals(name)) {
                if (contentEncoding != null) {
                    throw new IOException("Contenido HTTP ambiguo.");
                }
                contentEncoding = value.toLowerCase(Locale.ROOT);
            }
        }
        if (contentEncoding != null && !contentEncoding.equals("identity")) {
            throw new IOException("Contenido HTTP comprimido no admitido.");
        }
        // Transfer-Encoding must be exactly "chunked" and may not appear with Content-Length; for
        // example, "gzip, chunked" is rejected.
        if (transfer != null && (length != null || !transfer.equals("chunked"))) {
            throw new IOException("Transferencia HTTP no admitida.");
        }
        byte[] body;
        if (transfer != null) {
            body = chunks(in, records);
        } else if (length != null) {
            if (length > MAX_RESPONSE) throw new IOException("Respuesta FACe demasiado grande.");
            body = in.readNBytes(length.intValue());
            if (body.length != length.intValue()) throw new EOFException("Respuesta FACe incompleta.");
        } else {
            // Without a length the body runs to end of stream; reading one byte past the cap is
            // how an oversized body is detected.
            body = in.readNBytes(MAX_RESPONSE + 1);
            if (body.length > MAX_RESPONSE) throw new IOException("Respuesta FACe demasiado grande.");
        }
        return new Response(code, body, Instant.now());
    }

    /**
     * Decodes a chunked body into one array. The running total may not exceed MAX_RESPONSE, and
     * trailer lines are read and discarded.
     */
    private static byte[] chunks(InputStream in, int[] records) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            // Chunk extensions after ';' are dropped. Eight hex digits at most means at most
            // 4,294,967,295, which fits a long.
            String size = line(in, records).split(";", 2)[0].trim();
            if (!size.matches("[0-9a-fA-F]{1,8}")) {
                throw new IOException("Bloque HTTP no válido.");
            }
            long length = Long.parseLong(size, 16);
            // Written as a subtraction so the sum cannot overflow. For example, after 1,500,000
            // bytes a chunk of 7A120 (500,000) is allowed and brings the total to exactly
            // 2,000,000.
            if (length > MAX_RESPONSE - body.size()) {
                throw new IOException("Respuesta FACe demasiado grande.");
            }
            // A zero-size chunk ends the body; the lines after it are consumed up to the blank
            // line that closes the message.
            if (length == 0) {
                while (!line(in, records).isEmpty()) {}
                return body.toByteArray();
            }
            // The cast cannot truncate, because the check above keeps length at or below
            // MAX_RESPONSE.
            byte[] part = in.readNBytes((int) length);
            if (part.length != length) throw new EOFException("Bloque HTTP incompleto.");
            body.write(part);
            // Each chunk's data must be followed by CRLF; end of stream here reads as -1 and fails
            // the same test.
            if (in.read() != '\r' || in.read() != '\n') {
                throw new IOException("Separador HTTP no válido.");
            }
        }
    }

    /**
     * Returns one line without its CRLF, decoded as ISO-8859-1 so each byte maps to one char.
     * Every byte read, including CR and LF, advances the shared counter.
     */
    private static String line(InputStream in, int[] records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            int value = in.read();
            if (value < 0) throw new EOFException("Cabecera HTTP incompleta.");
            // The length check runs before a byte is stored, so line content reaches 8,193 bytes
            // before the next byte fails.
            if (++records[0] > MAX_HEADERS || bytes.size() > MAX_LINE) {
                throw new IOException("Cabeceras HTTP demasiado grandes.");
            }
            if (value == '\r') {
                // A CR must be followed directly by LF; end of stream at this point also fails,
                // because -1 is not LF.
                if (in.read() != '\n') throw new IOException("Fin de línea HTTP no válido.");
                if (++records[0] > MAX_HEADERS) {
                    throw new IOException("Cabeceras HTTP demasiado grandes.");
                }
                return bytes.toString(StandardCharsets.ISO_8859_1);
            }
            // A bare LF or a NUL byte inside a line is rejected instead of being treated as a line
            // end or kept.
            if (value == '\n' || value == 0) throw new IOException("Cabecera HTTP no válida.");
            bytes.write(value);
        }
    }
}
