/*
 * Exercises the small web helpers, one per test: the percent codec on text and bytes,
 * Content-Disposition header building, alternating row labels, the named HTML color table,
 * fixed-width text wrapping, image listing under the servlet context, per-field form errors, and
 * User-Agent and Ajax detection. Each test works on its own instances, but the image and color
 * tests rely on state kept across calls.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.web.WebException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class UtilitiesTest {

    @Test
    public void percentCodecRoundTripsUnicodeText() throws Exception {
        PercentCodec codec = new PercentCodec();
        // Encoding turns a space into %20 rather than +, escapes '/', leaves '~' alone and writes
        // each non-ASCII character as its UTF-8 bytes in uppercase hex, so the emoji becomes four
        // escapes.
        assertEquals("a%20b%2F%C3%BC~x%F0%9F%98%80", codec.encode("a b/ü~x\uD83D\uDE00"));
        assertEquals("a b/ü~x\uD83D\uDE00", codec.decode("a%20b%2f%C3%BC~x%F0%9F%98%80"));
        // Decoding accepts lowercase hex, as in %2f above, and keeps '+' as a literal plus rather
        // than a space.
        assertEquals("a+b/c?", codec.decode("a+b/c?"));
        // The byte form escapes each byte on its own, so 0xFF becomes %FF with no UTF-8 check.
        assertArrayEquals("a%20%FF".getBytes("US-ASCII"), codec.encode(new byte[] {'a', ' ', (byte) 0xFF}));
        assertArrayEquals(new byte[] {'a', ' ', (byte) 0xFF, '+'}, codec.decode("a%20%ff+".getBytes("US-ASCII")));
        assertEquals("%C3%A9", new PercentCodec("UTF-8").encode((Object) "é"));
        // Refused inputs: a truncated escape, non-hex digits, an unescaped space and a lone UTF-8
        // lead byte.
        for (String bad : new String[] {"ab%4", "%zz", "a b", "%C3"}) {
            try {
                codec.decode(bad);
                fail(bad);
            }
            catch (DecoderException expected) {
                // refused
            }
        }
        try {
            codec.encode((Object) 42);
            fail("encoded a number");
        }
        catch (EncoderException expected) {
            // only text and bytes
        }
    }

    @Test
    public void contentDispositionCarriesTheExactAndAnAsciiName() {
        ContentDispositionBuilder builder = new ContentDispositionBuilder("Résumé \"1\" 报告.pdf");
        // filename* carries the exact name as UTF-8 percent escapes, while the quoted filename
        // drops the accents, backslash-escapes the quotes and puts one underscore per CJK
        // character.
        assertEquals("attachment; filename*=UTF-8''R%C3%A9sum%C3%A9%20%221%22%20%E6%8A%A5%E5%91%8A.pdf;"
            + " filename=\"Resume \\\"1\\\" __.pdf\"", builder.build());
        builder.setForceDownload(false);
        builder.setFileName("a.txt");
        // Without forced download the attachment prefix is left off.
        assertEquals("filename*=UTF-8''a.txt; filename=\"a.txt\"", builder.build());
        builder.setFileName("");
        assertEquals("", builder.build());
    }

    @Test
    public void evenOddAlternatesStartingWithEven() {
        EvenOdd rows = new EvenOdd();
        assertEquals("even", rows.getNext());
        assertEquals("odd", rows.getNext());
        assertEquals("odd", rows.getLast());
        // Passing rows carries on from its last label, odd, so the new labels start at the even
        // one.
        EvenOdd styled = new EvenOdd("light", "dark", rows);
        assertEquals("light", styled.getNext());
        // Before any getNext the last label is the odd one, so the first call yields the even
        // label.
        assertEquals("dark", new EvenOdd("light", "dark").getLast());
    }

    @Test
    public void htmlColorsAreTheNamedColorsSortedByName() {
        Collection<HTMLColor> colors = HTMLColor.getColors();
        assertEquals(148, colors.size());
        List<String> names = new ArrayList<String>();
        for (HTMLColor color : colors) {
            names.add(color.getName());
            if (color.getName().equals("rebeccapurple")) {
                assertEquals("#663399", color.getHexCode());
            }
        }
        List<String> sorted = new ArrayList<String>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
        assertTrue(names.contains("red") && names.contains("grey") && names.contains("gray"));
        // The collection is built once and the same instance is handed back on later calls.
        assertSame(colors, HTMLColor.getColors());
    }

    @Test
    public void wrapTextBreaksEveryMaxWidthCharacters() {
        assertEquals("abcd<br/>efgh<br/>ij", WrapText.wrapText("abcdefghij", 4));
        // No break follows a final full-width chunk, and a null text stays null.
        assertEquals("abcd<br/>efgh", WrapText.wrapText("abcdefgh", 4));
        assertEquals("abcd", WrapText.wrapText("abcd", 4));
        assertNull(WrapText.wrapText(null, 4));
    }

    @Test
    public void imageCollectorListsSmallImagesOncePerSession() throws Exception {
        File docs = Files.createTempDirectory("images").toFile();
        File images = new File(docs, "img");
        // mkdirs makes img and also a directory named sub.png, which must not be listed though its
        // name looks like an image.
        new File(images, "sub.png").mkdirs();
        Files.write(new File(images, "a.png").toPath(), new byte[10]);
        Files.write(new File(images, "B.JPG").toPath(), new byte[10]);
        Files.write(new File(images, "big.gif").toPath(), new byte[100]);
        Files.write(new File(images, "notes.txt").toPath(), new byte[1]);
        MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + docs));

        List<String> names = new ArrayList<String>();
        for (File file : ImageCollector.collect(request, "/img", 100)) {
            names.add(file.getName());
        }
        Collections.sort(names);
        // Only the 10-byte images are listed: the extension match ignores case, big.gif at 100
        // bytes is excluded by the size limit, and notes.txt is not an image.
        assertEquals(java.util.Arrays.asList("B.JPG", "a.png"), names);
        // The same request, and so the same session, gets nothing on a second call.
        assertTrue(ImageCollector.collect(request, "/img", 100).isEmpty());

        for (String path : new String[] {"/missing", "/img/a.png"}) {
            try {
                // A fresh request keeps the once-per-session rule from explaining an empty result;
                // a missing path and a plain file are both refused with WebException.
                ImageCollector.collect(new MockHttpServletRequest(new MockServletContext("file:" + docs)), path, 100);
                fail(path);
            }
            catch (WebException expected) {
                // not a directory
            }
        }
    }

    @Test
    public void formErrorsKeepOneErrorPerField() {
        FormErrors errors = new FormErrors();
        assertTrue(errors.isEmpty());
        errors.addFieldError("email", "required");
        errors.addFieldError("email", "invalid");
        errors.addFieldError(new FieldError("name", "too long"));
        assertEquals(2, errors.size());
        // A second error for the same field replaces the first, so email keeps only invalid and
        // the size stays 2.
        assertEquals("invalid", errors.getFieldError("email").getMessage());
        assertTrue(errors.hasFieldError("name"));
        assertTrue(errors.remove(errors.getFieldError("name")));
        assertFalse(errors.hasFieldError("name"));
        assertEquals(1, errors.toList().size());
        assertEquals("Please correct the errors in red below:", errors.getHeader());
        try {
            // Plain add is refused so every error goes in through addFieldError, keyed by its
            // field name.
            errors.add(new FieldError("x", "y"));
            fail("added without a field name key");
        }
        catch (UnsupportedOperationException expected) {
            // use addFieldError
        }
    }

    @Test
    public void requestHelperTellsBrowsersToolsAndAjax() {
        RequestHelper helper = new RequestHelper();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A request with no User-Agent header counts as a tool.
        assertTrue(helper.isToolUserAgent(request));
        assertFalse(helper.isAjaxRequest(request));
        request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64)");
        request.addHeader("X-Requested-With", "XMLHttpRequest");
        assertTrue(helper.isBrowserUserAgent(request));
        assertTrue(helper.isAjaxRequest(request));
        assertTrue(helper.isBrowserUserAgent("opera/9.80"));
        assertTrue(helper.isToolUserAgent("curl/8.5.0"));
    }
}
