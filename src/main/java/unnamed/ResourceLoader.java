/*
 * Reads images and raw bytes from the root of the JAR, because both methods put a slash before the
 * name. A missing resource or a read error is printed to standard output and returns null, so
 * callers must check for null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images and raw data from the JAR by resource name, without the leading slash.
 */
public final class ResourceLoader
{
    public static Image loadImage(String name)
    {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            System.out.println("Missing image " + name);
            return null;
        }
    }

    public byte[] loadData(String name)
    {
        try {
            // getResourceAsStream returns null for a missing resource, so the read below throws
            // and the catch reports it like any other failure.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("Missing data " + name);
            return null;
        }
    }
}
