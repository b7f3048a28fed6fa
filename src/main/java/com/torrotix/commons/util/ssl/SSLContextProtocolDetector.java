package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Finds the best SSLContext protocol and the cipher suites the running JVM supports.
 */
public class SSLContextProtocolDetector {

    /** Protocols to try, best first. "TLS" is the generic name every JSSE provider offers. */
    private static final String[] PREFERRED_PROTOCOLS = {"TLSv1.3", "TLSv1.2", "TLS"};

    private SSLContextProtocolDetector() {
    }

    /**
     * @return the name of the best SSLContext protocol this JVM can create, for
     * {@link SSLContext#getInstance(String)}.
     * @throws NoSuchAlgorithmException if the JVM offers no SSLContext at all
     */
    public static String detectSslContextProtocol() throws NoSuchAlgorithmException {
        for (String protocol : PREFERRED_PROTOCOLS) {
            try {
                // Created only to test availability; the context is discarded.
                SSLContext.getInstance(protocol);
                return protocol;
            }
            catch (NoSuchAlgorithmException e) {
                // not offered by this JVM, try the next one
            }
        }
        // Reached only if not even "TLS" is offered; getDefault then throws
        // NoSuchAlgorithmException if there is no default context either.
        return SSLContext.getDefault().getProtocol();
    }

    /**
     * @return a copy of the cipher suites the JVM's default SSLContext supports.
     */
    public static String[] getSupportedCipherSuites() {
        try {
            return SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites();
        }
        catch (NoSuchAlgorithmException e) {
            // Unchecked, so callers need no throws clause for a JVM without SSL support.
            throw new IllegalStateException("No default SSLContext available", e);
        }
    }
}
