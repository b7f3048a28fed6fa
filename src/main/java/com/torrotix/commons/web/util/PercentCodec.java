package com.torrotix.commons.web.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;

import org.apache.commons.codec.BinaryDecoder;
import org.apache.commons.codec.BinaryEncoder;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringDecoder;
import org.apache.commons.codec.StringEncoder;
import org.apache.commons.lang3.Validate;

/**
 * Percent encoding and decoding functionality based on RFC 3986.
 * The primary method of interest is {@link #encode(String)}, which is used to encode
 * an arbitrary string of unicode characters into a string that can be used
 * in the {webapp URI request spec} section of a URI for UCD. The escape character is %.
 * All characters that are "unreserved" in that spec are not escaped, namely
 * {@code upper-alpha / lower-alpha / DIGIT / "-" / "_" / "." / "~"}.
 * All other unicode characters are encoded using the codec's charset (UTF-8 by default) and having
 * all of the resulting bytes encoded as a 2-char hex number following the percent sign.
 * 
 * In the case of reserved characters, it is also allowable to include these
 * as literals: {@code ! * ' ( ) ; : @ & = + $ , / ? # [ ]}
 * 
 * You must maintain the % escaping on strings after encoding them.
 * {@link #decode(String)} should be used on them before use.
 */
public class PercentCodec
    implements StringEncoder, StringDecoder, BinaryEncoder, BinaryDecoder {
    
    protected final static char ESCAPE_CHAR = '%';
    protected final static int HEX_RADIX = 16;
    
    /**
     * Upper-case hex digits, so encoded output uses forms like %2F.
     */
    protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    protected final static char[] RESERVED_CHARS = "!*'();:@&=+$,/?#[]".toCharArray();
    static {
        // Sorted once at class load, because isReserved uses binarySearch, which needs a sorted
        // array.
        Arrays.sort(RESERVED_CHARS);
    }
    
    
    /**
     * @param c character
     * @return True if the given character is unreserved according to rfc 3986.
     *      Note that RFC 3986 allows reserved characters to be used as literals.
     */
    protected static boolean isUnreserved(char c) {
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        else if (c >= 'a' && c <= 'z') {
            return true;
        }
        else if (c >= '0' && c <= '9') {
            return true;
        }
        else if (c == '-' || c == '_' || c == '.' || c == '~') {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * @param c character
     * @return True if the given character is reserved according to rfc 3986
     */
    protected static boolean isReserved(char c) {
        return Arrays.binarySearch(RESERVED_CHARS, c) >= 0;
    }
    
    //--------------------------------------------------------------------------
    final CharsetDecoder decoder;
    final CharsetEncoder encoder;
    
    //--------------------------------------------------------------------------
    /**
     * Decodes and encodes UTF-8
     */
    public PercentCodec() {
        // Charset.forName throws for a name this JVM does not support.
        this(Charset.forName("UTF-8"));
    }
    
    //--------------------------------------------------------------------------
    /**
     * Decodes and encodes the given charset
     */
    public PercentCodec(String charsetName) {
        this(Charset.forName(charsetName));
    }
    
    //--------------------------------------------------------------------------
    /**
     * Decodes and encodes the given charset
     */
    public PercentCodec(Charset charset) {
        this(Validate.notNull(charset).newEncoder(), charset.newDecoder());
    }
    
    //--------------------------------------------------------------------------
    /**
     * Use this constructor if you need to specify the encoder and decoder completely,
     * such as setting them up to do certain kinds of error handling
     */
    public PercentCodec(CharsetEncoder encoder, CharsetDecoder decoder) {
        Validate.notNull(decoder);
        Validate.notNull(encoder);
        this.decoder = decoder;
        this.encoder = encoder;
    }
    
    //--------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     * Encodes a String or a byte[]; other types are rejected.
     */
    @Override
    public Object encode(Object value)
        throws EncoderException {
        if (value == null) {
            return null;
        }
        else if (value instanceof String) {
            return encode((String) value);
        }
        else if (value instanceof byte[]) {
            return encode((byte[]) value);
        }
        else {
            throw new EncoderException("Objects of type " + value.getClass().getName() + " cannot be encoded using PercentCodec");
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     * Decodes a String or a byte[]; other types are rejected.
     */
    @Override
    public Object decode(Object value)
        throws DecoderException {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return decode((String) value);
        }
        else if (value instanceof byte[]) {
            return decode((byte[]) value);
        }
        else {
            throw new DecoderException("Objects of type " + value.getClass().getName() + " cannot be decoded using PercentCodec");
        }
    }
    
    //**********************************************************************************************
    // STRING METHODS
    //**********************************************************************************************
    
    //--------------------------------------------------------------------------
    /**
     * Decode a percent encoded string back to unicode
     * 
     * @param value The percent-encoded string
     * @return A decoded string
     * @throws DecoderException  if a % sequence is incomplete or invalid
     */
    @Override
    public String decode(String value)
        throws DecoderException {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
        // ensure the range is unescaped
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == ESCAPE_CHAR) {
                // A % needs two characters after it. "ab%4" fails here, and so does "%zz" below.
                if (i + 3 > value.length()) {
                    throw new DecoderException("Invalid % sequence found %" + value.substring(i));
                }
                String hex = value.substring(i + 1, i + 3);
                int b;
                try {
                    b = Integer.parseInt(hex, HEX_RADIX);
                }
                catch (NumberFormatException e) {
                    throw new DecoderException("Invalid % sequence found %" + hex, e);
                }
                // Escaped bytes are collected, not decoded one by one, so a multi-byte UTF-8
                // sequence such as %C3%A9 decodes together into one character.
                bytes.write(b);
                i += 2;
            }
            else {
                // The pending bytes must be decoded before a literal is appended, so that the
                // output keeps the original order.
                decodeToStringBuilder(bytes, sb);
                if (isUnreserved(c)) {
                    sb.append(c);
                }
                else if (isReserved(c)) {
                    sb.append(c);
                }
                else {
                    // Characters outside both sets, including space and non-ASCII, are rejected
                    // rather than passed through.
                    throw new DecoderException("Invalid character found " + c + " (x" + Integer.toHexString(c) + ")");
                }
            }
        }
        
        // Need to convert the collected escaped bytes into a String
        decodeToStringBuilder(bytes, sb);
        
        return sb.toString();
    }
    
    //--------------------------------------------------------------------------
    /**
     * Just take the bytes we've accumulated out of the ByteArrayOutputStream and decode them
     * into the StringBuilder
     */
    private void decodeToStringBuilder(ByteArrayOutputStream bytes, StringBuilder out) throws DecoderException {
        if (bytes.size() > 0) {
            // Decode the accumulated bytes
            ByteBuffer bb = ByteBuffer.wrap(bytes.toByteArray());
            CharBuffer cb;
            try {
                // The decoder's own error action applies. A decoder from Charset.newDecoder
                // reports malformed bytes, which surface here as a DecoderException.
                cb = decoder.decode(bb);
            }
            catch (CharacterCodingException e) {
                throw new DecoderException(e.toString(), e);
            }
            out.append(cb);
            bytes.reset();
        }
    }
    
    
    //--------------------------------------------------------------------------
    /**
     * Encode a string with extended characters as a percent-encoded string
     * 
     * @param value The String to encode
     * @return The given string as a percent-encoded string
     */
    @Override
    public String encode(String value)
        throws EncoderException {
        StringBuilder sb = new StringBuilder();
        
        int rangeStart = 0;
        boolean rangeDoEncode = false;
        
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            
            // Reserved characters are encoded as well. Only unreserved characters pass through.
            boolean charDoEncode = !isUnreserved(c);
            
            // Runs of characters that share the same encode choice are copied together. Encoding a
            // whole run at once keeps surrogate pairs together for the charset encoder. The first
            // call may copy an empty range.
            if (charDoEncode != rangeDoEncode) {
                // range changing
                copy(value, rangeStart, i, rangeDoEncode, sb);
                rangeStart = i;
                rangeDoEncode = charDoEncode;
            }
        }
        
        // Process the last range
        copy(value, rangeStart, value.length(), rangeDoEncode, sb);
        
        return sb.toString();
    }
    
    
    //--------------------------------------------------------------------------
    /**
     * Helper, used by {@link #encode(String)}.
     * Copies the source string from start to end into out, encoding if encode is true.
     */
    private void copy(String source, int start, int end, boolean encode, StringBuilder out)
        throws EncoderException {
        String range = source.substring(start, end);
        if (!encode) {
            out.append(range);
        }
        else {
            // encoding the range
            ByteBuffer buffer;
            try {
                buffer = encoder.encode(CharBuffer.wrap(range));
            }
            catch (CharacterCodingException e) {
                throw new EncoderException(e.toString(), e);
            }
            while (buffer.hasRemaining()) {
                byte b = buffer.get();
                out.append(ESCAPE_CHAR);
                // The unsigned shift plus the mask gives the high nibble even for a negative byte.
                // For example, 0xC3 gives "%C3".
                int hi = (b >>> 4) & 0x0F;
                out.append(HEX_ARRAY[hi]);
                out.append(HEX_ARRAY[b & 0x0F]);
            }
        }
    }
    
    //**********************************************************************************************
    // BYTE METHODS
    //**********************************************************************************************
    
    //--------------------------------------------------------------------------
    /**
     * Encode a byte array.
     * Each byte is examined. If it is an ascii "unreserved" character it passes through without change
     * Otherwise it is represented as three bytes, a percent sign followed by a two character hex number
     * 
     * @param value Array of bytes to encode.
     * @return A byte array containing only unreserved characters
     */
    @Override
    public byte[] encode(byte[] value)
        throws EncoderException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        for (byte b : value) {
            // A byte cast to char keeps its sign. Negative bytes land far above ASCII and so are
            // always escaped.
            if (isUnreserved((char) b)) {
                // pass through
                baos.write(b);
            }
            else {
                baos.write((byte) ESCAPE_CHAR);
                baos.write((byte) HEX_ARRAY[(b >>> 4) & 0x0F]);
                baos.write((byte) HEX_ARRAY[b & 0x0F]);
            }
        }
        return baos.toByteArray();
    }
    
    //--------------------------------------------------------------------------
    /**
     * Decode a byte array.
     * Bytes that are unreserved or reserved pass through.
     * Other bytes are represented by starting with % and then having two hex digits. These are decoded into the single byte.
     * 
     * @param value Array of bytes to decode.
     * @return A byte array
     * @throws DecoderException if a % sequence is incomplete or invalid, or an invalid byte is found
     */
    @Override
    public byte[] decode(byte[] value)
        throws DecoderException {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(value.length);
        
        for (int i = 0; i < value.length; ++i) {
            byte b = value[i];
            if (b == ESCAPE_CHAR) {
                // decode 2 digits of hex
                if (i + 3 > value.length) {
                    throw new DecoderException("Incomplete % sequence found");
                }
                ++i;
                byte hi = hexParse(value[i]);
                ++i;
                byte lo = hexParse(value[i]);
                // The hex pair is joined into one byte. For example "4" and "1" give 0x41.
                // Decoding gives bytes, not characters, so no charset is used.
                b = (byte) ((hi << 4) | lo);
            }
            else {
                // raw byte
                char c = (char) b;
                // Reserved characters are accepted on decode, even though encode(byte[]) never
                // emits them raw.
                if (!isUnreserved(c) && !isReserved(c)) {
                    throw new DecoderException("Invalid byte found " + c + " (x" + Integer.toHexString(c) + ")");                    
                }
            }
            baos.write(b);
        }
        return baos.toByteArray();
    }
    
    //--------------------------------------------------------------------------
    private byte hexParse(byte b)
        throws DecoderException {
        int i;
        if (b >= '0' && b <= '9') {
            i = (b - '0');
        }
        else if (b >= 'A' && b <= 'F') {
            i = 10 + (b - 'A');
        }
        else if (b >= 'a' && b <= 'f') {
            i = 10 + b - 'a';
        }
        else {
            throw new DecoderException("Invalid byte found x" + Integer.toHexString(b) + "");
        }
        return (byte) i;
    }
    
}
