import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resource files. Images are PNGs cut out of a pack: BitmapText's glyph strips lie in
 * pack "g", the tiles of GameMain.loadImage in pack "t".
 */
final class ResourceUtil {

    /**
     * Reads the resource into buffer, as much of it as fits, and returns the number of bytes read.
     */
    static int readResource(byte[] buffer, String name) throws IOException {
        InputStream in = ResourceUtil.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        int total = 0;
        try {
            int read;
            while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
                total += read;
            }
        } finally {
            in.close();
        }
        return total;
    }

    /**
     * Cuts a glyph strip out of the glyph pack. The callers' last argument is always 0.
     */
    static Image createImage(int offset, int length, int unused) {
        return createImage("g", offset, length);
    }

    static Image createImage(String pack, int offset, int length) {
        byte[] data = new byte[offset + length];
        try {
            readResource(data, pack);
        } catch (IOException e) {
            return null;
        }
        return Image.createImage(data, offset, length);
    }
}
