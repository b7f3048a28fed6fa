package com.torrotix.vfs.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class EncodingUtil {

    protected static final char ESCAPE_CHAR = '%';
    protected static final int HEX_RADIX = 16;
    protected static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Anything other than Hex or Base64, including null, throws IllegalArgumentException.
     */
    public byte[] decode(Encoding encoding, String encodedValue) throws DecoderException {
        byte[] bytes;

        if (Encoding.Hex.equals(encoding)) {
            bytes = Hex.decodeHex(encodedValue.toCharArray());
        }
        else if (Encoding.Base64.equals(encoding)) {
            // Uses the platform default charset to get the bytes; Base64 text is ASCII, so this
            // gives the same result on common platforms.
            bytes = Base64.decodeBase64(encodedValue.getBytes());
        }
        else {
            throw new IllegalArgumentException("Unrecognized Encoding: " + encoding);
        }

        return bytes;
    }

    public byte[] decode(Hash hash) throws DecoderException {
        return decode(hash.getEncoding(), hash.getValue());
    }

    public String encode(Encoding encoding, byte[] value) {
        String encodedValue;

        if (Encoding.Hex.equals(encoding)) {
            // Commons Codec writes hex in lowercase, unlike percentEncode's uppercase digits.
            encodedValue = new String(Hex.encodeHex(value));
        }
        else if (Encoding.Base64.equals(encoding)) {
            encodedValue = new String(Base64.encodeBase64(value));
        }
        else {
            throw new IllegalArgumentException("Unrecognized Encoding: " + encoding);
        }

        return encodedValue;
    }

    /**
     * <p><strong>Percent-EncodeFunction</strong>
     * <blockquote>
     * pct-encoded = "%" HEXDIG HEXDIG<br/>
     * unreserved  = ALPHA / DIGIT / "-" / "." / "_" / "~"<br/>
     * Unreserved characters are copied, all others are written as "%XY" per UTF-8 byte,
     * where XY is the uppercase hex encoding of the byte.
     * </blockquote>
     *
     * @param input string
     * @return percent-encoded string
     * @throws  EncoderException for encoding errors
     */
    public String percentEncode(String input)
    throws EncoderException {
        StringBuilder sb = new StringBuilder();

        // Iterate through the input string one character at a time.
        // Copy ranges of unreserved characters.
        // Percent-encode ranges of reserved characters.
        // For each range, we need a start and end position.
        int rangeStart  = 0;

        // Test if this is an encode or copy range.
        boolean rangeDoEncode = false;

        // Walks the string, splitting it into runs that are copied as-is and runs that are
        // percent-encoded, and flushes a run each time the kind changes.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            // Does this character need to be encoded?
            boolean charDoEncode = !isUnreserved(c);

            // A change of kind ends the current range and starts another.
            if (charDoEncode != rangeDoEncode) {
                // At i = 0 this flushes an empty range, which appends nothing.
                copy(input, rangeStart, i, rangeDoEncode, sb);

                // Setup the next range
                rangeStart = i;
                // Encoding a run as a whole keeps surrogate pairs together, so characters outside
                // the BMP produce correct UTF-8 bytes.
                rangeDoEncode = charDoEncode;
            }
        }

        // Finish the final range.
        copy(input, rangeStart, input.length(), rangeDoEncode, sb);

        return sb.toString();
    }

    /**
     * <p><strong>unreserved</strong> =
     *   ALPHA
     *   / DIGIT
     *   / "-"
     *   / "."
     *   / "_"
     *   / "~"
     *
     * @param c
     * @return true iff c is unreserved
     */
    protected static boolean isUnreserved(char c) {
        // Only ASCII letters and digits count here; accented or other non-ASCII letters are
        // encoded.
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        if (c >= '0' && c <= '9') {
            return true;
        }
        if (c == '-' || c == '_' || c == '.' || c == '~') {
            return true;
        }
        return false;
    }

    /**
     * Copy the given range, optionally percent-encoding per the Percent-EncodeFunction.
     * <p>The range is encoded as UTF-8, to support non-ascii characters.</p>
     *
     * @param input the string to copy from
     * @param start position in the input to start the copy
     * @param end position in the input to end the copy
     * @param encode true iff performing Percent-EncodeFunction
     * @param out StringBuilder output
     * @throws EncoderException for encoding errors
     */
    private void copy(String input, int start, int end, boolean encode, StringBuilder out)
    throws EncoderException {
        String range = input.substring(start, end);

        if (!encode) {
            out.append(range);
        }
        else {
            ByteBuffer buffer;
            try {
                // A lone surrogate in the range cannot be encoded and surfaces as
                // EncoderException.
                CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
                buffer = encoder.encode(CharBuffer.wrap(range));
            }
            catch (CharacterCodingException e) {
                throw new EncoderException(e.toString(), e);
            }

            while (buffer.hasRemaining()) {
                byte b = buffer.get();

                out.append(ESCAPE_CHAR);

                // Write the byte as two uppercase hex characters.
                int hi = ((b >>> 4) & 0xf);
                // >>> on the sign-extended byte plus the mask keeps only the top four bits; for
                // example byte 0xE9 becomes "%E9".
                out.append(HEX_ARRAY[hi]);
                out.append(HEX_ARRAY[b & 0xf]);
            }
        }
    }

}
