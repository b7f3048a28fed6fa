/*
 * Prints a banner to standard output when the servlet context starts, naming the web application
 * and each address the container reports it listens on, and a matching banner when it stops. The
 * name chosen at startup is kept in an instance field so the stop banner repeats it. Startup
 * failures are logged and rethrown unchecked.
 */
package com.torrotix.commons.web;

import com.torrotix.commons.web.util.ListeningInfo;
import com.torrotix.commons.web.util.WebAppContainerUtil;

import java.net.URI;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UIAddressDisplayListener implements ServletContextListener {

    private static final long serialVersionUID = -3833888890227106115L;

    private static final Logger log = Logger.getLogger(UIAddressDisplayListener.class);
    
    public static final String WEB_APP_NAME_INIT_PARAM = "webAppName";

    /**
     * Fallback label, kept when neither the init parameter nor the context display name is set;
     * contextInitialized may overwrite it.
     */
    private String webAppName = "Web User Interface";

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        try {
            ServletContext context = contextEvent.getServletContext();
            String contextName = context.getServletContextName();

            // The webAppName init parameter wins over the display name; e.g. an empty parameter
            // and display name "Shop" give " Started Shop".
            String webAppNameInitParam = context.getInitParameter(WEB_APP_NAME_INIT_PARAM);
            if (StringUtils.isNotEmpty(webAppNameInitParam)) {
                webAppName = webAppNameInitParam;
            }
            else if (StringUtils.isNotEmpty(contextName)) {
                webAppName = contextName;
            }
            System.out.println();
            System.out.println("*****************************************");
            System.out.println(" Started " + webAppName);

            WebAppContainerUtil util = new WebAppContainerUtil();
            Set<ListeningInfo> listeningInfos = util.getListeningInfo(context);
            for (ListeningInfo info : listeningInfos) {
                URI uri = info.getUri();

                System.out.print(" listening on ");
                System.out.print(uri);
                System.out.print(" (");
                System.out.print(uri.getScheme());
                // isNotEmpty skips both null and an empty SSL protocol, so plain connectors print
                // only the scheme.
                if (StringUtils.isNotEmpty(info.getSslProtocol())) {
                    System.out.print(" - ");
                    System.out.print(info.getSslProtocol());
                }
                if (info.isAllAddresses()) {
                    System.out.print(", all addresses");
                }
                System.out.println(")");
            }
            // With no addresses found the banner still closes, with this line in place of the
            // list.
            if (listeningInfos.isEmpty()) {
                System.out.println(" could not determine listening urls");
            }
            System.out.println("*****************************************");
            System.out.println();
            System.out.flush();
        }
        catch (Exception e) {
            log.error(e, e);
            // Rethrown after logging so a startup failure is not silently swallowed.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
        System.out.println();
        System.out.println("*****************************************");
        // Reuses the name chosen in contextInitialized; if that never assigned it, the default
        // label is printed.
        System.out.println(" Stopped " + webAppName);
        System.out.println("*****************************************");
        System.out.println();
    }
}
