package com.yandex.sslpinning.core.tinynet;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Transport abstraction that performs one blocking HTTP request.
 */
public interface HttpStack {

    /**
     * Performs an HTTP request with the given parameters.
     *
     * @param request request to perform
     * @return - response to handle in caller
     * @throws IOException - if read/write error occurs
     */
    HttpResponse performRequest(Request<?> request) throws IOException, NetworkError;
}
