/*
 * Discovers the URIs a servlet container is serving on by reading its JMX beans. getListeningInfo
 * picks an MBean server and walks every Connector bean to build a scheme, host and port. It pairs
 * each connector with every context path taken from the Valve beans' key properties, wrapping each
 * resulting URI in a ListeningInfo. getListeningAddresses reduces that set to just the URIs. A
 * connector whose host or URI cannot be resolved is logged and skipped instead of failing the
 * whole call.
 */
package com.torrotix.commons.web.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WebAppContainerUtil {

    private static final Logger log = Logger.getLogger(WebAppContainerUtil.class);

    public Set<ListeningInfo> getListeningInfo(ServletContext context)
    throws MalformedObjectNameException, 
              AttributeNotFoundException, 
              InstanceNotFoundException, 
              MBeanException, 
              ReflectionException, 
              URISyntaxException, 
              UnknownHostException {
        // LinkedHashSet keeps results in discovery order.
        Set<ListeningInfo> result = new LinkedHashSet<ListeningInfo>();

        MBeanServer server = null;
        // A null agent id asks the factory for every registered MBean server.
        List<MBeanServer> serverList = MBeanServerFactory.findMBeanServer(null);
        for (MBeanServer mBeanServer : serverList) {
            String domain = mBeanServer.getDefaultDomain();
            // if there are more than one, look for the one called "Catalina" otherwise we'll
            // end up with the first one
            if (domain.equalsIgnoreCase("Catalina")) {
                server = mBeanServer;
                break;
            }
            else if (server == null) {
                server = mBeanServer;
            }
        }

        if (server == null) {
            log.warn("Could not locate " + MBeanServer.class.getSimpleName());
            // Finding no server gives no results rather than an error.
            return Collections.emptySet();
        }

        // Matches every bean in the Catalina domain whose type key is Connector, whatever its
        // other keys.
        ObjectName name = new ObjectName("Catalina:*,type=Connector");
        Set<ObjectName> names = server.queryNames(name, null);
        for (ObjectName on : names) {
            String protocol = (String) server.getAttribute(on, "protocol");
            Object address = server.getAttribute(on, "address");
            boolean isAnyAddress = false;
            String sslProtocol = (String) server.getAttribute(on, "sslProtocol");
            Integer portInteger = (Integer) server.getAttribute(on, "port");
            Boolean secure = (Boolean) server.getAttribute(on, "secure");

            String scheme; 
            // Example: protocol "HTTP/1.1" with secure true gives "https", "AJP/1.3" gives "ajp",
            // and a protocol containing neither gives "unknown".
            if (StringUtils.containsIgnoreCase(protocol, "http")) {
                if (secure) {
                    scheme = "https";
                }
                else {
                    scheme = "http";
                }
            }
            else if (StringUtils.containsIgnoreCase(protocol, "ajp")) {
                scheme = "ajp";
            }
            else {
                scheme = "unknown";
            }

            try {
                String host;
                // A connector with no address, or one bound to the wildcard address, listens on
                // all interfaces, so it is flagged and named by the local host name.
                if (address == null) {
                    isAnyAddress = true;
                    host = InetAddress.getLocalHost().getHostName();
                }
                else if (address instanceof InetAddress) {
                    InetAddress inetAddress = (InetAddress) address;
                    if (inetAddress.isAnyLocalAddress()) {
                        isAnyAddress = true;
                        inetAddress = InetAddress.getLocalHost();
                    }
                    host = inetAddress.getHostName();
                }
                else {
                    // Any other attribute type is used through its string form.
                    host = String.valueOf(address);
                }

                int port = portInteger;
                if ("http".equals(scheme) && port == 80) {
                    port = -1;
                }
                else if ("https".equals(scheme) && port == 443) {
                    port = -1;
                }

                // The context paths come from all valves in the container, not only ones tied to
                // this connector, so every connector is paired with the same set of paths.
                Set<String> contextPathSet = new HashSet<String>();

                // get all valves
                Set<ObjectName> nameSet = server.queryNames(new ObjectName("Catalina:type=Valve,*"), null);

                for (ObjectName valve : nameSet) {

                    // get path
                    String path = valve.getKeyProperty("path");
                    if (StringUtils.isNotEmpty(path)) {
                        contextPathSet.add(path);
                    }

                    // get context
                    String contextPath = valve.getKeyProperty("context");
                    if (StringUtils.isNotEmpty(contextPath)) {
                        contextPathSet.add(contextPath);
                    }
                }

                // The SSL protocol is reported only for secure connectors.
                String prot = secure ? sslProtocol : null;
                for (String contextPath : contextPathSet) {
                    try {
                        // Host, port and path are combined with no query or fragment; an invalid
                        // combination skips only this path.
                        URI uri = new URI(scheme, null, host, port, contextPath, null, null);
                        ListeningInfo info = new ListeningInfo(isAnyAddress, uri, prot);
                        result.add(info);
                    }
                    catch (URISyntaxException e) {
                        String msg = String.format(
                                "Could not create uri from scheme:%s, hostname:%s, port:%s, path:%s", 
                                scheme, 
                                host, 
                                port, 
                                contextPath);

                        // The stack trace is logged only when debug logging is on; otherwise just
                        // the exception text is logged, at error level either way.
                        if (log.isDebugEnabled()) {
                            log.error(msg + " - " + e, e);
                        }
                        else {
                            log.error(msg + " - " + e);
                        }
                    }
                }
            }
            catch (UnknownHostException e) {
                // Covers the local host name lookup; the whole connector is skipped when it fails.
                if (log.isDebugEnabled()) {
                    log.error(e, e);
                }
                else {
                    log.error(e);
                }
            }
        }

        // The returned set is read-only.
        return Collections.unmodifiableSet(result);
    }


    public Set<URI> getListeningAddresses(ServletContext context)
    throws Exception {
        Set<URI> result = new LinkedHashSet<URI>();
        for (ListeningInfo info : getListeningInfo(context)) {
            // Only the URI of each ListeningInfo is kept, in the same order.
            result.add(info.getUri());
        }

        return Collections.unmodifiableSet(result);
    }
}
