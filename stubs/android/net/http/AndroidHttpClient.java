/* Stand-in for android.net.http.AndroidHttpClient, which Android no longer carries: the member this project calls, on httpclient. */
package android.net.http;

import org.apache.http.HttpRequest;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }
}
