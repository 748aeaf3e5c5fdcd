package com.yandex.auth.reg.requests;

import com.android.volley.Response;
import com.yandex.auth.base.request.ParsedRequest;

/**
 * Запрос к API сервиса регистрации, ответ которого разбирается в {@link ApiResponse}.
 */
public abstract class ApiRequest<T extends ApiResponse> extends ParsedRequest<T> {

    /**
     * Passes the URL and both Volley callbacks to ParsedRequest unchanged; subclasses supply the
     * parsing of the concrete response type.
     */
    public ApiRequest(String url, Response.Listener<T> listener,
                  Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }
}
