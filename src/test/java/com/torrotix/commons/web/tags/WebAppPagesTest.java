/*
 * Runs a real web application in an embedded Tomcat to test the library's tags and snippet pages
 * as they are used in production. `start` writes a `web.xml`, a JSP and a jar holding the
 * library's `META-INF` into a temp directory, then starts the server on a free port. Each test
 * requests a `ControllerServlet` task over HTTP and checks the rendered page or the `Profiler`
 * log. `stop` shuts the server down and deletes the directory.
 */
package com.torrotix.commons.web.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.profiler.Profiler;
import com.torrotix.commons.web.controller.ControllerServletTest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A web application in an embedded Tomcat: its WEB-INF/lib holds a jar with the library's
 * META-INF (TLD and snippet pages), its web.xml maps ControllerServlet, and its page uses the tags.
 */
public class WebAppPagesTest {

    private static final String WEB_XML = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">\n"
        + "  <listener><listener-class>com.torrotix.commons.web.controller.SampleTasks$Setup</listener-class></listener>\n"
        + "  <listener><listener-class>com.torrotix.commons.web.listener.SessionLifecycleListener</listener-class></listener>\n"
        + "  <servlet><servlet-name>controller</servlet-name>\n"
        + "    <servlet-class>com.torrotix.commons.web.controller.ControllerServlet</servlet-class></servlet>\n"
        + "  <servlet-mapping><servlet-name>controller</servlet-name><url-pattern>/tasks/*</url-pattern></servlet-mapping>\n"
        + "</web-app>\n";

    /**
     * Each tag writes one `name=value` line. The test drops empty lines and finds lines by
     * position: index 6 is `relative` and index 7 is `plain`. `email` has no error, so the `none`
     * line stays empty.
     */
    private static final String SHOW_JSP = "<%@ page trimDirectiveWhitespaces=\"true\" %>\n"
        + "<%@ taglib prefix=\"w\" uri=\"http://www.torrotix.com/commons/web/tags\" %>\n"
        + "basic=<w:basicError field=\"name\"/>\n"
        + "field=<w:fieldError field=\"name\" cssClass=\"bad\" colspan=\"3\"/>\n"
        + "simple=<w:simpleError field=\"name\"/>\n"
        + "message=<w:message field=\"name\" cssClass=\"msg\"/>\n"
        + "none=<w:basicError field=\"email\"/><w:message field=\"email\"/>\n"
        + "date=<w:formatDate value=\"${when}\" customFormat=\"date_with_time\" timeZone=\"UTC\"/>\n"
        + "relative=<w:formatDate value=\"${when}\" customFormat=\"relative\"/>\n"
        + "plain=<w:formatDate value=\"${when}\"/>\n"
        + "trail=${UIPath[0].name}\n";

    private static Path base;
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        base = Files.createTempDirectory("webapp-pages");
        Path webInf = Files.createDirectories(base.resolve("app/WEB-INF"));
        Files.writeString(webInf.resolve("web.xml"), WEB_XML);
        // The page rendered for `/tasks/controller/SampleTasks/show` sits under
        // `WEB-INF/jsps/controller`.
        Files.writeString(Files.createDirectories(webInf.resolve("jsps/controller")).resolve("show.jsp"), SHOW_JSP);
        // The tag library descriptor and snippet pages have to come from a jar in `WEB-INF/lib`
        // for Tomcat to find them as it would in a deployed app.
        jarMetaInf(Files.createDirectories(webInf.resolve("lib")).resolve("commons-web.jar"));

        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        tomcat.setPort(0);
        // Embedded Tomcat only creates its default connector when asked, and without one it would
        // not listen.
        tomcat.getConnector();
        Context app = tomcat.addWebapp("/app", base.resolve("app").toString());
        ((StandardJarScanner) app.getJarScanner()).setScanClassPath(false);
        tomcat.start();
    }

    /** The library's META-INF as it ships in its jar; its classes stay on the test class path. */
    private static void jarMetaInf(Path jar) throws IOException {
        // This is resolved from the working directory, so the build must already have written
        // `target/classes/META-INF`.
        Path classes = Paths.get("target/classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                Stream<Path> files = Files.walk(classes.resolve("META-INF"))) {
            // Only files get entries; the directories are implied by the entry names.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Names are relative to `classes`, so they start with `META-INF/`. Backslashes are
                // swapped for `/`, which jar entry names need on Windows.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        try (Stream<Path> files = Files.walk(base)) {
            // Reverse order deletes files before the folders that hold them, because `File.delete`
            // fails on a non-empty folder.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static String get(String path) throws IOException {
        // The port is read back because port 0 made Tomcat choose it.
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/app" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // `getInputStream` throws for status 400 and above, so the error page is read from the
        // error stream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Passing the body as the message shows the server's error page if the status is not
            // 200.
            assertEquals(body, 200, connection.getResponseCode());
            return body;
        }
    }

    @Test
    public void pageRendersTheTagsAndTheirErrorSnippets() throws Exception {
        List<String> lines = get("/tasks/controller/SampleTasks/show").lines()
            .filter(line -> !line.isEmpty()).collect(Collectors.toList());
        // The value is the epoch, as the `date` line shows (1970-01-01 00:00 UTC), so the relative
        // form is some number of years ago.
        assertTrue(lines.get(6), lines.get(6).matches("relative=\\d+ years ago"));
        // Without a time zone the date is shown in the JVM's default zone. The epoch is still 1969
        // west of Greenwich, so both years are allowed.
        assertTrue(lines.get(7), lines.get(7).matches("plain=.+ 19(69|70)"));
        assertEquals(List.of(
            "basic=<div class=\"error\">Name &lt;required&gt;</div>",
            "field=<tr class=\"bad\"><td colspan=\"3\">Name &lt;required&gt;</td></tr>",
            "simple=<span class=\"error\">Name &lt;required&gt;</span>",
            "message=<span class=\"msg\">Name &lt;required&gt;</span>",
            "none=",
            "date=1970-01-01 00:00 UTC",
            lines.get(6),
            lines.get(7),
            "trail=Home"), lines);
    }

    @Test
    public void logoutEndsTheSessionWhileItsRequestIsStillProfiled() throws Exception {
        // Collects what `Profiler` logs while the request runs.
        List<String> log = ControllerServletTest.captureLog(Profiler.class);
        get("/tasks/controller/SampleTasks/logout");
        // The logout request is still timed and logged at DEBUG, though it ended its own session.
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("DEBUG ")
            && line.contains("GET com.torrotix.commons.web.controller.SampleTasks.logout: ")));
        // Ending the session during a profiled request must not log any warning.
        assertFalse(log.toString(), log.stream().anyMatch(line -> line.startsWith("WARN ")));
    }

    @Test
    public void responsesForwardToTheSnippetPages() throws Exception {
        assertTrue(get("/tasks/controller/SampleTasks/closePopup").contains("window.close();"));
        String top = get("/tasks/controller/SampleTasks/top");
        // In the redirect script the slashes appear as `\/`, and the quote and `</script>` in the
        // query are percent-encoded, so the URL cannot close the script element.
        assertTrue(top.contains("top.location.href = \"\\/app\\/tasks\\/controller\\/SampleTasks\\/show?q=%22%3C%2Fscript%3E\";"));
    }
}
