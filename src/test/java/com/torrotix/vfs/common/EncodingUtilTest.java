package com.torrotix.vfs.common;

import static org.junit.Assert.*;

import org.apache.commons.codec.EncoderException;
import org.junit.Test;

public class EncodingUtilTest {

    private final EncodingUtil util = new EncodingUtil();

    @Test
    public void encodeDecode() throws Exception {
        byte[] bytes = {0x00, (byte) 0xAB, (byte) 0xFF};
        assertEquals("00abff", util.encode(Encoding.Hex, bytes));
        assertEquals("AKv/", util.encode(Encoding.Base64, bytes));
        assertArrayEquals(bytes, util.decode(Encoding.Hex, "00abff"));
        assertArrayEquals(bytes, util.decode(Hash.hashForString("MD5:Base64:AKv/")));
        try {
            util.decode(null, "00");
            fail("no encoding");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void percentEncode() throws Exception {
        assertEquals("", util.percentEncode(""));
        assertEquals("a%20b%2F%C3%A9~-_.Z9%F0%9F%98%80",
                util.percentEncode("a b/\u00e9~-_.Z9\uD83D\uDE00"));
        try {
            util.percentEncode("x\uD800");
            fail("lone surrogate");
        } catch (EncoderException expected) {
        }
    }
}
