/*
 * When the servlet is initialised, prints one line per address the container reports it listens
 * on, with scheme, SSL protocol and an all-addresses marker, then a blank line; failures are
 * logged and wrapped in a ServletException.
 */
package com.torrotix.commons.web;

import com.torrotix.commons.web.util.ListeningInfo;
import com.torrotix.commons.web.util.WebAppContainerUtil;

import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class UIAddressDisplayServlet extends HttpServlet {

    private static final long serialVersionUID = -3833888890227106115L;
    
    private static final Logger log = Logger.getLogger(UIAddressDisplayServlet.class);

    @Override
    public void init() throws ServletException {
        try {
            WebAppContainerUtil util = new WebAppContainerUtil();
            for (ListeningInfo info : util.getListeningInfo(getServletContext())) {
                URI uri = info.getUri();
                String protocol = uri.getScheme();
                String sslProtocol = info.getSslProtocol();
                System.out.print("Web User Interface listening on ");
                System.out.print(uri);
                System.out.print(" (");
                System.out.print(protocol);
                // Only null is tested here, so an empty SSL protocol still prints a bare " - "
                // after the scheme.
                if (sslProtocol != null) {
                    System.out.print(" - ");
                    System.out.print(sslProtocol);
                }
                if (info.isAllAddresses()) {
                    System.out.print(", all addresses");
                }
                System.out.println(")");
            }
            // Printed even when no addresses are found, which then leaves just this blank line.
            System.out.println();
            System.out.flush();
        }
        catch (Exception e) {
            log.error(e, e);
            throw new ServletException(e);
        }
    }
}
