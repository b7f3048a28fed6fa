package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * A DefaultHttpClient that can send Basic credentials on the first request to a host,
 * without waiting for a 401 challenge, and that can be routed through a proxy.
 */
@Deprecated
public class PreemptiveAuthHttpClient extends DefaultHttpClient {

    /**
     * Volatile because request threads read it in the interceptor while another thread may set it.
     */
    private volatile boolean preemptiveAuthentication = false;

    public PreemptiveAuthHttpClient(ClientConnectionManager connectionManager) {
        super(connectionManager);
        // Index 0 puts it before the interceptors that write the Authorization header
        // from the AuthState.
        addRequestInterceptor(new PreemptiveAuthInterceptor(), 0);
    }

    /**
     * If true, the credentials the credentials provider holds for the target host are sent
     * as Basic authentication with every request that has no authentication scheme yet.
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * Routes every request through the given proxy.
     */
    public void setProxyHost(HttpHost proxy) {
        getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    private class PreemptiveAuthInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            if (!preemptiveAuthentication) {
                return;
            }
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            // With no AuthState there is nothing to fill in. With a scheme already set, for
            // example after a challenge, it is left untouched.
            if (authState == null || authState.getAuthScheme() != null) {
                return;
            }
            CredentialsProvider credentialsProvider =
                (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            if (credentialsProvider == null || target == null) {
                return;
            }
            Credentials credentials =
                credentialsProvider.getCredentials(new AuthScope(target.getHostName(), target.getPort()));
            if (credentials != null) {
                // Without stored credentials the request goes out unauthenticated and the usual
                // challenge handling applies.
                authState.update(new BasicScheme(), credentials);
            }
        }
    }
}
