/*
 * Drives a login form with a login field, a password field and an optional captcha, keeping the
 * flow state in a PasswordLoginPresenter work fragment. The login button copies the fields into
 * the presenter's credentials and starts the login. When the presenter reports back,
 * updateFormState renders its step: step 1 applies values passed in the config, and step 4 either
 * finishes the login through the activity or shows errors and a captcha. Watchers reset the flow
 * when the login changes and drop stale presenter messages on user edits. The updating flag tells
 * the fragment's own writes apart from user edits.
 */
package com.yandex.auth.login;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.Credentials;
import com.yandex.auth.R;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.authenticator.password.CaptchaAuthResult;
import com.yandex.auth.base.WorkHostFragment;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.EditStateWatcher;
import com.yandex.auth.util.KeyboardUtil;
import com.yandex.auth.util.ValidatingTextWatcher;
import com.yandex.auth.util.UriUtils;
import com.yandex.auth.util.ViewUtil;
import com.yandex.auth.widget.AmEditText;

public final class CredentialsFragment
        extends WorkHostFragment<PasswordLoginPresenter> implements OnClickListener,
        OnFocusChangeListener, OnLongClickListener, OnCheckedChangeListener {

    private AmEditText loginInput;
    AmEditText passwordInput;
    private Button loginButton;
    private CompoundButton showPasswordToggle;
    private TextView passwordError;

    AmEditText captchaInput;
    ImageView captchaImage;
    TextView captchaError;

    /**
     * Set only while updateFormState writes into the fields. During that time PasswordWatcher and
     * CaptchaWatcher leave the presenter's messages alone.
     */
    boolean updating;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.am_credentials_fragment, container, false);


        loginInput = (AmEditText) view.findViewById(R.id.am_credentials_login_input);
        passwordInput = (AmEditText) view.findViewById(R.id.am_credentials_password_input);
        captchaInput = (AmEditText) view.findViewById(R.id.am_credentials_captcha_input);
        showPasswordToggle = (CompoundButton)
                view.findViewById(R.id.am_credentials_show_password);
        captchaImage = (ImageView) view.findViewById(R.id.am_credentials_captcha_image);
        passwordError = (TextView) view.findViewById(R.id.am_credentials_password_error_message);
        captchaError = (TextView) view.findViewById(R.id.am_credentials_captcha_error_message);

        loginInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);

        loginButton = (Button) view.findViewById(R.id.am_credentials_login_button);
        // The login button and the show-password toggle are optional in the layout, so each
        // listener is attached only if the view exists.
        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }
        if (showPasswordToggle != null) {
            showPasswordToggle.setOnCheckedChangeListener(this);
        }
        // Setting the typeface here matches the reset done after each input type change.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordError.setOnLongClickListener(this);

        ViewUtil.attachEnterKey(new ViewUtil(loginButton),
                view
                );

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();
        String action = intent.getAction();

        // A relogin intent prefills the login from its extras, moves focus to the password and
        // shows the relogin hint under it.
        if ("com.yandex.auth.intent.RELOGIN".equals(action)) {
            Bundle extras = intent.getExtras();
            String login = extras.getString("authAccount");
            loginInput.setText(login);

            passwordInput.requestFocus();

            passwordError.setText(R.string.login_relogin);
            expandView(passwordError);
        }

        // The form is rendered from whatever step the presenter already holds, whether the
        // fragment is starting fresh or being recreated.
        updateFormState();
        AuthHelper.setSoftInputModeFromBundle(activity, savedInstanceState);
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The watchers are added only after the framework has restored saved field text and after
        // onActivityCreated has prefilled the fields. Neither of those writes therefore reaches
        // ResetAction, which would clear the password and reset the step.
        loginInput.addTextChangedListener(new ResetAction());
        passwordInput.addTextChangedListener(new PasswordWatcher());
        passwordInput.addTextChangedListener(new EditStateWatcher(passwordInput, passwordError));

        captchaInput.addTextChangedListener(new CaptchaWatcher());
        captchaInput.addTextChangedListener(new EditStateWatcher(captchaInput, captchaError));

        KeyboardUtil.bind(new EditText[]{loginInput, passwordInput, captchaInput},
                new View[]{loginButton});
    }

    @Override
    protected final Class<PasswordLoginPresenter> getWorkFragmentClass() {
        return PasswordLoginPresenter.class;
    }

    @Override
    protected final void handleWorkFinished() {
        updateFormState();
    }

    private void updateFormState() {
        updating = true;

        PasswordLoginPresenter workFragment = this.workFragment;
        int step = workFragment.step;

        // step 1: apply the state passed in the config, step 4: show the login result
        switch (step) {
        case 1: {
            AmConfig config = getConfig();
            String selectedAccount = config.configData.mSelectedAccount;
            String selectedPassword = config.configData.mSelectedPassword;
            int errorCode = config.configData.mErrorCode;
            String errorMessage = config.configData.mErrorMessage;
            String captchaKey = null;
            String captchaAnswer = null;
            Bitmap captchaImage = null;

            // Captcha data from the config is read only for error codes 301 and 302. For any other
            // code the key, answer and image stay null.
            boolean captchaResponse = 301 == errorCode
                    || 302 == errorCode;
            if (captchaResponse) {
                captchaKey = config.configData.mCaptchaKey;
                captchaAnswer = config.configData.mCaptchaAnswer;
                captchaImage = AuthUtils.bytesToBitmap(
                        config.configData.mCaptchaImage);
            }

            PasswordLoginPresenter fragment = workFragment;

            // With error code 0 the presenter simply moves to step 2 and the form stays empty.
            // Otherwise the fields are prefilled, and a result built from the config is handed to
            // handleResult as if a login attempt had returned it.
            if (errorCode == 0) {
                fragment.step = 2;
            } else {
                loginInput.setText(selectedAccount);
                passwordInput.setText(selectedPassword);

                fragment.credentials = new Credentials(selectedAccount)
                        .withPassword(selectedPassword)
                        .withCaptchaAnswer(captchaAnswer);

                CaptchaAuthResult result = new CaptchaAuthResult();
                result.description = errorMessage;
                result.captchaUrl = captchaKey;
                result.captchaImage = captchaImage;
                fragment.result = result;

                fragment.handleResult(fragment.result);
            }

            break;
        }

        case 4: {
            hideProgress();

            // The error code "ok" finishes the login. Any other code resets every field state and
            // then shows only the messages the presenter currently holds.
            if (workFragment.getErrorCode().equals("ok")) {
                String label = workFragment.result.description;
                AuthToken token = workFragment.getToken();
                PasswordLoginPresenter loader = workFragment;
                String loginType = null;
                // The login type is "team" when the login resolves to the TEAM service for the
                // configured account type. Otherwise it is "external_mail" when an external source
                // is set, and "login" in every other case.
                if (UriUtils.resolveService(loader.credentials.getLogin(),
                        UriUtils.toAmConfig(loader.getTargetFragment()).getAccountType())
                        == AmTypes.Service.TEAM) {
                    loginType = "team";
                } else
                    loginType = loader.externalSource == null ? "login" : "external_mail";

                AuthenticatorActivity activity = getAuthActivity();
                // If the host is not an AuthenticatorActivity, no activity is returned and the
                // login is not finished here.
                if (activity != null) {
                    activity.finishLogin(label, token, loginType);
                }
            } else {
                loginInput.setState(0);
                passwordInput.setState(0);
                captchaInput.setState(0);

                collapseView(passwordError);
                collapseView(captchaError);
                // Clearing the password here runs while updating is true, so PasswordWatcher keeps
                // the presenter's error message for display just below.
                if ("invalid credentials".equals(workFragment.getErrorCode())) {
                    loginInput.setErrorState();
                    passwordInput.setText("");
                }
                String errorMessage = workFragment.errorMessage;
                if (errorMessage != null) {
                    passwordInput.setErrorState();
                    passwordError.setText(errorMessage);
                    expandView(passwordError);
                }
                Bitmap captcha = workFragment.getCaptcha();
                // The captcha field and image appear only while the presenter has a captcha
                // bitmap. A new captcha also clears any previous answer.
                if (captcha != null) {
                    captchaInput.setVisibility(View.VISIBLE);
                    captchaImage.setVisibility(View.VISIBLE);
                    captchaImage.setImageBitmap(captcha);
                    captchaInput.setText("");
                } else {
                    captchaInput.setVisibility(View.GONE);
                    captchaImage.setVisibility(View.GONE);
                }
                String infoMessage = workFragment.infoMessage;
                if (infoMessage != null) {
                    // An info message goes under the captcha and blanks the password error text.
                    // When both messages exist, only the info message stays readable.
                    captchaInput.setErrorState();
                    captchaError.setText(infoMessage);
                    expandView(captchaError);
                    passwordError.setText("");
                }
            }

            break;
        }

        default:
            break;
        }

        updating = false;
    }

    /**
     * Returns null when there is no activity or when it is some other activity type.
     */
    private AuthenticatorActivity getAuthActivity() {
        FragmentActivity activity = getActivity();
        return activity != null && activity instanceof AuthenticatorActivity ?
                (AuthenticatorActivity) activity : null;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int id = view.getId();
        // A focused login or password field is raised, together with the toggle, above its
        // siblings. The parent is then asked to lay out again so the new order takes effect.
        if (id == R.id.am_credentials_login_input || id == R.id.am_credentials_password_input) {
            if (hasFocus) {
                view.bringToFront();
                if (showPasswordToggle != null) {
                    showPasswordToggle.bringToFront();
                }
                AuthHelper.requestLayoutParent(view);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.am_credentials_login_button) {
            boolean inputIsValid = true;

            String login = loginInput.getText().toString();
            String password = passwordInput.getText().toString();

            if (login == null || password == null) {
                // should never happen
                inputIsValid = false;
            }

            String captchaAnswer = null;

            // A captcha answer is needed only while the captcha field is visible. For example, a
            // visible captcha with a blank or whitespace-only answer stops the submit, with no
            // message.
            if (inputIsValid && captchaInput.getVisibility() == View.VISIBLE) {
                captchaAnswer = captchaInput.getText().toString();

                if (AuthUtils.isBlank(captchaAnswer)) {
                    inputIsValid = false;
                }
            }

            if (inputIsValid) {

                // A null captcha answer is passed when the captcha is hidden.
                Credentials credentials = new Credentials(login)
                        .withPassword(password).withCaptchaAnswer(captchaAnswer);

                ((PasswordLoginPresenter)workFragment).credentials = credentials;

                // Progress is shown before the login starts. It is hidden again when the presenter
                // reaches step 4.
                showProgress();
                ExternalServiceInfo externalService = getAuthActivity().externalService;
                workFragment.login(null, externalService);
            }

        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.am_credentials_show_password) {
            // Checked gives visible-password text; unchecked gives masked password text. Both keep
            // TYPE_CLASS_TEXT.
            int inputType = InputType.TYPE_CLASS_TEXT |
                    (isChecked ?
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // The caret position is saved first, because changing the input type can move it. It
            // is put back right after.
            int position = passwordInput.getSelectionStart();
            passwordInput.setInputType(inputType);

            passwordInput.setSelection(position);

            // setInputType resets text typeface
            passwordInput.setTypeface(Typeface.DEFAULT);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean onLongClick(View view) {
        if (view.getId() == R.id.am_credentials_password_error_message) {
            // The value is the presenter's error code. It is both shown in a toast and copied to
            // the clipboard.
            String errorMessage = workFragment.getErrorCode();

            String info = errorMessage;

            Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();

            Context context = getActivity();
            try {
                // Before API 11 only the older text clipboard service exists. Later versions use
                // ClipData.
                if (Build.VERSION.SDK_INT < 11) {
                    @SuppressWarnings("deprecation")
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(android.content.Context.CLIPBOARD_SERVICE);

                    clipboard.setText(errorMessage);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                            .getSystemService(android.content.Context.CLIPBOARD_SERVICE);

                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("Error status", errorMessage);

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                }
            } catch (Exception e) {
                // ignored
            }

            // Returning true consumes the long click. Any other view returns false, so its default
            // handling still runs.
            return true;
        }

        return false;
    }

    /**
     * Fires when the login text changes, even during updateFormState. It clears the password and
     * captcha, hides the captcha, and sets the presenter back to step 2, so a new login starts a
     * fresh attempt.
     */
    final class ResetAction extends ValidatingTextWatcher {

        private CredentialsFragment fragment;

        {
            this.fragment = CredentialsFragment.this;
        }

        @Override
        protected final void onTextStateChanged() {
            CredentialsFragment fragment = this.fragment;

            fragment.passwordInput.setText("");
            fragment.captchaImage.setVisibility(View.GONE);
            fragment.captchaInput.setVisibility(View.GONE);
            fragment.captchaInput.setText("");
            CredentialsFragment.collapseView(fragment.captchaError);
            ((PasswordLoginPresenter) fragment.workFragment)
                    .step = 2;
        }
    }

    final class CaptchaWatcher extends ValidatingTextWatcher {

        private CredentialsFragment fragment;

        {
            fragment = CredentialsFragment.this;
        }

        @Override
        public final void onTextStateChanged() {
            CredentialsFragment fragment = this.fragment;
            // Only a user edit of the captcha drops the presenter's info message. Writes made
            // while updating keep it.
            if (!fragment.updating) {
                ((PasswordLoginPresenter) fragment.workFragment)
                        .infoMessage = null;
            }
        }
    }

    final class PasswordWatcher extends ValidatingTextWatcher {

        private CredentialsFragment fragment;

        {
            this.fragment = CredentialsFragment.this;
        }

        @Override
        public final void onTextStateChanged() {
            CredentialsFragment fragment = this.fragment;
            // Only a user edit of the password drops the presenter's error message. For example,
            // clearing the field after invalid credentials keeps the message.
            if (!fragment.updating) {
                ((PasswordLoginPresenter) fragment.workFragment)
                        .errorMessage = null;
            }
        }
    }
}
