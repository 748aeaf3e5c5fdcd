/*
 * Confirms a phone number with a code and then registers the account. On first creation a
 * PhoneCheckTask is started. While the fragment is resumed, a YandexSmsReceiver can fill the code
 * field from an incoming SMS. The next button either starts registration at once, if the validator
 * is already satisfied, or saves the code and runs a PhoneCodeTask. A positive ResultResponse
 * marks the code valid and starts registration. ConfirmTaskHolder, a retained fragment, owns all
 * five task slots and picks the registration task by the stored registration type. Every
 * registration result goes through handleResult, which opens RegFinishFragment on OK.
 */
package com.yandex.auth.reg;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.PlainApiResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.ResultResponse;
import com.yandex.auth.reg.data.StubApiResponse;
import com.yandex.auth.reg.data.UidResponse;
import com.yandex.auth.reg.tasks.EulaTask;
import com.yandex.auth.reg.tasks.PhoneCheckTask;
import com.yandex.auth.reg.tasks.PhoneCodeTask;
import com.yandex.auth.reg.tasks.PhoneRegistrationTask;
import com.yandex.auth.reg.tasks.SimpleRegistrationTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.validation.CodeValidation;
import com.yandex.auth.reg.validation.Validator;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.KeyboardUtil;
import com.yandex.auth.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

public class PhoneConfirmFragment extends BaseRegFragment
        implements View.OnClickListener,
        YandexSmsReceiver.SmsCodeListener,
        PhoneRegistrationTask.PhoneRegistrationListener,
        EulaTask.EulaListener,
        SimpleRegistrationTask.SimpleRegistrationListener,
        PhoneCheckTask.PhoneCheckListener,
        PhoneCodeTask.PhoneCodeListener {

    static {
        AuthUtils.getClassName(PhoneConfirmFragment.class);
    }

    private Button nextButton;
    private EditText codeInput;
    private TextView messageView;
    /**
     * Holder fragment tagged "Reg.ConfirmPhone", looked up again on each onActivityCreated.
     */
    private ConfirmTaskHolder retainedState;
    /**
     * Exists only between onResume and onPause; null at other times.
     */
    private YandexSmsReceiver smsReceiver;

    @Override
    protected final Validator createValidator() {
        return new CodeValidation(this);
    }

    @Override
    protected final Map<String,String> getFieldIds() {
        Map<String,String> mapping = new HashMap<String,String>();
        // The "phone_number" key is paired with the form field "code", the name the validator
        // calls below use.
        mapping.put("phone_number", "code");
        return mapping;
    }

    @Override
    protected final Map<String,Integer> getErrorViewIds() {
        Map<String,Integer> mapping = new HashMap<String,Integer>();
        mapping.put("code", R.id.am_phone_confirmation);
        return mapping;
    }

    @Override
    protected final Map<String,Integer> getHintViewIds() {
        Map<String,Integer> mapping = new HashMap<String, Integer>();
        mapping.put("code", R.id.am_phone_confirmation_error);
        return mapping;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        View view = createFormView(inflater, viewGroup, flags.resolveLayoutId(R.layout.am_reg_phone_confirm));

        nextButton = (Button) view.findViewById(R.id.am_actionbar_button_next);
        codeInput = (EditText) view.findViewById(R.id.am_phone_confirmation);
        messageView = (TextView) view.findViewById(R.id.am_phone_text);

        ViewUtil.attachEnterKey(new ViewUtil(nextButton), view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is built and registered on every resume. The matching unregister in
        // onPause keeps codes from reaching a paused fragment.
        smsReceiver = new YandexSmsReceiver(this);
        IntentFilter intentFilter = YandexSmsReceiver.getIntentFilter();
        getActivity().registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the field to null after unregistering keeps a later pause from unregistering the
        // same receiver twice.
        if (null != smsReceiver) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Override
    protected final int getHeaderResId() {
        return R.string.reg_confirm_header;
    }

    @Override
    protected final void bindFieldListeners() {
        super.bindFieldListeners();
        nextButton.setOnClickListener(this);

        KeyboardUtil.bind(codeInput, nextButton);

        // Only in the music UA theme is the message replaced: generic text if the stored phone is
        // null or "", otherwise the themed text, a space and the number.
        if (flags.hasMusicUaTheme()) {
            SharedPreferences preferences = AuthHelper.getRegistrationPreferences();
            final String mobilePhoneNumber = RegistrationPrefs.getPhone(preferences);
            if (TextUtils.isEmpty(mobilePhoneNumber)) {
                messageView.setText(R.string.reg_phone_confirmation_text);
            } else {
                messageView.setText(getString(R.string.am_reg_confirm_code_number_music_ua) + " "
                        + mobilePhoneNumber);
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        retainedState = findOrAddFragment(ConfirmTaskHolder.class, "Reg.ConfirmPhone");
        // The refresh and the send task run only on first creation, so recreation reuses the
        // holder and sends no second PhoneCheckTask.
        if (null == savedInstanceState) {
            retainedState.refreshPrefs();

            ConfirmTaskHolder.cancelTask(retainedState.sendTask);
            retainedState.sendTask = new PhoneCheckTask(retainedState, retainedState.getAmConfig());
            retainedState.sendTask.execute();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearTargetFragment(retainedState);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.am_actionbar_button_next) {
            SharedPreferences preferences = AuthHelper.getRegistrationPreferences();
            // If the code was already accepted (state set in onResult(ResultResponse)),
            // registration starts directly and no progress is shown. Otherwise the typed code is
            // stored and checked by a PhoneCodeTask under progress.
            if (validator.isSatisfied(preferences)) {
                retainedState.startRegistration();
            } else {
                showProgress();
                String code = codeInput.getText().toString();
                RegistrationPrefs.setPhoneCode(preferences, code);
                ConfirmTaskHolder.cancelTask(retainedState.resendTask);
                retainedState.resendTask = new PhoneCodeTask(retainedState, retainedState.getAmConfig());
                retainedState.resendTask.execute();
            }
        }

    }

    @Override
    public final void onResult(final StubApiResponse result) {
        // An OK status changes nothing on screen and leaves progress as it is; any other status
        // goes to onRegistrationError.
        if (result.getStatus() == ResponseStatus.OK) {
            new StringBuilder("Code not sent. Data: ").append(result);
        } else {
            onRegistrationError(result);
        }
    }

    @Override
    public final void onResult(final ResultResponse result) {
        // Progress is always hidden first. If the result is true, the code state becomes 1, and
        // registration starts only while the fragment is resumed; if it is paused, the next click
        // starts it instead via the validator check. If the result is false, the field is cleared
        // and gets result 2 with code "invalid_code". A non-OK status is shown against "code".
        hideProgress();
        if (result.getStatus() == ResponseStatus.OK) {
            if (result.result) {
                validator.setState("code", 1);
                codeInput.setSelected(true);
                if (isResumed()) {
                    retainedState.startRegistration();
                }
            } else {
                new StringBuilder("Code validation fail. Data: ").append(result);
                codeInput.setText("");
                validator.setResult("code", 2, "invalid_code", getString(R.string.reg_phone_confirmation_invalid_code));
            }
        } else {
            showRegistrationError(result, "code");
        }
    }

    @Override
    public final void onCodeReceived(String code) {
        // Ignored unless resumed; the receiver is registered only while resumed anyway.
        if (isResumed()) {
            codeInput.setText(code);
        }
    }

    @Override
    public final void onResult(UidResponse result) {
        handleResult(result);
    }

    @Override
    public final void onResult2(UidResponse result) {
        handleResult(result);
    }

    @Override
    public final void onResult(PlainApiResponse response) {
        handleResult(response);
    }

    /**
     * Shared by the UidResponse callbacks (onResult and onResult2) and by the PlainApiResponse
     * callback; OK opens the finish screen, and anything else goes to onRegistrationError.
     */
    private void handleResult(final ApiResponse result) {
        if (result.getStatus() == ResponseStatus.OK) {
            openFragment(new RegFinishFragment());
        } else {
            onRegistrationError(result);
        }
    }

    /**
     * Retained holder with one slot per task. Each slot's old task is cancelled before it is
     * replaced, so a repeated click never leaves two tasks of the same kind running.
     */
    public static class ConfirmTaskHolder extends BaseTaskHolder implements TaskOwner {

        private PhoneCheckTask sendTask;

        private PhoneCodeTask resendTask;

        private SimpleRegistrationTask fallbackTask;

        private PhoneRegistrationTask phonishTask;

        private EulaTask retailTask;

        // picks the registration request by the stored registration type
        private void startRegistration() {
            // Reads from the holder's prefs, loaded by refreshPrefs. "phonish" selects
            // PhoneRegistrationTask and "retail" selects EulaTask; null or any other value falls
            // back to SimpleRegistrationTask.
            String registrationType = prefs.getString("registration.type", null);
            if ("phonish".equals(registrationType)) {
                cancelTask(phonishTask);
                phonishTask = new PhoneRegistrationTask(this, getAmConfig());
                phonishTask.execute();
            } else if ("retail".equals(registrationType)) {
                cancelTask(retailTask);
                retailTask = new EulaTask(this, getAmConfig());
                retailTask.execute();
            } else {
                cancelTask(fallbackTask);
                fallbackTask = new SimpleRegistrationTask(this, getAmConfig());
                fallbackTask.execute();
            }
        }

        /**
         * Casts the target fragment to PhoneConfirmFragment; a null target gives null.
         */
        @Override
        public final Object getListener() {
            return (PhoneConfirmFragment) getTargetFragment();
        }
    }
}
