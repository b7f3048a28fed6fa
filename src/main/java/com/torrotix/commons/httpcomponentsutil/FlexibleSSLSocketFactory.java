/*
 * Wraps a JSSE socket factory and narrows the protocols and cipher suites of the sockets it
 * creates. The no-argument and layering createSocket overloads change the protocols and ciphers on
 * their results. The overloads that connect to a host, and both cipher-suite getters, pass
 * straight through to the wrapped factory. The protocol and cipher arrays are fixed in the
 * constructor and shared by every socket.
 */
package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A wrapper around SSLSocketFactory that sets the enabled protocols (all given ones except SSLv2Hello)
 * and the supported cipher suites on sockets it creates without connecting them.
 */
public class FlexibleSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory internalFactory;
    private final String[] supportedProtocols;
    private final String[] supportedCiphers;

    FlexibleSSLSocketFactory(final SSLSocketFactory internalFactory, final String[] supportedProtocols) {
        this.internalFactory = internalFactory;
        // The comparison ignores case, so any spelling of SSLv2Hello is dropped. For example,
        // {"SSLv2Hello", "TLSv1.2", "TLSv1.3"} becomes {"TLSv1.2", "TLSv1.3"}.
        final List<String> enabledProtos = new ArrayList<String>(supportedProtocols.length);
        for (final String proto : supportedProtocols) {
            if (!"SSLv2Hello".equalsIgnoreCase(proto)) {
                enabledProtos.add(proto);
            }
        }
        this.supportedProtocols = enabledProtos.toArray(new String[0]);
        // The cipher list is taken once at construction from the detector, not from the wrapped
        // factory's lists reported by the getters below.
        this.supportedCiphers = SSLContextProtocolDetector.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        final Socket result = internalFactory.createSocket();
        // The restrictions are set before the socket is returned, so the caller's connect and
        // handshake use the narrowed sets.
        applySupportedProtocols(result);
        return result;
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        final Socket result = internalFactory.createSocket(s, host, port, autoClose);
        applySupportedProtocols(result);
        return result;
    }

    /**
     * Sockets from this and the other connecting overloads keep the wrapped factory's own protocol
     * and cipher settings.
     */
    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return internalFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return internalFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        return internalFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return internalFactory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalFactory.getSupportedCipherSuites();
    }

    /**
     * Results that are not SSLSocket instances are returned unchanged. Each SSL socket receives
     * the same two arrays.
     */
    protected void applySupportedProtocols(final Socket socket) {
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(supportedProtocols);
            sslSocket.setEnabledCipherSuites(supportedCiphers);
        }
    }
}
