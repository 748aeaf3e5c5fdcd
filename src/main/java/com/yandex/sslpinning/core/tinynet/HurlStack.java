/*
 * Runs a Request over HttpURLConnection and wraps the result as an Apache HttpResponse, so Network
 * handles both stacks alike. Headers and method are set before the body is written or the response
 * code is read, because the connection is made by then.
 */
package com.yandex.sslpinning.core.tinynet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Sends requests through HttpURLConnection, with HTTPS through the given socket factory.
 */
public class HurlStack implements HttpStack {

    private static final int TIMEOUT_MS = 30000;

    private final SSLSocketFactory mSslSocketFactory;

    public HurlStack(SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;
    }

    @Override
    public HttpResponse performRequest(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // A null factory, or a plain HTTP URL, keeps the platform default.
        if (connection instanceof HttpsURLConnection && mSslSocketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(mSslSocketFactory);
        }
        // Both waits are capped at 30 seconds, and a timeout surfaces as SocketTimeoutException,
        // which Network maps to TIMEOUT.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        if (request.getMethod() == Request.POST || body != null) {
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream, and an absent body still sends an
            // empty POST.
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", request.getBodyContentType());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body == null ? new byte[0] : body);
            }
        }
        // For a GET, this call is what actually sends the request.
        int status = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
        // Statuses of 400 and above are read from the error stream because getInputStream throws
        // for them; that stream may be null, which leaves no entity.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null) {
            // A length of -1 means unknown, and the entity then reads to the end of the stream.
            response.setEntity(new InputStreamEntity(in, connection.getContentLength()));
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The null key carries the status line and is skipped; for repeated headers only the
            // first value is kept.
            if (header.getKey() != null) {
                response.addHeader(header.getKey(), header.getValue().get(0));
            }
        }
        return response;
    }
}
