package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Collects settings and turns them into a DefaultHttpClient in buildClient; each call builds a new
 * client and TLS context from the current values.
 */
@Deprecated
public class HttpClientBuilder {
    private boolean trustAllCerts = false;
    /**
     * -1 means unset; buildClient resolves it through TimeoutHelper and applies only a positive
     * result.
     */
    private int timeoutMillis = -1;
    private String username = null;
    private String password = null;
    private String proxyHost = null;
    /**
     * -1 stays unset, and HttpHost then uses the scheme's default port.
     */
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private boolean preemptiveAuthentication = false;
    /**
     * -1 falls back to 20 per route and 100 in total in buildClient.
     */
    private int maxConnsPerRoute = -1;
    private int maxConns = -1;
    /**
     * In milliseconds; zero or less starts no cleaner.
     */
    private long idleConnectionTimeout = 30000;
    private boolean useSharedIdleConnectionCleaner = true;
    private KeyManager[] keyManagers;
    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
    private X509HostnameVerifier hostnameVerifier;
    private TrustManager[] trustManagers;
    private boolean disableCookies;

    /**
     * When non-null, the pool size settings are ignored, but buildClient still registers its own
     * "https" scheme in this manager's registry.
     */
    ClientConnectionManager connectionManager = null;

    /**
     * Sets the username for the builder.
     * <p>If both username and password are set, they are used as credentials
     * for any authentication scope, and preemptiveAuthentication decides
     * whether they are sent without a challenge.</p>
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /** Sets the password for the builder */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the socket and connection timeout, in milliseconds, as resolved by TimeoutHelper.
     *
     * @param timeoutMillis How long to wait.
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Deprecated
    public void setTimeoutRetry(int timeoutRetry) {
        // number of retries no longer supported
    }

    /**
     * Sets the trustAllCerts flag for the builder. If the builder is
     * set to trust all certs, it ignores the trust managers given to
     * #setTrustManagers.
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Sets the TrustManagers used for the TLS context.
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        if (trustManagers != null) {
            // The array is copied so later changes to the caller's array do not reach the builder;
            // null is kept as null.
            trustManagers = Arrays.copyOf(trustManagers, trustManagers.length);
        }
        this.trustManagers = trustManagers;
    }

    /**
     * Sets the KeyManagers used for the TLS context.
     */
    public void setKeyManagers(KeyManager... keyManagers) {
        if (keyManagers != null) {
            keyManagers = Arrays.copyOf(keyManagers, keyManagers.length);
        }
        this.keyManagers = keyManagers;
    }

    /**
     * Sets the proxyHost for the builder. If this property has a non-empty
     * value, the builder will use a proxy host in the client.
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Sets the proxyPort for the builder.
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the credentials for a proxy server (for example: a for HTTP proxy).
     * @param proxyUsername the username.  If null or empty, no proxy credentials are set.
     */
    public void setProxyUsername(final String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    /**
     * Sets the credentials for a proxy server (for example: a for HTTP proxy).
     * @param proxyPassword the password.
     */
    public void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Sets the connectionManager for the builder. If this property is set,
     * all of the connectionManager-related properties
     * (such as maxConns, maxConnsPerRoute) will be ignored.
     * This method is for advanced usage.
     *
     * @param connectionManager the connection manager to use
     */
    public void setConnectionManager(ClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        // The connection manager and the pool sizes exclude each other; whichever setter runs last
        // wins.
        if (connectionManager != null) {
            maxConnsPerRoute = -1;
            maxConns = -1;
        }
    }

    /**
     * Sets the maxConnsPerRoute for the builder. The maxConnsPerRoute is used
     * to configure the pooling connection manager for the client. Setting it
     * clears any connectionManager set before.
     */
    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        this.connectionManager = null;
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Sets the maxConns for the builder. The maxConns property is used
     * to configure the pooling connection manager for the client. Setting it
     * clears any connectionManager set before.
     */
    public void setMaxConns(int maxConns) {
        this.connectionManager = null;
        this.maxConns = maxConns;
    }

    /**
     * Sets preemptiveAuthentication for the builder. If true, the client
     * sends the username/password credentials without waiting for an
     * authentication challenge. By default, this value is false and the client only
     * sends credentials if the request is challenged.
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * Sets the idle connection timeout period to the specified value.
     * By default, this is 30 seconds (30,000 milliseconds)
     *
     * @param idleConnectionTimeout the timeout in milliseconds
     */
    public void setIdleConnectionTimeout(long idleConnectionTimeout) {
        this.idleConnectionTimeout = idleConnectionTimeout;
    }

    /**
     * Switches the client to a {@link LaxRedirectStrategy}.
     */
    public void useLaxRedirectStrategy() {
        setRedirectStrategy(new LaxRedirectStrategy());
    }

    /**
     * Sets the redirect strategy that is used to dictate how to follow redirects (or not).
     * The default strategy is {@link DefaultRedirectStrategy}.
     *
     * @see DefaultRedirectStrategy
     * @see LaxRedirectStrategy
     */
    public void setRedirectStrategy(final RedirectStrategy strategy) {
        this.redirectStrategy = strategy;
    }

    /**
     * Sets the verifier of hostnames. Always takes precedence over trustAllCerts if both are set.
     */
    public void setHostnameVerifier(final X509HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * If true (the default), idle connections are cleaned by the shared cleaner;
     * otherwise a dedicated ConnectionCleaner is started for each client.
     */
    public void setUseSharedIdleConnectionCleaner(boolean useSharedIdleConnectionCleaner) {
        this.useSharedIdleConnectionCleaner = useSharedIdleConnectionCleaner;
    }

    /** If true, cookies are ignored and an always-empty cookie store is used */
    public void setDisableCookies(boolean disableCookies) {
        this.disableCookies = disableCookies;
    }

    /**
     * Builds a new DefaultHttpClient using the current properties
     * of this builder.
     */
    public DefaultHttpClient buildClient() {
        final ClientConnectionManager ccm;
        if (this.connectionManager == null) {
            int maxConnsPerRoute = this.maxConnsPerRoute;
            int maxConns = this.maxConns;

            // Example: maxConnsPerRoute 150 with maxConns unset gives 150 per route and 100 total,
            // then total is raised to 150.
            if (maxConnsPerRoute < 0) {
                maxConnsPerRoute = 20;
            }

            if (maxConns < 0) {
                maxConns = 100;
            }

            // The total is never smaller than the per-route limit.
            if (maxConns < maxConnsPerRoute) {
                maxConns = maxConnsPerRoute;
            }

            // The default registry's "https" entry is replaced below by the TLS scheme from
            // buildTLSScheme.
            final SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();

            final PoolingClientConnectionManager pool = new PoolingClientConnectionManager(schemeRegistry);
            pool.setDefaultMaxPerRoute(maxConnsPerRoute);
            pool.setMaxTotal(maxConns);

            ccm = pool;
        } else {
            ccm = this.connectionManager;
        }

        // Built on every call, so changes to trust or key managers apply to the next client only.
        final Scheme openTlsScheme = buildTLSScheme();
        ccm.getSchemeRegistry().register(openTlsScheme);

        PreemptiveAuthHttpClient client = new PreemptiveAuthHttpClient(ccm);

        HttpParams params = client.getParams();

        CredentialsProvider credentialProvider = client.getCredentialsProvider();

        params.removeParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE);

        params.setParameter(CoreConnectionPNames.SO_KEEPALIVE, true);

        final int timeout = new TimeoutHelper().getTimeout(this.timeoutMillis);
        // The same value serves as read and connect timeout; zero or less leaves both at the
        // library defaults.
        if (timeout > 0) {
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        }

        params.setBooleanParameter(CoreConnectionPNames.SO_REUSEADDR, true);

        params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);

        // The ignore policy and the always-empty store are set together, so no cookies are kept or
        // sent.
        if (this.disableCookies) {
            params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
            client.setCookieStore(new AlwaysEmptyCookieStore());
        }

        // An empty proxy host counts as no proxy.
        if (this.proxyHost != null && !this.proxyHost.isEmpty()) {
            final HttpHost proxy = new HttpHost(this.proxyHost, this.proxyPort);
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

            // Proxy credentials are scoped to the proxy host and port only; with an empty username
            // none are set and the proxy is handed to the client instead.
            if (StringUtils.isNotEmpty(this.proxyUsername)) {
                UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(this.proxyUsername,
                        this.proxyPassword);
                AuthScope proxyScope = new AuthScope(this.proxyHost, this.proxyPort);

                credentialProvider.setCredentials(proxyScope, proxyCredentials);
            }
            else {
                client.setProxyHost(proxy);
            }
        }

        //Always put in the credentials.  Whether we end up preemptively
        //authing depends on the value of preemptiveAuthentication.
        if (this.username != null && this.password != null) {
            UsernamePasswordCredentials clientCredentials =
                new UsernamePasswordCredentials(this.username, this.password);

            credentialProvider.setCredentials(AuthScope.ANY, clientCredentials);

            client.setPreemptiveAuthentication(this.preemptiveAuthentication);
        }

        client.setRedirectStrategy(redirectStrategy);

        // The cleaner works on the client's connection manager, which is ccm, so it covers a
        // manager passed in from outside too.
        if (this.idleConnectionTimeout > 0) {
            ConnectionManagerCleaner<?> adapter = new ClientConnectionManagerCleaner(client.getConnectionManager(), this.idleConnectionTimeout, TimeUnit.MILLISECONDS);

            // The shared cleaner only tracks the adapter; the other branch starts a dedicated
            // ConnectionCleaner for this client alone.
            if (useSharedIdleConnectionCleaner) {
                SharedConnectionCleaner.track(adapter);
            }
            else {
                new ConnectionCleaner(adapter).start();
            }
        }

        return client;
    }

    private Scheme buildTLSScheme() {
        final SSLContext sslContext;
        try {
            final KeyManager[] km = keyManagers;
            TrustManager[] tm = trustManagers;
            // trustAllCerts replaces any trust managers set via setTrustManagers, while key
            // managers are used either way.
            if (trustAllCerts) {
                tm = new TrustManager[]{new OpenX509TrustManager()};
            }
            sslContext = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());
            // Null arrays make SSLContext.init fall back to the installed default managers.
            sslContext.init(km, tm, null);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        final SSLSocketFactory        factory       = sslContext.getSocketFactory();

        // Protocols come from an engine of the same context; FlexibleSSLSocketFactory then drops
        // SSLv2Hello from them.
        final String[] supportedProtocols = sslContext.createSSLEngine().getSupportedProtocols();
        final FlexibleSSLSocketFactory flexibleSSLSocketFactory = new FlexibleSSLSocketFactory(factory, supportedProtocols);
        X509HostnameVerifier hostNameVerifier = this.hostnameVerifier;
        // An explicit verifier always wins; without one and without trustAllCerts, null is passed
        // through to the library's SSLSocketFactory.
        if (hostNameVerifier == null && trustAllCerts) {
            hostNameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        }

        final SchemeSocketFactory schemeSocketFactory;

        schemeSocketFactory =
                new org.apache.http.conn.ssl.SSLSocketFactory(flexibleSSLSocketFactory, hostNameVerifier);
        // 443 is the port used for https URIs that give none.
        return new Scheme("https", 443, schemeSocketFactory);
    }
}
