package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources from the root of the MIDlet JAR by their bare names ("splash.png"). Nothing it
 * returns is null: a missing file gives an empty array or a 1x1 transparent image.
 */
public final class ResourceLoader {

    public ResourceLoader() {
    }

    /**
     * The whole resource, or new byte[0] when it is missing or unreadable.
     */
    public final byte[] readBytes(String name) {
        InputStream in = null;
        try {
            // The leading '/' is needed: a relative name would be looked up under /unnamed/.
            in = getClass().getResourceAsStream("/" + name);
            if (in == null) {
                System.out.println("MISSING RESOURCE " + name);
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Read to the end; available() is not trusted.
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception exception) {
            System.out.println("ERROR reading resource " + name + ": " + exception);
            return new byte[0];
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * The image, or a 1x1 transparent one when it cannot be loaded.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception exception) {
            System.out.println("MISSING IMAGE " + name + ": " + exception);
            return Image.createRGBImage(new int[] { 0 }, 1, 1, true);
        }
    }
}
