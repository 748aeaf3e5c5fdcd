/*
 * Collects a phone number for phonish registration and moves on to PhoneConfirmFragment once the
 * server accepts it. onActivityCreated sets the registration type to "phonish", pre-fills the
 * number (outside the music UA theme) and starts a CountryTask once per retained
 * PhonishTaskHolder. The next button builds the number, with a country prefix in the music UA
 * theme, stores it, resets the phone state and runs a PhoneCountryTask that receives the lookup
 * task. An OK PhoneResponse either shows the first validation error or stores the returned number
 * and opens the confirmation screen. onFormCompleted cancels both tasks and drops the lookup, so
 * the next onActivityCreated starts a fresh one.
 */
package com.yandex.auth.reg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.PhoneResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.ValidationError;
import com.yandex.auth.reg.tasks.CountryTask;
import com.yandex.auth.reg.tasks.PhoneCountryTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.validation.PhoneValidation;
import com.yandex.auth.reg.validation.Validator;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.KeyboardUtil;
import com.yandex.auth.util.ViewUtil;
import com.yandex.auth.widget.PhoneCodeSpinner;
import com.yandex.auth.widget.music.MusicPhoneCodeAdapter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhonishFragment extends BaseRegFragment
        implements View.OnClickListener,
        BaseRegFragment.OnKeyboardClosedListener,
        CountryTask.CountryListener,
        PhoneCountryTask.PhoneCountryListener {

    static {
        AuthUtils.getClassName(PhonishFragment.class);
    }

    private Button nextButton;
    private EditText phoneInput;
    private PhonishTaskHolder retainedState;
    private SharedPreferences preferences;
    private TextView eulaView;

    /**
     * Assigned only in the music UA theme; null otherwise, which onClick uses to decide whether to
     * add a country prefix.
     */
    private PhoneCodeSpinner countrySpinner;

    @Override
    protected final Validator createValidator() {
        return new PhoneValidation(this);
    }

    @Override
    protected final Map<String,String> getFieldIds() {
        Map<String,String> mapping = new HashMap<String,String>();
        mapping.put("phone_number", "phone");
        return mapping;
    }

    @Override
    protected final Map<String,Integer> getErrorViewIds() {
        Map<String,Integer> mapping = new HashMap<String,Integer>();
        mapping.put("phone", R.id.am_phonish_phone);
        return mapping;
    }

    @Override
    protected final Map<String,Integer> getHintViewIds() {
        Map<String,Integer> mapping = new HashMap<String,Integer>();
        mapping.put("phone", R.id.am_phonish_phone_error);
        return mapping;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        View view = createFormView(inflater, viewGroup, flags.resolveLayoutId(R.layout.am_reg_phonish));

        phoneInput = (EditText) view.findViewById(R.id.am_phonish_phone);
        eulaView = (TextView) view.findViewById(R.id.am_eula_text);
        nextButton = (Button) view.findViewById(R.id.am_actionbar_button_next);

        if (flags.hasMusicUaTheme()) {
            this.countrySpinner = (PhoneCodeSpinner) view.findViewById(R.id.spinner);
            countrySpinner.setAdapter(new MusicPhoneCodeAdapter(getActivity()));
            countrySpinner.setCountryCode(R.string.am_phone_code_ua);

            // the formatting watcher takes its format from the default locale
            Locale defaultLocale = Locale.getDefault();
            // The default locale is switched to ru_RU only while the watcher is constructed and
            // then restored, so the watcher formats input as RU numbers while the rest of the
            // process keeps its own locale.
            Locale.setDefault(new Locale("ru", "RU"));
            phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            Locale.setDefault(defaultLocale);
            phoneInput.setHint(getString(R.string.am_reg_phone_text_music_ua));
        }

        ViewUtil.attachEnterKey(new ViewUtil(nextButton), view);

        return view;
    }

    @Override
    protected final int getHeaderResId() {
        return R.string.reg_phonish_header;
    }

    @Override
    protected final void bindFieldListeners() {
        super.bindFieldListeners();
        nextButton.setOnClickListener(this);

        KeyboardUtil.bind(phoneInput, nextButton);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = AuthHelper.getRegistrationPreferences();
        // The type is written on every creation and again after a successful check in
        // onResult(PhoneResponse).
        RegistrationPrefs.setRegistrationType(preferences, "phonish");

        retainedState = findOrAddFragment(PhonishTaskHolder.class, "Reg.Phonish");
        // If the base class reports the form as ready, the holder's tasks are reset first, which
        // clears lookupTask so the check below starts a new lookup.
        if (formReady) onFormCompleted();
        retainedState.refreshPrefs();

        String oauthLang = this.getResources().getString(R.string.reg_http_lang);
        RegistrationPrefs.saveDisplayLanguage(preferences, oauthLang);

        // The selected account name is tried first; if it is null, the device phone number from
        // RegistrationPrefs is used. The input is pre-filled only outside the music UA theme.
        String accountName = getConfig().configData.mSelectedAccount;

        if (!flags.hasMusicUaTheme()) {
            if (null == accountName) accountName = RegistrationPrefs.getPhoneNumber(getActivity());
            phoneInput.setText(accountName);
        }

        setupLinkText(eulaView);

        // The lookup runs once per holder and survives recreation; it is started again only after
        // onFormCompleted or onDataReset has set it to null.
        if (retainedState.lookupTask == null) {
            retainedState.lookupTask = new CountryTask(retainedState,
                    retainedState.getAmConfig());
            retainedState.lookupTask.execute();
        }

        // Keyboard watching is attached only if the activity has the registration root view;
        // onKeyboardClosed does nothing in this fragment.
        View root = getActivity().getWindow().getDecorView().findViewById(R.id.am_reg_root_view);
        if (root != null) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(
                    new BaseRegFragment.KeyboardVisibilityListener(this, root));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearTargetFragment(retainedState);
    }

    @Override
    public final void onKeyboardClosed(View vis) {
    }

    @Override
    public void onClick(final View view) {
        if (view == nextButton) {
            // In the music UA theme the number is built by plain string joining: spinner
            // countryCode, then the selected adapter item, then the typed text. For example, parts
            // "+", "380" and "501234567" give "+380501234567".
            String phone = phoneInput.getText().toString();
            if (null != countrySpinner) {
                phone = countrySpinner.countryCode
                        + countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())
                        + phone;
            }

            RegistrationPrefs.setPhone(preferences, phone);
            // The state is reset to 0 so isSatisfied can only pass again after this submit's
            // response sets it to 1.
            validator.setState("phone", 0);
            retainedState.startSubmit();
        }
    }

    @Override
    public final void onResult(ApiResponse result) {
        // A null result is ignored; any non-null result goes to onRegistrationError whatever its
        // status.
        if (result != null) {
            onRegistrationError(result);
        }
    }

    @Override
    public final void onResult(PhoneResponse result) {
        hideProgress();
        if (result.getStatus() == ResponseStatus.OK) {
            // Only the first validation error is localized and shown, as result 2 with that
            // error's code.
            if (result.hasErrors()) {
                final ValidationError error = result.validationErrors.get(0);
                errorFormatter.localize(error);
                new StringBuilder("Phone validation fail. Data: ").append(result);
                validator.setResult("phone", 2, error.code, error.getDisplayMessage());
            } else {
                String phone = result.phoneNumber;
                // In the music UA theme the user's formatted input stays in the field; only the
                // stored value takes the server's number.
                if (!flags.hasMusicUaTheme()) {
                    phoneInput.setText(phone);
                }
                RegistrationPrefs.setPhone(preferences, phone);
                validator.setState("phone", 1);
                RegistrationPrefs.setRegistrationType(preferences, "phonish");
                // The confirmation screen opens only if the validator is now satisfied.
                if (validator.isSatisfied(preferences)) {
                    openFragment(new PhoneConfirmFragment());
                }
            }
        } else {
            showRegistrationError(result, "phone");
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public final void onFormCompleted() {
        // Cancels both tasks and clears the lookup; the extra assignment repeats what onDataReset
        // already does.
        retainedState.onDataReset();
        retainedState.lookupTask = null;
    }

    public static class PhonishTaskHolder extends BaseTaskHolder implements TaskOwner {

        private CountryTask lookupTask;

        private PhoneCountryTask submitTask;

        /**
         * The submit slot is cancelled but keeps its reference; only lookupTask is set to null.
         */
        @Override
        public final void onDataReset() {
            cancelTask(lookupTask);
            cancelTask(submitTask);
            lookupTask = null;
        }

        public final void startSubmit() {
            cancelTask(submitTask);
            // The submit task is handed the current lookup task, which is null after onDataReset
            // until onActivityCreated starts a new one.
            submitTask = new PhoneCountryTask(this, lookupTask, getAmConfig());
            submitTask.execute();
        }

        @Override
        public final Object getListener() {
            // Casts the target fragment to PhonishFragment; a null target gives null.
            return (PhonishFragment) getTargetFragment();
        }

    }
}
