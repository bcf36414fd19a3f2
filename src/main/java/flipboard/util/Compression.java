/*
 * One-shot zlib compression of a whole byte array into a new array.
 */
package flipboard.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class Compression {
    private Compression() {
    }

    /** Compresses the data in the zlib format that "Content-Encoding: deflate" names. */
    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            // Each pass writes what deflate produced, up to 4096 bytes, until all of the input is
            // flushed.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the deflater's native memory.
        deflater.end();
        return out.toByteArray();
    }
}
