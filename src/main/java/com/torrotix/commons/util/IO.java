package com.torrotix.commons.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. None of the read or copy methods close the streams they are given.
 */
public class IO {

    /**
     * One 8 KiB buffer per copy call.
     */
    private static final int BUFFER_SIZE = 8192;

    private IO() {
    }

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Copy everything left in the input to the output.
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out)
    throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
        // Only -1 ends the loop; a zero-byte read simply tries again. The input stays open.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            // A long total, so counts past 2 GB stay correct.
            total += count;
        }
        return total;
    }

    /**
     * Read the rest of the stream as UTF-8 text.
     */
    public static String readText(InputStream in)
    throws IOException {
        return readText(in, utf8());
    }

    public static String readText(InputStream in, String charsetName)
    throws IOException {
        // An unknown or illegal charset name throws an unchecked exception from Charset.forName.
        return readText(in, Charset.forName(charsetName));
    }

    public static String readText(InputStream in, Charset charset)
    throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is held in memory before decoding.
        copy(in, bytes);
        // Malformed byte sequences decode to the replacement character, not to an error.
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * Close the given closeable; null is ignored.
     */
    public static void close(Closeable closeable)
    throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Close the given closeable, ignoring null and any IOException.
     */
    public static void closeNoThrow(Closeable closeable) {
        try {
            close(closeable);
        }
        catch (IOException e) {
            // nothing more can be done with a stream that will not close
        }
    }

    /**
     * @return a reader over the given text itself (not a file of that name)
     */
    public static Reader reader(String text) {
        return new StringReader(text);
    }

    public static BufferedReader buffer(Reader reader) {
        // An existing BufferedReader is returned as is, so its buffered data is not split across
        // two readers.
        if (reader instanceof BufferedReader) {
            return (BufferedReader) reader;
        }
        return new BufferedReader(reader);
    }
}
