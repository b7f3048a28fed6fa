package com.torrotix.vfs.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A hash of some content: the digest algorithm, and the digest value written in an encoding.
 * The string form is "algorithm:encoding:value", e.g. "SHA-256:Hex:9f86d0...".
 */
public class Hash {

    /**
     * Also used for splitting, so an algorithm name must not contain a colon.
     */
    private static final String SEPARATOR = ":";

    /**
     * Read a hash from the form written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if the text is not in that form or names an unknown
     * encoding
     */
    public static Hash hashForString(String text) {
        // The limit of 3 keeps any further colons in the value; e.g. "a:Hex:b:c" gives the value
        // "b:c".
        String[] parts = text.split(SEPARATOR, 3);
        // An empty encoding part is left to Encoding.valueOf, which rejects it.
        if (parts.length != 3 || parts[0].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Not a hash: " + text);
        }
        // The encoding must match an Encoding constant name exactly, case included.
        return new Hash(parts[0], Encoding.valueOf(parts[1]), parts[2]);
    }

    /**
     * Hash the file's content once with each algorithm, reading the file a single time.
     *
     * @param file the file to read
     * @param algorithms MessageDigest algorithm names, e.g. "SHA-256"; null is taken as none
     * @return a modifiable list holding one hex-encoded hash per algorithm, in the given order
     * @throws NoSuchAlgorithmException if an algorithm is unknown; the file is not read then
     * @throws IOException if the file cannot be read
     */
    public static List<Hash> hashesForFile(File file, String... algorithms)
    throws IOException, NoSuchAlgorithmException {
        if (algorithms == null) {
            algorithms = new String[0];
        }
        List<MessageDigest> digests = new ArrayList<MessageDigest>();
        for (String algorithm : algorithms) {
            digests.add(MessageDigest.getInstance(algorithm));
        }

        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // A read may return fewer bytes than the buffer holds; only the first count bytes are
            // hashed.
            while ((count = in.read(buffer)) != -1) {
                for (MessageDigest digest : digests) {
                    digest.update(buffer, 0, count);
                }
            }
        }

        EncodingUtil encodingUtil = new EncodingUtil();
        List<Hash> result = new ArrayList<Hash>();
        // Digests and algorithms share indexes, so order is kept. With no algorithms the file is
        // still opened and read.
        for (int i = 0; i < algorithms.length; i++) {
            // digest() also resets the digest, so each one is read only once.
            String value = encodingUtil.encode(Encoding.Hex, digests.get(i).digest());
            result.add(new Hash(algorithms[i], Encoding.Hex, value));
        }
        return result;
    }

    private final String algorithm;
    private final Encoding encoding;
    private final String value;

    private Hash(String algorithm, Encoding encoding, String value) {
        this.algorithm = algorithm;
        this.encoding = encoding;
        this.value = value;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // name() gives the constant's name, which Encoding.valueOf in hashForString reads back.
        return algorithm + SEPARATOR + encoding.name() + SEPARATOR + value;
    }
}
