package com.torrotix.commons.util.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every certificate chain, client or server.
 * It gives no protection against a man in the middle: use it only when all
 * certificates are meant to be trusted.
 */
public class OpenX509TrustManager implements X509TrustManager {

    /**
     * An empty array holds nothing to change, so one shared instance is returned on every call.
     */
    private static final X509Certificate[] NO_ISSUERS = new X509Certificate[0];

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every chain is trusted, so there is nothing to check
    }

    /**
     * Returning without an exception is how a trust manager accepts a chain.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every chain is trusted, so there is nothing to check
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_ISSUERS;
    }
}
