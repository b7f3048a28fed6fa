/*
 * Starts an embedded Tomcat with one context that carries the address-display listener and
 * servlet, and captures standard output while the server starts and stops. It then checks that
 * `WebAppContainerUtil` reports the loopback connector's address. It also checks that start,
 * listening and stop lines were printed for the application name given as an init parameter.
 */
package com.torrotix.commons.web;

import static org.junit.Assert.assertTrue;

import com.torrotix.commons.web.util.WebAppContainerUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class UIAddressDisplayTest {

    @Test
    public void printsTheAddressesTheContainerListensOn() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the operating system pick a free port, so the server does not need a fixed
        // port to start.
        tomcat.setPort(0);
        // Binds the connector to the loopback address only, which the expected URI's host comes
        // from.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.getEngine().setName("Catalina");
        Context context = tomcat.addContext("/shop", Files.createTempDirectory("shop").toString());
        context.addParameter(UIAddressDisplayListener.WEB_APP_NAME_INIT_PARAM, "Shop UI");
        context.addApplicationListener(UIAddressDisplayListener.class.getName());
        // Load-on-startup 1 makes the servlet initialize during `start`, so its listening line is
        // printed before the output is checked.
        Tomcat.addServlet(context, "addresses", new UIAddressDisplayServlet()).setLoadOnStartup(1);

        // The console stream is kept and restored in `finally`, even if the server fails to start.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match how the captured bytes are decoded below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        Set<URI> addresses;
        try {
            tomcat.start();
            // Read while the server is running, before it stops.
            addresses = new WebAppContainerUtil().getListeningAddresses(context.getServletContext());
            tomcat.stop();
        }
        finally {
            System.setOut(console);
            tomcat.destroy();
        }
        // the connector's configured port (0 here) and the loopback address's name
        URI uri = new URI("http", null, InetAddress.getByName("127.0.0.1").getHostName(), 0, "/shop", null, null);
        assertTrue(addresses.toString(), addresses.contains(uri));
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains(" Started Shop UI\n listening on " + uri + " (http)\n"));
        assertTrue(text, text.contains("Web User Interface listening on " + uri + " (http)\n"));
        assertTrue(text, text.contains(" Stopped Shop UI\n"));
    }
}
