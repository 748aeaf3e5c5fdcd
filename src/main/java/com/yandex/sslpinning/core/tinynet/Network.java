/*
 * Sits between the stacks and request handling: it reads the entity into bytes, flattens the
 * headers into a map, and maps exceptions and statuses to NetworkError types.
 */
package com.yandex.sslpinning.core.tinynet;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Runs a request on its stack and turns the answer into a NetworkResponse, or a NetworkError of
 * the matching type: a 2xx status succeeds, 401 and 403 are AUTH, 5xx are SERVER, others DEFAULT.
 */
public class Network {

    private final HttpStack mHttpStack;

    public Network(HttpStack httpStack) {
        mHttpStack = httpStack;
    }

    public NetworkResponse performRequest(Request<?> request) throws NetworkError {
        NetworkResponse response;
        try {
            HttpResponse httpResponse = mHttpStack.performRequest(request);
            Map<String, String> headers = new HashMap<>();
            for (Header header : httpResponse.getAllHeaders()) {
                // A header repeated in the response keeps only its last value.
                headers.put(header.getName(), header.getValue());
            }
            // A response with no entity yields empty data rather than null.
            byte[] data = httpResponse.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(httpResponse.getEntity());
            response = new NetworkResponse(httpResponse.getStatusLine().getStatusCode(), data, headers);
        } catch (SocketTimeoutException e) {
            throw new NetworkError(NetworkError.Type.TIMEOUT, e);
        } catch (UnknownHostException | ConnectException e) {
            throw new NetworkError(NetworkError.Type.NO_CONNECTION, e);
        } catch (IOException e) {
            throw new NetworkError(NetworkError.Type.NETWORK, e);
        }
        int status = response.statusCode;
        if (status == 401 || status == 403) {
            throw new NetworkError(NetworkError.Type.AUTH, response);
        } else if (status >= 500) {
            // For example, 401 gives AUTH, 503 gives SERVER, 302 or 404 give DEFAULT, and 204
            // passes.
            throw new NetworkError(NetworkError.Type.SERVER, response);
        } else if (status < 200 || status > 299) {
            throw new NetworkError(NetworkError.Type.DEFAULT, response);
        }
        return response;
    }

    /**
     * @return the charset named in the Content-Type header, or defaultCharset
     */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        // The lookup uses the exact name "Content-Type".
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=");
                // For example, "application/json; charset=utf-8" splits into "charset=utf-8",
                // which gives "utf-8"; a part without "=" such as "application/json" is skipped.
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1];
                }
            }
        }
        return defaultCharset;
    }
}
