package com.yandex.sslpinning.core.tinynet;

import java.util.Collections;
import java.util.Map;

/**
 * One HTTP request and the listeners of its result. Method 0 is GET and 1 is POST.
 */
public abstract class Request<T> {

    public static final int GET = 0;
    public static final int POST = 1;

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(NetworkError error);
    }

    private final int mMethod;
    private final String mUrl;
    private Listener<T> mListener;
    private ErrorListener mErrorListener;

    public Request(int method, String url) {
        mMethod = method;
        mUrl = url;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /**
     * @return the body to send, or null for none
     */
    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return null;
    }

    public void setListener(Listener<T> listener) {
        mListener = listener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public Listener<T> getListener() {
        return mListener;
    }

    public ErrorListener getErrorListener() {
        return mErrorListener;
    }

    protected abstract T parseNetworkResponse(NetworkResponse response) throws NetworkError;
}
