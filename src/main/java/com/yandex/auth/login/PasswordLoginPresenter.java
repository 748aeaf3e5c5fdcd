/*
 * Work fragment that drives a password login. login submits a background authentication, and
 * handleResult stores the outcome and picks an info or error message from its status. It then
 * marks the stage finished and notifies the target fragment on the main thread. The captcha image,
 * token and error code are all read from the last stored result.
 */
package com.yandex.auth.login;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.Credentials;
import com.yandex.auth.R;
import com.yandex.auth.async.CallbackFutureTask;
import com.yandex.auth.async.CommandExecutor;
import com.yandex.auth.async.YandexAccountManagerCallback;
import com.yandex.auth.authenticator.password.CaptchaAuthResult;
import com.yandex.auth.base.BaseWorkFragment;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.util.AccountTypes;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.UriUtils;

public class PasswordLoginPresenter extends BaseWorkFragment implements YandexAccountManagerCallback {

    /**
     * Holds one of the PasswordStage values; this class only ever sets FINISHED.
     */
    public int step = PasswordStage.INITIAL;
    public String infoMessage;
    public String errorMessage;
    /**
     * This is the last result; login reuses it to attach its captcha key to a retry.
     */
    CaptchaAuthResult result;
    public Credentials credentials;

    ExternalServiceInfo externalSource;

    public String getErrorCode() {
        return result != null ? result.status : null;
    }

    public AuthToken getToken() {
        return result != null ? result.details : null;
    }

    public Bitmap getCaptcha() {
        return result != null ? result.captchaImage : null;
    }

    @Override
    protected final void releaseWork() {
    }

    @Override
    public void run(Object data) {
        // Receives the value returned by the submitted task; the cast requires a
        // CaptchaAuthResult.
        handleResult((CaptchaAuthResult) data);
    }

    final void handleResult(CaptchaAuthResult result) {
        this.result = result;
        String status = result.status;
        // Wrong captcha sets an info message, while captcha required and ssl_pinning set neither
        // message; any other status goes through AccountTypes.getErrorMessage.
        if ("wrong captcha".equals(status)) {
            infoMessage = AppContext.getInstance().getString(R.string.reg_captcha_error);
        } else if (!"captcha required".equals(status) && !"ssl_pinning".equals(status)) {
            errorMessage = AccountTypes.getErrorMessage(status);
        }
        step = PasswordStage.FINISHED;
        // Posting to the main looper lets handleResult run on a worker thread while the target is
        // still notified on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new PostResultRunnable(this));
    }

    public final void login(AmTypes.Service service, ExternalServiceInfo externalService) {
        // A stored result means this is a retry, and its captchaUrl becomes the credentials'
        // captcha key; credentials must be set before login.
        if (result != null) {
            credentials.withCaptchaKey(result.captchaUrl);
        }
        externalSource = externalService;
        // The config comes from the target fragment, so a target must be set before login.
        AmConfig config = UriUtils.toAmConfig(getTargetFragment());
        CommandExecutor.getInstance().submit(
                new CallbackFutureTask(this, new PasswordLoginCallable(this, config, credentials, service)));
    }

    public static final class PasswordStage {
        public static int[] getValues() {
            // Returns a copy, so callers cannot change the shared array.
            return VALUES.clone();
        }

        static final int INITIAL = 1;
        static final int PASSWORD_LOADING = 2;
        static final int GETTING_CAPTCHA_LOADING = 3;
        static final int FINISHED = 4;

        private static final int[] VALUES = {
                INITIAL,
                PASSWORD_LOADING,
                GETTING_CAPTCHA_LOADING,
                FINISHED
        };
    }
}
