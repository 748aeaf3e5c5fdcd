/*
 * Shows a password dialog that gets a payment-service token for one account and hands it to a
 * PaymentTokenListener found on the host activity or target fragment. onCreateView unpacks the
 * arguments built by createArguments. onActivityCreated finds or creates a PasswordLoginPresenter
 * work fragment, and onClick fills in its credentials and starts a login. The presenter reports
 * back through onWorkFinished, and updateState reads its step, error code, messages and captcha.
 * It then either stores and delivers the token and dismisses, or redraws the form. The instance is
 * retained, so the presenter, focus id and token survive a configuration change.
 */
package com.yandex.auth.payment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.Credentials;
import com.yandex.auth.R;
import com.yandex.auth.base.BaseWorkFragment;
import com.yandex.auth.base.ConfigProvider;
import com.yandex.auth.core.FragmentPinningListener;
import com.yandex.auth.core.PinningRegistry;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.login.PasswordLoginPresenter;
import com.yandex.auth.util.AccountSwitcher;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.ValidatingTextWatcher;
import com.yandex.auth.util.EditStateWatcher;
import com.yandex.auth.util.KeyboardUtil;
import com.yandex.auth.util.ResourceResolver;
import com.yandex.auth.util.WorkFragmentBuilder;
import com.yandex.auth.widget.AmEditText;
import com.yandex.sslpinning.core.PinningListener;

public class PaymentTokenDialog extends DialogFragment implements View.OnClickListener,
        View.OnFocusChangeListener,
        BaseWorkFragment.WorkListener,
        ConfigProvider {
    private AmEditText passwordInput;
    private AmEditText captchaInput;
    private TextView accountView;
    private TextView captchaError;
    private TextView passwordError;
    private Button getTokenButton;
    private View progressView;
    private ImageView captchaImage;
    private Button forgotPasswordButton;
    /**
     * Id of the input that last gained focus while resumed, or 0 for none; onResume uses it to put
     * focus back on the captcha field.
     */
    private int focusedViewId;
    private String account;
    private Bundle options;
    PasswordLoginPresenter presenter;
    /**
     * True only while updateState runs, so the two text watchers can tell its own field edits from
     * user typing.
     */
    boolean updating;
    private AmConfig config;
    private PinningListener pinningListener;
    private AuthToken token;

    /**
     * The keys written here are the ones onCreateView reads back; the config goes in as a nested
     * bundle so it can be rebuilt with ConfigBuilder.configFromBundle.
     */
    public static Bundle createArguments(final AmConfig config, final String account,
            final Bundle options) {
        final Bundle result = new Bundle();
        result.putString("account", //$NON-NLS-1$
                account);
        result.putBundle("config", //$NON-NLS-1$
                ConfigBuilder.toBundle(config));
        result.putBundle("options", //$NON-NLS-1$
                options);
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps presenter, focusedViewId and token across a configuration
        // change; onActivityCreated relies on this to skip creating a second presenter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // A fully transparent background, so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        final FragmentActivity activity = getActivity();
        final PaymentTokenListener listener = getListener();
        // Fails before anything is inflated, because without a listener an acquired token or a
        // cancel could not be delivered anywhere.
        if (listener == null) {
            throw new IllegalArgumentException("Activity or fragment should " + //$NON-NLS-1$
                    "implement PaymentTokenListener"); //$NON-NLS-1$
        }
        final Bundle args = getArguments();
        account = args.getString("account"); //$NON-NLS-1$
        config = ConfigBuilder.configFromBundle(args.getBundle("config"));
        options = args.getBundle("options");
        // Applied before inflating, so the layout picks up the configured theme.
        new ResourceResolver(activity, config).applyTheme(activity);

        final View result = inflater.inflate(R.layout.am_payment_token, container, false);
        accountView = (TextView)result.findViewById(R.id.am_payment_token_account);
        passwordInput = (AmEditText)result.findViewById(R.id.am_payment_token_password);
        passwordError = (TextView)result.findViewById(R.id.am_payment_token_password_error);
        captchaImage = (ImageView)result.findViewById(R.id.am_payment_token_captcha_image);
        captchaInput = (AmEditText)result.findViewById(R.id.am_payment_token_captcha_input);
        captchaError = (TextView)result.findViewById(R.id.am_payment_token_captcha_error);
        forgotPasswordButton = (Button)result.findViewById(R.id.am_payment_token_forgot_password);
        getTokenButton = (Button)result.findViewById(R.id.am_payment_token_get_token);
        progressView = result.findViewById(R.id.am_progress);
        // The progress block is optional in the layout; when present its spinner animates
        // endlessly and is only shown or hidden afterwards.
        if (progressView != null) {
            final View progress = progressView.findViewById(R.id.am_progress_view);
            final Animation anim = AnimationUtils.loadAnimation(AppContext.getInstance(),
                    R.anim.ui_kit_progress);
            anim.setRepeatCount(Animation.INFINITE);
            progress.startAnimation(anim);
        }
        forgotPasswordButton.setOnClickListener(this);
        getTokenButton.setOnClickListener(this);
        passwordInput.setOnFocusChangeListener(this);
        captchaInput.setOnFocusChangeListener(this);
        final String domain = activity.getString(R.string.reg_login_domain);
        // The dialog shows the account with the login domain resource appended, not the bare
        // account.
        accountView.setText(account + domain);
        // A missing key or a null string leaves the layout's own button text.
        if (options != null && options.containsKey(PaymentTokenGetter.KEY_OK_BUTTON)) {
            final String okText = options.getString(PaymentTokenGetter.KEY_OK_BUTTON);
            if (okText != null) {
                getTokenButton.setText(okText);
            }
        }
        return result;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because it needs the fragment manager; onResume and onPause register and
        // unregister it.
        pinningListener = new FragmentPinningListener(getFragmentManager());

        final Window window = getDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final FragmentManager fragmentManager = getFragmentManager();

        final WorkFragmentBuilder builder = new WorkFragmentBuilder<PasswordLoginPresenter>(
                fragmentManager, this, PasswordLoginPresenter.class);
        // After a configuration change the retained presenter is kept. Only a new one is started
        // at step 2, which updateState leaves untouched because that step falls into the default
        // case.
        if (presenter == null) {
            presenter = (PasswordLoginPresenter) builder.getOrCreateFragment();
            presenter.step = 2;
        }
        // Redraws the form from whatever result the presenter already holds, for example after
        // rotation.
        updateState();
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each input gets one watcher that passes its error view to EditStateWatcher and one that
        // clears the matching presenter message once the user edits the field.
        passwordInput.addTextChangedListener(new EditStateWatcher(passwordInput, passwordError));
        passwordInput.addTextChangedListener(new ClearErrorTask());
        captchaInput.addTextChangedListener(new EditStateWatcher(captchaInput, captchaError));
        captchaInput.addTextChangedListener(new ClearResultTask());
        KeyboardUtil.bind(
                new EditText[] {passwordInput, captchaInput},
                new View[] {getTokenButton});
    }

    @Override
    public void onResume() {
        super.onResume();
        PinningRegistry.getInstance().addListener(pinningListener);
        // Focus is restored explicitly only for the captcha field; any other recorded id is left
        // to the default focus handling.
        if (focusedViewId == captchaInput.getId()) {
            captchaInput.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PinningRegistry.getInstance().removeListener(pinningListener);
    }

    /**
     * Shows or hides by height rather than visibility: height 0 collapses the view, and
     * WRAP_CONTENT brings it back and raises it above its siblings before the parent is re-laid
     * out.
     */
    private static void showView(final View v) {
        final ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(params);
        v.bringToFront();
        AuthHelper.requestLayoutParent(v);
    }

    private static void hideView(final View v) {
        final ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = 0;
        v.setLayoutParams(params);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog ret = super.onCreateDialog(savedInstanceState);
        // No title bar, so the custom layout fills the dialog window.
        ret.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return ret;
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.am_payment_token_forgot_password) {
            AccountSwitcher.openRememberPasswordUrl(getActivity(), config);
        } else if (id == R.id.am_payment_token_get_token) {
            // A login starts only when the password is not blank and, if the captcha field is
            // visible, its answer is not blank too. With the captcha hidden the answer stays null.
            boolean submit = false;
            final String password = passwordInput.getText().toString();
            if (!AuthUtils.isBlank(password)) {
                String captchaAnswer = null;
                if (captchaInput.getVisibility() == View.VISIBLE) {
                    captchaAnswer = captchaInput.getText().toString();
                    if (!AuthUtils.isBlank(captchaAnswer)) {
                        submit = true;
                    }
                } else {
                    submit = true;
                }
                if (submit) {
                    final Credentials credentials =
                            new Credentials(account).withPassword(password)
                            .withCaptchaAnswer(captchaAnswer);
                    // The credentials are handed to the presenter before login, which reads them
                    // from there.
                    presenter.credentials = credentials;
                }
            }
            if (submit) {
                // The button stays disabled while the request runs, so repeated taps cannot start
                // a second login.
                getTokenButton.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                presenter.login(AmTypes.Service.PAYMENT, null);
            }
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Changes outside the resumed state, as during setup or teardown, are ignored so they
        // cannot overwrite the recorded focus. Losing focus clears the record only if this view
        // held it.
        if (isResumed()) {
            if (hasFocus) {
                focusedViewId = v.getId();
            } else if (focusedViewId == v.getId()) {
                focusedViewId = 0;
            }
        }
    }

    private PaymentTokenListener getListener() {
        // The activity is checked first, so a target fragment is used only when the activity is
        // not a listener.
        return PaymentTokenGetter.findListener(getActivity(), getTargetFragment());
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling with no listener found just closes the dialog.
        final PaymentTokenListener listener = getListener();
        if (listener != null) {
            listener.paymentTokenCancelled();
        }
    }

    @Override
    public final AmConfig getConfig() {
        return config;
    }

    @Override
    public final void onWorkFinished() {
        // Called by the presenter when its work completes; the UI is redrawn from the presenter's
        // new state.
        updateState();
    }

    private void updateState() {
        // Set so that the setText calls below do not make the watchers null the presenter messages
        // this method is about to display.
        updating = true;
        final int stage = presenter.step;
        // The step is mapped through StateOrdinalMap, so step 4 reads entry 3 and reaches case 3.
        // Every other step does nothing.
        switch (StateOrdinalMap.ordinalMap[stage - 1]) {
        case 3:
            // Error code "ok" is success; anything else at this step redraws the form with the
            // presenter's messages.
            if ("ok".equals(presenter.getErrorCode())) {
                token = presenter.getToken();
                final FragmentActivity parentActivity = getActivity();
                // The token is stored only while an activity is attached, but the listener is told
                // in either case.
                if (parentActivity != null) {
                    final TokenDatabase database = new TokenDatabase(parentActivity);
                    database.saveToken(token, account);
                }
                getListener().paymentTokenAcquired(token.token);
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    final Window window = dialog.getWindow();
                    if (window != null) {
                        // The keyboard is hidden before the dismiss so it does not stay up after
                        // the dialog is gone.
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                    dialog.dismiss();
                }
            } else {
                progressView.setVisibility(View.GONE);
                // All error states and error views are reset first, so only the messages the
                // presenter still holds are shown.
                passwordInput.setState(0);
                captchaInput.setState(0);
                hideView(passwordError);
                hideView(captchaError);
                final String errorMessage = presenter.errorMessage;
                if (errorMessage != null) {
                    // On an error the typed password is cleared and the field marked, with the
                    // message under it.
                    passwordInput.setText(""); //$NON-NLS-1$
                    passwordInput.setErrorState();
                    passwordError.setText(errorMessage);
                    showView(passwordError);
                }
                final Bitmap captchaBitmap = presenter.getCaptcha();
                // A captcha bitmap from the presenter shows the captcha widgets with an empty
                // answer field; without one they are removed, which also makes onClick skip the
                // captcha check.
                if (captchaBitmap != null) {
                    captchaInput.setVisibility(View.VISIBLE);
                    captchaImage.setVisibility(View.VISIBLE);
                    captchaImage.setImageBitmap(captchaBitmap);
                    captchaInput.setText(""); //$NON-NLS-1$
                } else {
                    captchaInput.setVisibility(View.GONE);
                    captchaImage.setVisibility(View.GONE);
                }
                final String infoMessage = presenter.infoMessage;
                if (infoMessage != null) {
                    captchaInput.setErrorState();
                    captchaError.setText(infoMessage);
                    showView(captchaError);
                    // The info message takes the captcha error slot and blanks the password error
                    // text.
                    passwordError.setText("");
                }
            }
            break;
        default:
        }
        updating = false;
    }

    final class ClearResultTask extends ValidatingTextWatcher {
        @Override
        protected final void onTextStateChanged() {
            if (!updating) {
                // Clears the message the user has already reacted to, so a later updateState does
                // not show it again.
                presenter.infoMessage = null;
            }
        }
    }

    final class ClearErrorTask extends ValidatingTextWatcher {
        @Override
        protected final void onTextStateChanged() {
            if (!updating) {
                presenter.errorMessage = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message stops the dialog's own dismissal during view teardown
            // from reaching the fragment, so the retained fragment survives a configuration
            // change.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            // Drops the presenter's target link, so the presenter keeps no reference to this
            // fragment after it detaches.
            presenter.setTargetFragment(null, 0);
        }
    }
}
