/*
 * Subclasses call createHttpClient to get a new client with its own connection pool. After reading
 * a response they call consumeResponse so that its connection can be used again. Both HTTP on port
 * 80 and HTTPS on port 443 are registered.
 */
package com.yandex.auth.core;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An Apache client for the library's APIs: HTTPS through the pinned {@link TimeoutSslSocketFactory},
 * the library's User-Agent and 30 s timeouts.
 */
public abstract class BaseApi {

    private static final int TIMEOUT_MS = 30000;

    protected DefaultHttpClient createHttpClient(AmConfig config, AmTypes.Service service) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        // The same User-Agent that RequestQueueHolder reports.
        HttpProtocolParams.setUserAgent(params, RequestQueueHolder.getUserAgent());
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            // If the pinned factory cannot be built, the checked GeneralSecurityException is
            // rethrown unchecked, so no client is ever returned without HTTPS support.
            registry.register(new Scheme("https", new TimeoutSslSocketFactory(), 443));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // A thread-safe connection manager lets one client serve requests from several threads.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    protected void consumeResponse(HttpResponse response) {
        try {
            // Reading the entity to its end releases the connection back to the manager.
            response.getEntity().consumeContent();
        } catch (IOException ignored) {
            // the connection is released anyway
        }
    }
}
