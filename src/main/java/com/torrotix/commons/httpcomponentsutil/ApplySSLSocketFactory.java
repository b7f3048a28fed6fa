/*
 * Supplies an HttpClient request interceptor that stores a socket factory registry in each
 * request's context under the "http.socket-factory-registry" attribute. A registry already present
 * on the context is left in place. The registry either comes ready-made or is built by the static
 * helper, which maps "http" to plain sockets and "https" to the given SSL factory.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.util.Objects;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor that applies the connection socket factory registry to the HttpClient context,
 * unless the context already has one.
 */
class ApplySSLSocketFactory implements HttpRequestInterceptor {
    private final Registry<ConnectionSocketFactory> registry;

    static Registry<ConnectionSocketFactory> buildSocketFactoryRegistry(final SSLConnectionSocketFactory sslSocketFactory) {
        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build();
    }

    public ApplySSLSocketFactory(final SSLConnectionSocketFactory sslSocketFactory) {
        this(buildSocketFactoryRegistry(sslSocketFactory));
    }

    public ApplySSLSocketFactory(final Registry<ConnectionSocketFactory> registry) {
        this.registry = registry;
        // The null check runs after the assignment, but a null registry still makes the
        // constructor throw NullPointerException, so process never stores null.
        Objects.requireNonNull(registry);
    }

    @Override
    public void process(final HttpRequest request, final HttpContext oldContext) throws HttpException, IOException {
        // adapt lets attributes be read and set on the context that was passed in.
        final HttpClientContext context = HttpClientContext.adapt(oldContext);
        // Because the registry is only set when the attribute is absent, a registry placed on the
        // context by the caller wins.
        if (context.getAttribute("http.socket-factory-registry") == null) {
            context.setAttribute("http.socket-factory-registry", registry);
        }
    }
}
