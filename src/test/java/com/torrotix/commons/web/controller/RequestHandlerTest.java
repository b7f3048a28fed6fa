/*
 * Checks how RequestHandler reads request parameters. RequestHandlerHelper hands out one handler
 * per request, and the typed getters trim text, treat blank as absent, and return null rather than
 * throw when a value does not parse. The second test sends a raw multipart body, so form fields
 * and uploaded files go through the same getters.
 */
package com.torrotix.commons.web.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.web.WebException;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestHandlerTest {

    @Test
    public void readsPlainParameters() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/tasks/x/Y/z");
        request.addParameter("name", "  Ann ");
        request.addParameter("blank", "  ");
        request.addParameter("id", "42");
        request.addParameter("ids", "1", "x", "3");
        request.addParameter("price", "2.5");
        request.addParameter("flag", "TRUE");
        request.addParameter("day", "2024-03-05");
        request.addParameter("unsetDay", "yyyy-MM-dd");
        request.addParameter("site", "example.com/a");
        request.addParameter("secure", "HTTPS://example.com");

        RequestHandlerHelper helper = new RequestHandlerHelper();
        RequestHandler params = helper.getRequestHandler(request);
        // The handler is cached per request object: the same request yields the same instance,
        // another request a new one.
        assertSame(params, helper.getRequestHandler(request));
        assertNotSame(params, helper.getRequestHandler(new MockHttpServletRequest()));

        assertEquals("Ann", params.getString("name"));
        // Values are trimmed, and a value of only spaces counts as missing.
        assertNull(params.getString("blank"));
        assertNull(params.getString("missing"));
        assertEquals(Long.valueOf(42), params.getLong("id"));
        assertEquals(Integer.valueOf(42), params.getInteger("id"));
        // A non-numeric value gives null instead of an exception.
        assertNull(params.getInteger("name"));
        assertEquals(2.5, params.getDouble("price"), 0);
        // The typed array skips entries that do not parse, dropping "x", while getStringArray
        // keeps all three.
        assertArrayEquals(new Long[] { 1L, 3L }, params.getLongArray("ids"));
        assertArrayEquals(new String[] { "1", "x", "3" }, params.getStringArray("ids"));
        // Boolean parsing ignores case, and a missing parameter gives false, not null.
        assertTrue(params.getBoolean("flag"));
        assertFalse(params.getBoolean("missing"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), params.getDate("day"));
        // A value equal to the date pattern itself counts as unset.
        assertNull(params.getDate("unsetDay"));
        assertNull(params.getDate("name"));
        // getUrl adds the given scheme when the value has none and keeps one that is present,
        // lowercased as the second case shows.
        assertEquals("http://example.com/a", params.getUrl("site", "http://").toString());
        assertEquals("https://example.com", params.getUrl("secure", "https://").toString());
        assertNull(params.getUrl("blank", "http://"));
    }

    @Test
    public void readsMultipartFieldsAndUploadedFiles() throws Exception {
        // Three parts with boundary B: a text field padded with spaces and holding non-ASCII text,
        // a file whose name includes a directory, and a file field with an empty name and no
        // content.
        String body = "--B\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n Grüße \r\n"
            + "--B\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"dir/notes.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\nhello\r\n"
            + "--B\r\nContent-Disposition: form-data; name=\"none\"; filename=\"\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n\r\n--B--\r\n";
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/tasks/x/Y/z");
        request.setContentType("multipart/form-data; boundary=B");
        request.setContent(body.getBytes(StandardCharsets.UTF_8));

        RequestHandler params = new RequestHandlerHelper().getRequestHandler(request);

        // The field is decoded as UTF-8 and trimmed like a plain parameter; text fields get no
        // _filename entry.
        assertEquals("Grüße", params.getString("title"));
        assertNull(params.getString("title_filename"));
        assertEquals("hello", params.getFileItem("doc").getString());
        // For an uploaded file, the field name plus "_filename" holds the bare file name without
        // its directory.
        assertEquals("notes.txt", params.getString("doc_filename"));
        // The prefix "d" matches only the doc field.
        assertEquals(1, params.getFileItemArrayByPrefix("d").length);
        // A file part with an empty file name counts as no upload at all.
        assertNull(params.getFileItem("none"));
        assertNull(params.getFileItemArray("none"));

        MockHttpServletRequest broken = new MockHttpServletRequest("POST", "/app/tasks/x/Y/z");
        // Without a boundary parameter the body cannot be split into parts, and the helper reports
        // that as WebException.
        broken.setContentType("multipart/form-data");
        broken.setContent(body.getBytes(StandardCharsets.UTF_8));
        assertThrows(WebException.class, () -> new RequestHandlerHelper().getRequestHandler(broken));
    }
}
