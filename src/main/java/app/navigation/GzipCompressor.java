/*
 * Abstract ApiConnection base that offers a static helper turning a string's UTF-8 bytes into gzip
 * data. It returns null if the stream reports an IOException.
 */
package app.navigation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public abstract class GzipCompressor implements ApiConnection {
    private final static Sink sink = new NoOpSink();

    public static byte[] gzip(final String input) {
        try {
            try (
                    var baos = new ByteArrayOutputStream();
                    var w = new GZIPOutputStream(baos);
            ) {
                w.write(input.getBytes(StandardCharsets.UTF_8));
                // Closing here writes the remaining compressed data and the gzip trailer, so it
                // must come before toByteArray. The later automatic close has nothing left to do.
                w.close();
                var gzipData = baos.toByteArray();
                baos.close();
                return gzipData;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
