// Stand-in servers' helper (stubs/): reads a company logo sent as MIME (image/png, image/jpeg) from
// standard input and writes it as PNG to standard output, for service_branding in deca_billing.py.
// Exits 1 when the data is not an image of that type, 2 when it is larger than a document logo may be
// (8192 px a side, 16 million pixels). Usage: java LogoToPng.java MIME < IN > OUT.png
import java.awt.image.BufferedImage;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class LogoToPng {
    public static void main(String[] args) throws Exception {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByMIMEType(args[0]);
        BufferedImage image;
        try (ImageInputStream in = ImageIO.createImageInputStream(System.in)) {
            ImageReader reader = readers.next();
            reader.setInput(in);
            int width = reader.getWidth(0), height = reader.getHeight(0);
            if (width > 8192 || height > 8192 || (long) width * height > 16_000_000L) System.exit(2);
            image = reader.read(0);
        } catch (Exception notThatImage) {
            System.exit(1);
            return;
        }
        ImageIO.write(image, "png", System.out);
    }
}
