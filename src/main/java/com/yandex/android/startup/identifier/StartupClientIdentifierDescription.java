/*
 * Groups shared constants for startup identifier results: numeric error codes, their matching
 * human-readable descriptions, and the keys used by the older Bundle form of a result.
 */
package com.yandex.android.startup.identifier;

public class StartupClientIdentifierDescription {

    @Deprecated
    /**
     * Should not be used.
     */
    public static class ResultKey {
        public static final String DEVICE_ID = "device_id";
        public static final String UUID = "uuid";

        public static final String ERROR_MESSAGE = "error_message";
        public static final String ERROR_CODE = "error_code";
    }

    public static class ErrorCode {
        /**
         * Zero means success; StartupClientIdentifierDataImpl reports hasError for any other
         * value, including UNKNOWN.
         */
        public static final int OK = 0;
        public static final int NETWORK = 1;
        public static final int TIMEOUT = 2;
        public static final int UNKNOWN = 100;
    }

    public static class ErrorDescription {
        public static final String OK = "Identifiers received";
        public static final String NETWORK = "Network error";
        public static final String TIMEOUT = "Timeout";
        public static final String UNKNOWN = "Unknown";
    }
}
