/*
 * Stores JSON text and sends it as UTF-8 bytes with a JSON content type. A null body yields null,
 * so the stacks send a GET unless the method is POST.
 */
package com.yandex.sslpinning.core.tinynet;

import java.nio.charset.Charset;

/**
 * A request whose body, if any, is JSON text.
 */
public abstract class JsonRequest<T> extends Request<T> {

    private final String mRequestBody;

    public JsonRequest(int method, String url, String requestBody) {
        super(method, url);
        mRequestBody = requestBody;
    }

    @Override
    public byte[] getBody() {
        return mRequestBody == null ? null : mRequestBody.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
