/*
 * Talks to the registration server over HTTPS and turns its replies into response objects. The
 * constructor builds every endpoint URL from the configured registrator host. It also fixes one
 * HTTP client with an in-memory cookie store, so cookies set by one request are sent with later
 * requests from the same instance. RequestExecutor posts form-encoded parameters to an endpoint
 * and parses the body into an ApiResponse subclass. fetchCaptcha chains two requests: a POST that
 * returns an image URL, then a GET that downloads and decodes that image. Failures never reach the
 * caller as exceptions; they are recorded as a status on the returned result, which callers check
 * through getStatus.
 */
package com.yandex.auth.reg;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.core.BaseApi;
import com.yandex.auth.core.RequestParams;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.CaptchaResponse;
import com.yandex.auth.reg.data.ProfileResult;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

public class RegistrationApi extends BaseApi {

    private final String LOG_TAG = AuthUtils.getClassName(RegistrationApi.class);

    /**
     * Every RequestExecutor uses this client through owner, so all requests share its connection
     * settings and its cookie store.
     */
    private DefaultHttpClient httpClient;
    private String registratorHost = "";

    private final String baseUrl;

    private final String apiVersionUrl;

    public final String trackUrl;
    public final String statboxUrl;
    public final String trackUrlFormat;
    public final String loginValidationUrl;
    public final String passwordValidationUrl;
    public final String hintValidationUrl;
    public final String phoneNumberValidationUrl;

    private final String loginSuggestUrl;
    public final String languageSuggestUrl;
    public final String countrySuggestUrl;

    public final String questionsUrl;
    private final String captchaGenerateUrl;
    public final String captchaCheckUrl;

    public final String registerSimpleUrl;
    public final String registerPhoneUrl;
    public final String registerPhonishUrl;
    public final String registerUncompletedUrl;

    public final String sendConfirmationCodeUrl;
    public final String confirmPhoneUrl;
    public final String loginUrl;

    public final String oauthTokenUrl;
    public final String userInfoUrl;
    public final String trackByTokenUrl;
    public final String tokenInfoUrl;

    public RegistrationApi(AmConfig config) {
        httpClient = createHttpClient(config, AmTypes.Service.LOGIN);
        // Setting a fresh store makes each instance start with no cookies and keep them only in
        // memory for its own lifetime.
        httpClient.setCookieStore(new BasicCookieStore());
        registratorHost = config.getRegistratorHost();
        baseUrl = String.format("https://%s/", registratorHost);
        apiVersionUrl = baseUrl + "1/";

        trackUrl = apiVersionUrl + "track/";
        statboxUrl = apiVersionUrl + "statbox/";
        trackUrlFormat = trackUrl + "%s/";

        loginValidationUrl = apiVersionUrl + "validation/login/";
        passwordValidationUrl = apiVersionUrl + "validation/password/";
        hintValidationUrl = apiVersionUrl + "validation/hint/";
        phoneNumberValidationUrl = apiVersionUrl + "validation/phone_number/";

        loginSuggestUrl = apiVersionUrl + "suggest/login/";
        languageSuggestUrl = apiVersionUrl + "suggest/language/";
        countrySuggestUrl = apiVersionUrl + "suggest/country/";

        questionsUrl = apiVersionUrl + "questions/";
        captchaGenerateUrl = apiVersionUrl + "captcha/generate/";
        captchaCheckUrl = apiVersionUrl + "captcha/check/";

        registerSimpleUrl = apiVersionUrl + "account/register/simple/";
        registerPhoneUrl = apiVersionUrl + "account/register/phone/";
        registerPhonishUrl = apiVersionUrl + "account/register/phonish/";
        registerUncompletedUrl = apiVersionUrl + "account/register/uncompleted/setpassword/";

        sendConfirmationCodeUrl = apiVersionUrl + "phonenumber/send_confirmation_code/";
        confirmPhoneUrl = apiVersionUrl + "phonenumber/confirm/";
        loginUrl = apiVersionUrl + "login/";

        oauthTokenUrl = apiVersionUrl + "oauth/token/";
        userInfoUrl = apiVersionUrl + "user_info";
        trackByTokenUrl = trackUrl + "by_token/";
        tokenInfoUrl = apiVersionUrl + "token/info/";
    }

    /** copies values from {@code Map<String, String> } to {@code RequestParams} */
    public static void putParams(RequestParams params, Map<String, String> entityParams) {
        // Entries are added in the map's iteration order, so for a HashMap the order of the form
        // fields is unspecified.
        for (Map.Entry<String, String> entry : entityParams.entrySet()) {
            params.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Posts the track id, language, names and partial login to the login-suggest endpoint and
     * returns the parsed ProfileResult. Network and SSL failures come back as a status on the
     * result instead of as an exception.
     */
    public final ProfileResult suggestLogins(String trackId, String displayLanguage,
            String firstname, String lastname, String login) {

        ProfileResult result = new ProfileResult();

        RequestParams params = new RequestParams();
        params.add("track_id", trackId);
        params.add("language", displayLanguage);
        params.add("firstname", firstname);
        params.add("lastname", lastname);
        params.add("login", login);

        // post fills in and returns the same object it is given, either through parse or through
        // an error status.
        result = new RequestExecutor<ProfileResult>().post(result, loginSuggestUrl, params);

        return result;
    }

    /**
     * Asks the server to generate a captcha, then downloads and decodes its image into
     * result.image. The scale factor is sent as-is for the server to size the image.
     */
    public final CaptchaResponse fetchCaptcha(String language, String trackId, float scale) {
        CaptchaResponse result = new CaptchaResponse();

        RequestParams params = new RequestParams();
        params.add("track_id", trackId);
        params.add("display_language", language);
        params.add("scale_factor", scale);

        result = new RequestExecutor<CaptchaResponse>().post(result, captchaGenerateUrl, params);
        // If the generate call failed there is no image URL to fetch, so the download is skipped
        // and that error status is returned unchanged.
        if (result.getStatus() != ResponseStatus.OK) return result;

        try {
            String captchaUrl = result.imageUrl;

            HttpGet httpGet = new HttpGet(URI.create(captchaUrl));
            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity entity = response.getEntity();
            // Buffering reads the whole body into memory, so the bitmap decoder works on a
            // complete copy rather than on the live connection stream.
            BufferedHttpEntity copy = new BufferedHttpEntity(entity);
            InputStream content = copy.getContent();

            // BitmapFactory returns null for bytes it cannot decode; the status then stays OK with
            // no image set.
            result.image = BitmapFactory.decodeStream(content);
            httpGet.abort();
        } catch (IOException e) {
            // A failed download replaces the OK status from the first request with NETWORK_ERROR,
            // leaving image unset.
            result.setResult(ResponseStatus.NETWORK_ERROR, e);
        }

        return result;
    }

    /**
     * Appends the account fields to the given params and returns that same object, so it can be
     * chained into a post call. eula_accepted is always sent as true.
     */
    public static RequestParams buildRegistrationParams(RequestParams params,
        String login, String password, String firstname, String lastname, String defaultLanguage,
        String displayLanguage, String country, String trackId) {
        params.add("track_id", trackId);
        params.add("login", login);
        params.add("password", password);
        params.add("firstname", firstname);
        params.add("lastname", lastname);
        params.add("language", defaultLanguage);
        params.add("display_language", displayLanguage);
        params.add("country", country);
        params.add("eula_accepted", true);
        return params;
    }

    /**
     * Non-static, so each executor is bound to the RegistrationApi that created it and posts
     * through that instance's client. T is the response type the reply is parsed into.
     */
    public final class RequestExecutor<T extends ApiResponse> {

        private RegistrationApi owner = RegistrationApi.this;

        public RequestExecutor() {
        }

        /**
         * Sends one form POST and fills result from the reply. Headers are optional, and so are
         * params for the body. Any SSLException or IOException becomes an error status on result
         * rather than being thrown.
         */
        public final T post(T result, String url, RequestParams params, Bundle headers) {
            try {
                HttpPost request = new HttpPost(url);
                String TAG = owner.LOG_TAG;

                // Each Bundle key becomes one request header. getString gives null for values that
                // are not strings.
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        String value = headers.getString(key);
                        request.addHeader(key, value);
                    }
                }

                if (params != null) {
                    // The body is form-encoded in UTF-8 from params.pairs. With null params the
                    // request is sent without a body.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params.pairs, "UTF-8");
                    request.setEntity(entity);
                }

                HttpResponse response = owner.httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();

                if (statusLine == null) {
                    // The response is consumed to release the connection before throwing. The
                    // IOException is caught below and reported as NETWORK_ERROR.
                    consumeResponse(response);
                    throw new IOException("Status line in request is empty");
                }

                int statusCode = statusLine.getStatusCode();
                InputStream resultStream = response.getEntity().getContent();
                final String data = IoUtils.readStream(resultStream);

                // A 400 reply is handed to parse just like a 200 one instead of being turned into
                // a network error. Any other code, or a null body, becomes an IOException.
                if ((statusCode == 200 || statusCode == 400) && data != null) {
                    result.parse(data);
                } else {
                    consumeResponse(response);
                    // The message records the status code, the raw body and the sent params, for
                    // diagnosing unexpected replies.
                    String msg = String.format(Locale.US, "Server answered with code %d, data:%n%s%nrequest:%s%n", statusCode, data, params.toString());
                    throw new IOException(msg);
                }
            } catch (SSLException e) {
                notifyError(result, ResponseStatus.SSL_ERROR, e);
            } catch (IOException e) {
                notifyError(result, ResponseStatus.NETWORK_ERROR, e);
            }

            return result;
        }

        /**
         * Same as the four-argument post, but sends no extra headers.
         */
        public final T post(T result, String url, RequestParams params) {
            return post(result, url, params, null);
        }

        /** stores the error status and cause in {@code result} */
        private void notifyError(T result, ResponseStatus status, Exception e) {
            String TAG = owner.LOG_TAG;
            result.setResult(status, e);
        }
    }
}
