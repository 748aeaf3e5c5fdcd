/*
 * Adapts the Apache SSLSocketFactory so that its sockets come from a TLS context using the pinning
 * registry's trust manager and carry a 30-second read timeout.
 */
package com.yandex.auth.core;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TimeoutSslSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext;
    private int timeoutMs;

    public TimeoutSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The superclass requires a trust store argument, but the two socket creators overridden
        // below use sslContext rather than the superclass's own context.
        super((KeyStore) null);
        this.sslContext = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; a null random source lets the
        // platform choose one.
        this.sslContext.init(null, new TrustManager[]{PinningRegistry.getInstance().networkProvider.getTrustManager()}, null);
        // 30000 ms is 30 seconds.
        this.timeoutMs = 30000;
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, such as one opened through a proxy.
        return this.applySoTimeout(this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    @Override
    public final Socket createSocket() throws IOException {
        return this.applySoTimeout(this.sslContext.getSocketFactory().createSocket());
    }

    private Socket applySoTimeout(Socket socket) throws IOException {
        // SO_TIMEOUT limits how long a read may block, not how long connecting takes; a read that
        // waits past it throws SocketTimeoutException.
        socket.setSoTimeout(this.timeoutMs);
        return socket;
    }
}
