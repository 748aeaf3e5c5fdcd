/*
 * Checked exception that labels a network failure with a Type and may also carry the
 * NetworkResponse behind it. Only the (Type, NetworkResponse) constructor sets that response, and
 * every other constructor leaves it null. The message and cause come from whichever Exception
 * constructor is chosen.
 */
package com.yandex.sslpinning.core.tinynet;

public class NetworkError extends Exception {

    public enum Type {
        DEFAULT,
        AUTH,
        NETWORK,
        NO_CONNECTION,
        PARSE,
        SERVER,
        TIMEOUT
    }

    public final Type errorType;

    /**
     * Null unless the error was built from a response, so check it before reading.
     */
    public final NetworkResponse networkResponse;

    public NetworkError(Type type) {
        errorType = type;
        networkResponse = null;
    }

    public NetworkError(Type type, NetworkResponse networkResponse) {
        errorType = type;
        this.networkResponse = networkResponse;
    }

    public NetworkError(Type type, String detailMessage) {
        super(detailMessage);
        this.errorType = type;
        this.networkResponse = null;
    }

    public NetworkError(Type type, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorType = type;
        this.networkResponse = null;
    }

    public NetworkError(Type type, Throwable throwable) {
        super(throwable);
        this.errorType = type;
        this.networkResponse = null;
    }
}
