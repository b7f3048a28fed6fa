/*
 * Drives ControllerServlet end to end with mock requests. task() builds a GET whose path info
 * names a task class and method under the /app context and /tasks servlet path. dispatch() runs
 * that request through service, and the tests check the forward, attributes, session and
 * breadcrumb trail left behind. Other tests call the servlet's static URL helpers and the
 * DynamicResponse types directly. SampleTasks.configure must run before the servlet is first used,
 * and captureLog's appender stays on its logger for the rest of the run.
 */
package com.torrotix.commons.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.profiler.Profiler;
import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.util.FormErrors;
import com.torrotix.commons.web.util.PathCrumb;
import com.torrotix.commons.web.util.RequestUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ControllerServletTest {

    @BeforeClass
    public static void configure() {
        SampleTasks.configure();
    }

    /**
     * Splits the URI as a container would, into context path, servlet path and the path info the
     * servlet parses into class and method; the three parts must add up to the full URI.
     */
    private static MockHttpServletRequest task(String pathInfo) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/tasks" + pathInfo);
        request.setContextPath("/app");
        request.setServletPath("/tasks");
        request.setPathInfo(pathInfo);
        return request;
    }

    /**
     * Uses a new servlet instance per dispatch; exceptions from service propagate so tests can
     * assert on them.
     */
    private static MockHttpServletResponse dispatch(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ControllerServlet().service(request, response);
        return response;
    }

    @Test
    public void dispatchesTaskAndSendsItsForward() throws Exception {
        // The mock does not derive parameters from the query string, so both are set: the task
        // reads the parameter, and the remembered URL is expected to carry the query string.
        MockHttpServletRequest request = task("/controller/SampleTasks/show");
        request.setQueryString("name=Ann");
        request.addParameter("name", "Ann");

        MockHttpServletResponse response = dispatch(request);

        assertEquals("/WEB-INF/jsps/controller/show.jsp", response.getForwardedUrl());
        // The message comes back exactly as the task gave it, angle brackets included.
        assertEquals("Name <required>", ((FormErrors) request.getAttribute("errors")).getFieldError("name").getMessage());
        assertEquals("Ann", request.getSession().getAttribute("visitor"));
        @SuppressWarnings("unchecked")
        List<PathCrumb> trail = (List<PathCrumb>) request.getAttribute("UIPath");
        // Index 1 is the second crumb from SampleTasks.getPath, built by classUrl, so it has the
        // servlet path but not the context path.
        assertEquals("/tasks/controller/SampleTasks", trail.get(1).getUrl());
        // The remembered URL leaves out the context path and keeps the query.
        assertEquals("/tasks/controller/SampleTasks/show?name=Ann", RequestUtil.getPreviousRequestedUrl(request));
    }

    @Test
    public void ajaxTaskWritesItsOwnReplyWithoutTrail() throws Exception {
        // The @Ajax task writes through AjaxResponseBuilder and returns null; the servlet must
        // then build no trail and remember no URL.
        MockHttpServletRequest request = task("/controller/SampleTasks/ajax");
        MockHttpServletResponse response = dispatch(request);

        assertEquals("text/xml", response.getContentType());
        // Only the ending is compared, so whatever precedes the root element, such as an XML
        // declaration, does not matter.
        assertTrue(response.getContentAsString().trim().endsWith("<response><success>true</success>"
            + "<message>done</message><result><count>3</count></result></response>"));
        assertNull(request.getAttribute("UIPath"));
        assertNull(RequestUtil.getPreviousRequestedUrl(request));
    }

    @Test
    public void rejectsPathsThatNameNoTask() {
        // The paths have too few segments, name an unknown class or a missing method, or name a
        // package-private method, one declared to return a ForwardResponse subtype, or one
        // returning String. Each must end in NoSuchDestinationException.
        String[] paths = { "/x", "/ab", "/controller/Missing/show", "/controller/SampleTasks/absent",
            "/controller/SampleTasks/hidden", "/controller/SampleTasks/subtype", "/controller/SampleTasks/text" };
        for (String path : paths) {
            assertThrows(path, NoSuchDestinationException.class, () -> dispatch(task(path)));
        }
        // The task's own exception arrives wrapped in a ServletException whose root cause keeps
        // the task's message.
        ServletException failure = assertThrows(ServletException.class, () -> dispatch(task("/controller/SampleTasks/fail")));
        assertEquals("task failed", failure.getRootCause().getMessage());
    }

    /** What the class logs from now on, at DEBUG and above: each line is the level and the message. */
    public static List<String> captureLog(Class<?> logging) {
        // Synchronized because the appender is called from whichever thread logs through this
        // logger.
        List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        Logger logger = Logger.getLogger(logging);
        logger.setLevel(Level.DEBUG);
        // Additivity off keeps these events out of parent appenders; the appender added below is
        // never removed, so capture continues for the rest of the JVM.
        logger.setAdditivity(false);
        logger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // Each line reads as level, a space, then the formatted message, e.g. "DEBUG
                // Activity ...".
                lines.add(event.getLevel() + " " + event.getRenderedMessage());
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }

            @Override
            public void close() {
            }
        });
        return lines;
    }

    @Test
    public void failedTasksLeaveABoundedNumberOfActivitiesOnTheirThread() {
        List<String> log = captureLog(Profiler.class);
        // All 300 failing dispatches run on the same thread.
        for (int i = 0; i < 300; i++) {
            assertThrows(ServletException.class, () -> dispatch(task("/controller/SampleTasks/fail")));
        }
        // The profiler must log at least 200 of these activities as never stopped, each named by
        // the HTTP method, the task class and the task method.
        assertTrue(log.stream().filter(line -> line.startsWith("DEBUG Activity 'GET " + SampleTasks.class.getName()
            + ".fail' never stopped")).count() >= 200);
    }

    @Test
    public void mapsClassesToUrlsAndBack() {
        // classUrl drops the configured package prefix and puts /tasks in front; a class outside
        // the prefix, such as String, is refused with IllegalArgumentException.
        assertEquals("/tasks/controller/SampleTasks", ControllerServlet.classUrl(SampleTasks.class));
        // WebConfig sits directly in the prefix package, so its URL has no subpackage segment.
        assertEquals("/tasks/WebConfig", ControllerServlet.classUrl(WebConfig.class));
        assertThrows(IllegalArgumentException.class, () -> ControllerServlet.classUrl(String.class));
        assertEquals("/tasks/controller/SampleTasks/show", ControllerServlet.classMethodUrl(SampleTasks.class, "show"));
        // With false, a method that cannot be dispatched yields null.
        assertNull(ControllerServlet.classMethodUrl(SampleTasks.class, "subtype", false));
        assertNull(ControllerServlet.classMethodUrl(SampleTasks.class, "hidden", false));

        assertEquals("/WEB-INF/jsps/controller", ControllerServlet.classJspUrl(SampleTasks.class));
        // With no subpackage, the JSP directory keeps a trailing slash, unlike the controller
        // case.
        assertEquals("/WEB-INF/jsps/", ControllerServlet.classJspUrl(WebConfig.class));
        assertEquals("/WEB-INF/jsps/controller/edit.jsp", ControllerServlet.classJspUrl(SampleTasks.class, "edit"));

        // Takes the full URI with context path, and accepts only a dispatchable method of that
        // class under its own package path.
        assertTrue(ControllerServlet.isUrlClassMethod(SampleTasks.class, "/app/tasks/controller/SampleTasks/show"));
        assertFalse(ControllerServlet.isUrlClassMethod(SampleTasks.class, "/app/tasks/controller/SampleTasks/text"));
        assertFalse(ControllerServlet.isUrlClassMethod(SampleTasks.class, "/app/tasks/other/SampleTasks/show"));

        assertEquals(SampleTasks.class.getName(), ControllerServlet.extractClassName("/controller/SampleTasks/show"));
        // No such class needs to exist: the prefix is joined with every path segment but the last,
        // with slashes turned into dots.
        assertEquals("com.torrotix.commons.web.a.b.C", ControllerServlet.extractClassName("/a/b/C/run"));
        assertEquals("show", ControllerServlet.extractMethodName("/controller/SampleTasks/show"));
    }

    @Test
    public void redirectsAndPagesThatLeadElsewhere() throws Exception {
        // These responses are applied by hand, not through the servlet; the request only supplies
        // the context path and the session.
        MockHttpServletRequest request = task("/controller/SampleTasks/save");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new RedirectResponse("/list").addParam("q", "a b").addSessionAttr("flash", "saved").respond(request, response);
        // A target starting with a slash gets the context path, and parameters are form-encoded,
        // so a space becomes a plus.
        assertEquals("/app/list?q=a+b", response.getRedirectedUrl());
        assertEquals("saved", request.getSession().getAttribute("flash"));

        response = new MockHttpServletResponse();
        new RedirectTopResponse("/list").addParam("id", 7).respond(request, response);
        // Instead of redirecting, RedirectTopResponse forwards to a JSP and hands it the built URL
        // as request attribute redirect2Url.
        assertEquals(RedirectTopResponse.REDIRECT_PARENT_JSP, response.getForwardedUrl());
        assertEquals("/app/list?id=7", request.getAttribute("redirect2Url"));

        response = new MockHttpServletResponse();
        new RedirectHTMLResponse("/list").addParam("a", "1").addParam("b", "2").respond(request, response);
        // The refresh URL is HTML-escaped, so the ampersand between parameters appears as &amp;.
        assertTrue(response.getContentAsString().contains("url=/app/list?a=1&amp;b=2\""));
        // The content length is set from the bytes actually written.
        assertEquals(response.getContentAsByteArray().length, response.getContentLength());

        response = new MockHttpServletResponse();
        new ClosePopupResponse().respond(request, response);
        assertEquals("/WEB-INF/snippets/closePopup.jsp", response.getForwardedUrl());

        response = new MockHttpServletResponse();
        new URLTextResponse("/list?sort=name#row").addParam("q", "x").respond(request, response);
        // Added parameters follow the existing query, and because the target has an anchor, t=0
        // comes last, just before it.
        assertEquals("/app/list?sort=name&q=x&t=0#row", response.getContentAsString());
        assertEquals("text/plain", response.getContentType());

        // only session attributes start a session
        MockHttpServletRequest sessionless = task("/controller/SampleTasks/closePopup");
        new ClosePopupResponse().respond(sessionless, new MockHttpServletResponse());
        new RedirectResponse("/list").respond(sessionless, new MockHttpServletResponse());
        new URLTextResponse("/list").respond(sessionless, new MockHttpServletResponse());
        // getSession(false) returns null only if none of these responses created a session.
        assertNull(sessionless.getSession(false));
    }

    /**
     * Runs a redirect against a dummy task path and returns the Location the mock recorded.
     */
    private static String redirectUrl(RedirectResponse redirect) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        redirect.respond(task("/x/Y/z"), response);
        return response.getRedirectedUrl();
    }

    @Test
    public void redirectUrlKeepsQueryAnchorAndExternalTargets() throws Exception {
        // A null parameter value is dropped, an ampersand in a value is percent-encoded, and with
        // an anchor present t=0 comes before it.
        assertEquals("/app/list?sort=name&q=a%26b&t=0#row",
            redirectUrl(new RedirectResponse("/list?sort=name#row").addParam("q", "a&b").addParam("skipped", null)));
        // Only the first # starts the anchor; the second stays inside it.
        assertEquals("/app/list#a#b", redirectUrl(new RedirectResponse("/list#a#b")));
        // An absolute URL with a scheme gets no context path, and with no anchor no t parameter is
        // added.
        assertEquals("http://example.com/p?id=1", redirectUrl(new RedirectResponse("http://example.com/p").addParam("id", 1)));
        // A target without a leading slash is also left as given.
        assertEquals("next", redirectUrl(new RedirectResponse("next")));
        // setExternal keeps the context path off, and setAnchor(null) drops the target's fragment.
        assertEquals("/other/app", redirectUrl(new RedirectResponse("/other/app#top").setExternal(true).setAnchor(null)));
    }

    @Test
    public void contentResponsesWriteTheirBody() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The charset in the content type decides the encoding: "a;é" is 3 characters but 4 bytes
        // in UTF-8, and the content length follows the bytes.
        ContentResponse content = new ContentResponse("text/csv; charset=UTF-8", "a;é");
        content.setFileName("my \"list\".csv");
        content.respond(task("/x/Y/z"), response);
        // ContentResponse uses an inline disposition, with quotes in the file name
        // backslash-escaped inside the quoted filename.
        assertEquals("inline; filename=\"my \\\"list\\\".csv\"", response.getHeader("Content-disposition"));
        assertEquals(4, response.getContentLength());
        assertEquals("a;é", response.getContentAsString());

        response = new MockHttpServletResponse();
        // The array is serialized as a JSON array of strings.
        new JsonResponse(new String[] { "a", "b" }).respond(task("/x/Y/z"), response);
        assertEquals("application/json", response.getContentType());
        assertEquals("[\"a\",\"b\"]", response.getContentAsString());

        response = new MockHttpServletResponse();
        // The download response uses an attachment disposition and the generic binary content
        // type.
        new ContentDownloadResponse("report.bin", new byte[] { 1, 2, 3 }).respond(task("/x/Y/z"), response);
        assertEquals("application/octet-stream", response.getContentType());
        assertEquals("attachment; filename=\"report.bin\"", response.getHeader("Content-disposition"));
        assertEquals(3, response.getContentAsByteArray().length);
    }

    @Test
    public void cleanupsRunInReverseAfterTheResponseEvenWhenItFails() throws Exception {
        List<String> done = new ArrayList<String>();
        // Cleanups run after the wrapped response has written, last added first; a throwing
        // cleanup neither stops the earlier ones nor fails respond.
        WithCleanupResponse ok = new WithCleanupResponse(new ContentResponse("body"));
        ok.addCleanup(() -> done.add("first"));
        ok.addCleanup(() -> { throw new IllegalStateException("ignored"); });
        ok.addCleanup(() -> done.add("last"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        ok.respond(task("/x/Y/z"), response);
        assertEquals("body", response.getContentAsString());
        assertEquals(List.of("last", "first"), done);

        Exception failure = new Exception("respond failed");
        // When the wrapped response throws, cleanups still run, and the caller receives the very
        // same exception object.
        WithCleanupResponse failing = new WithCleanupResponse((request, resp) -> { throw failure; });
        failing.addCleanup(() -> done.add("after failure"));
        assertSame(failure, assertThrows(Exception.class, () -> failing.respond(task("/x/Y/z"), response)));
        assertEquals("after failure", done.get(2));
    }
}
