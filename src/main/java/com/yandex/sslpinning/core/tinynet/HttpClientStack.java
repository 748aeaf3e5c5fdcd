/*
 * Turns a Request into an Apache POST or GET, copies its headers and returns the client's raw
 * response; status handling is left to Network.
 */
package com.yandex.sslpinning.core.tinynet;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Sends requests through an Apache HttpClient.
 */
public class HttpClientStack implements HttpStack {

    private final HttpClient mClient;

    public HttpClientStack(HttpClient client) {
        mClient = client;
    }

    @Override
    public HttpResponse performRequest(Request<?> request) throws IOException {
        HttpUriRequest httpRequest;
        byte[] body = request.getBody();
        // POST is chosen when the method says so or when any body exists, and a POST without a
        // body sends an empty entity.
        if (request.getMethod() == Request.POST || body != null) {
            HttpPost post = new HttpPost(request.getUrl());
            ByteArrayEntity entity = new ByteArrayEntity(body == null ? new byte[0] : body);
            // The entity carries the content type, for example JsonRequest's application/json;
            // charset=utf-8.
            entity.setContentType(request.getBodyContentType());
            post.setEntity(entity);
            httpRequest = post;
        } else {
            httpRequest = new HttpGet(request.getUrl());
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }
        // Executes on the calling thread, and any IOException propagates for Network to classify.
        return mClient.execute(httpRequest);
    }
}
