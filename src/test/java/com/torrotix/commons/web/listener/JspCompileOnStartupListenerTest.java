/*
 * Starts an embedded Tomcat whose web app holds two JSPs, one under `WEB-INF`, and a text file,
 * and registers `JspCompileOnStartupListener` on it. It waits for the `jsp_precompile` thread to
 * finish, then checks that both JSPs have compiled classes. It also checks that the scriptlet in
 * `index.jsp` never ran, so the pages were compiled but not executed.
 */
package com.torrotix.commons.web.listener;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class JspCompileOnStartupListenerTest {

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes("UTF-8"));
    }

    @Test
    public void compilesEveryJspWithoutRunningIt() throws Exception {
        Path base = Files.createTempDirectory("tomcat");
        Path docs = base.resolve("docs");
        // If this page were ever run, the system property would be set and the last assertion
        // would fail.
        write(docs.resolve("index.jsp"), "<% System.setProperty(\"jsp.precompile.test.ran\", \"yes\"); %>home");
        write(docs.resolve("WEB-INF/views/list.jsp"), "list");
        write(docs.resolve("readme.txt"), "not a page");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        // Port 0 lets the system pick any free port.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The engine name is the first part of the work directory path checked below.
        tomcat.getEngine().setName("Catalina");
        Context context = tomcat.addWebapp("/app", docs.toString());
        // Rejecting every jar keeps Tomcat from scanning the class path jars at startup.
        context.getJarScanner().setJarScanFilter((type, jar) -> false);
        context.addApplicationListener(JspCompileOnStartupListener.class.getName());
        tomcat.start();
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("jsp_precompile")) {
                    thread.join(60000);  // it waits 30 seconds first
                }
            }
            // Jasper writes classes under work/<engine>/<host>/<context>, and each JSP becomes
            // `<name>_jsp.class` in package `org.apache.jsp`.
            Path classes = base.resolve("work/Catalina/localhost/app/org/apache/jsp");
            assertTrue(Files.isRegularFile(classes.resolve("index_jsp.class")));
            // Jasper encodes the `-` in `WEB-INF` as `_002d`, so the folder is `WEB_002dINF`.
            assertTrue(Files.isRegularFile(classes.resolve("WEB_002dINF/views/list_jsp.class")));
            assertNull(System.getProperty("jsp.precompile.test.ran"));
        }
        finally {
            // Runs in `finally` so a failed assertion still stops the server and frees its port.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
