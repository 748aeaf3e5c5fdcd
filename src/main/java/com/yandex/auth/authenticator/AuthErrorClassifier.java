/*
 * Sorts a failure into a status string on an AuthResult, looking only at errors whose direct cause
 * is a Volley error. Any other failure becomes unknown, and its certificates are left as they
 * were.
 */
package com.yandex.auth.authenticator;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.yandex.auth.base.request.SimpleResult;
import com.yandex.auth.util.AuthUtils;
import com.yandex.sslpinning.core.CertificatePinningException;

import org.json.JSONException;

public class AuthErrorClassifier {
  public static void classify(AuthResult out, Throwable exception) {
    classify(out, new SimpleResult(), exception);
  }

  public static void classify(AuthResult out, com.yandex.auth.base.request.AuthResult result, Throwable exception) {
    if (exception != null && exception.getCause() instanceof VolleyError) {
      VolleyError volleyError = (VolleyError) exception.getCause();
      boolean isSslPinningError = volleyError != null && volleyError.getCause() != null
          && volleyError.getCause().getCause() instanceof CertificatePinningException;
      // Pinning failures are found two causes below the Volley error and keep the rejected
      // certificate chain. Parse and network errors map straight to their own status.
      if (isSslPinningError) {
        result.certificates = ((CertificatePinningException) volleyError.getCause().getCause()).getCertificateChain();
        result.status = "ssl_pinning";
      } else if (volleyError instanceof ParseError) {
        result.status = "parse";
      } else if (volleyError instanceof NetworkError) {
        result.status = "network";
      }

      // Runs only when no branch above has set a status. A response outside 5xx has its body
      // decoded as UTF-8 and handed to parseError, and malformed JSON gives parse. For example,
      // 404 / 100 = 4 is parsed while 503 / 100 = 5 is skipped. A ServerError that is still
      // unknown afterwards becomes server.
      if (result.status.equals("unknown")) {
        if (volleyError != null && volleyError.networkResponse != null) {
          boolean isServerError = volleyError.networkResponse.statusCode / 100 == 5;
          if (!isServerError) {
            String response = AuthUtils.bytesToUtf8(volleyError.networkResponse.data);
            try {
              result.parseError(volleyError.networkResponse.statusCode, response);
            } catch (JSONException ignored) {
              result.status = "parse";
            }
          }
        }
        if (result.status.equals("unknown") && (volleyError instanceof ServerError)) {
          result.status = "server";
        }
      }
      out.status = result.status;
      // out gets its own copy of the certificates.
      out.certificates = AuthUtils.copyCertificates(result.certificates);
    } else {
      out.status = "unknown";
    }
  }
}
