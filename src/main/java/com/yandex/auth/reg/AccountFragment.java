/*
 * Drives one registration form: first and last name, login, password with retype, and a recovery
 * method that is either a phone number or a secret question with an answer. Focus loss, keyboard
 * close and clicks go through onNetworkErrorView and onClick, which copy field text into the
 * registration SharedPreferences and start a server check on the AccountTaskHolder. Each check's
 * callback is one of the onResult overloads, which set field states on the validator; onChanged
 * then enables the next button while validator.isSatisfied(prefs) holds. Every task the holder
 * starts after the country task is built with that country task, and onFormCompleted or
 * showSessionExpired cancels them.
 */
package com.yandex.auth.reg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.app.ListDialogFragment;
import com.yandex.auth.reg.app.ConfigListDialogFragment;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.HintResponse;
import com.yandex.auth.reg.data.NotAvailableResponse;
import com.yandex.auth.reg.data.PhoneResponse;
import com.yandex.auth.reg.data.ProfileResult;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.SecretQuestion;
import com.yandex.auth.reg.data.ValidationError;
import com.yandex.auth.reg.data.ValidationResponse;
import com.yandex.auth.reg.tasks.CountryTask;
import com.yandex.auth.reg.tasks.HintQuestionsTask;
import com.yandex.auth.reg.tasks.HintTask;
import com.yandex.auth.reg.tasks.LoginTask;
import com.yandex.auth.reg.tasks.PasswordTask;
import com.yandex.auth.reg.tasks.PhoneCountryTask;
import com.yandex.auth.reg.tasks.ProfileTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.validation.ProfileValidation;
import com.yandex.auth.reg.validation.ValidationResults;
import com.yandex.auth.reg.validation.Validator;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.ResourceResolver;
import com.yandex.auth.util.ValidatingTextWatcher;
import com.yandex.auth.util.ViewUtil;
import com.yandex.auth.widget.PasswordStrengthBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registration step for name, login, password and a recovery method (phone or secret question).
 * Field states go into validator, entered values into registration prefs, and server checks run
 * through the retained AccountTaskHolder.
 */
public class AccountFragment extends BaseRegFragment implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnTouchListener, ListDialogFragment.ItemSelectListener,
        BaseRegFragment.OnKeyboardClosedListener, HintQuestionsTask.HintQuestionsListener,
        CountryTask.CountryListener, ProfileTask.ProfileListener, PasswordTask.PasswordListener,
        PhoneCountryTask.PhoneCountryListener, HintTask.HintListener, LoginTask.LoginListener {

    /**
     * Re-runs the first-name blank check whenever ValidatingTextWatcher reports a text state
     * change, so the field state follows typing as well as focus loss.
     */
    private class FirstNameWatcher extends ValidatingTextWatcher {
        private AccountFragment fragment;

        private FirstNameWatcher() {
            fragment = AccountFragment.this;
        }

        @Override
        public final void onTextStateChanged() {
            fragment.validateFirstName();
        }
    }

    /**
     * Same as FirstNameWatcher, for the last-name field.
     */
    private class LastNameWatcher extends ValidatingTextWatcher {
        private AccountFragment fragment;

        private LastNameWatcher() {
            fragment = AccountFragment.this;
        }

        @Override
        public final void onTextStateChanged() {
            fragment.validateLastName();
        }
    }

    /**
     * Attached to both password fields in bindFieldListeners, so editing either one re-runs
     * validatePasswordRetype; that check does nothing until the retype field has been committed
     * once.
     */
    private class PasswordRetypeWatcher extends ValidatingTextWatcher {
        private AccountFragment fragment;

        private PasswordRetypeWatcher() {
            fragment = AccountFragment.this;
        }

        @Override
        public final void onTextStateChanged() {
            fragment.validatePasswordRetype();
        }
    }

    /**
     * Ties the answer to the custom question text: any change to the custom question wipes the
     * answer field and resets questionAnswer to state 0, so a state set for the old question text
     * is not kept.
     */
    private class ClearAnswerWatcher extends ValidatingTextWatcher {
        private AccountFragment fragment;

        private ClearAnswerWatcher() {
            fragment = AccountFragment.this;
        }

        @Override
        protected final void onTextStateChanged() {
            fragment.questionAnswerField.setText("");
            fragment.validator.setState("questionAnswer", 0);
        }
    }

    /**
     * Keeps at most one task of each kind: every start method cancels the task in its slot before
     * creating and executing a new one, and each new task receives countryTask and getAmConfig().
     * getListener returns the target fragment, and onDetach clears that target.
     */
    public static class AccountTaskHolder extends BaseTaskHolder implements TaskOwner {

        /**
         * Started from onActivityCreated only while this slot is null; the same instance is then
         * passed into every other task built here.
         */
        private CountryTask countryTask;
        private ProfileTask profileTask;
        private LoginTask loginTask;
        private PasswordTask passwordTask;
        private HintQuestionsTask hintQuestionsTask;
        private HintTask hintTask;
        private PhoneCountryTask phoneCountryTask;

        static {
            AuthUtils.getClassName(AccountTaskHolder.class);
        }

        /**
         * Cancels every slot but sets only countryTask to null, which lets onActivityCreated start
         * a fresh country task on its next run; the other slots keep their cancelled objects until
         * a start method replaces them.
         */
        @Override
        public final void onDataReset() {
            cancelTask(countryTask);
            cancelTask(profileTask);
            cancelTask(loginTask);
            cancelTask(passwordTask);
            cancelTask(hintQuestionsTask);
            cancelTask(hintTask);
            cancelTask(phoneCountryTask);
            countryTask = null;
        }

        /**
         * Called from onClick after saveLoginFields has written name and login to prefs.
         */
        public final void startLoginValidation() {
            cancelTask(profileTask);
            profileTask = new ProfileTask(this, countryTask, getAmConfig());
            profileTask.execute();
        }

        /**
         * Called by validateLogin after saveLoginFields has written name and login to prefs.
         */
        public final void startSuggestionCheck() {
            cancelTask(loginTask);
            loginTask = new LoginTask(this, countryTask, getAmConfig());
            loginTask.execute();
        }

        /**
         * Callers store the password with RegistrationPrefs.setPassword before calling this.
         */
        public final void startPasswordValidation() {
            cancelTask(passwordTask);
            passwordTask = new PasswordTask(this, countryTask, getAmConfig());
            passwordTask.execute();
        }

        /**
         * Called when the question selector loses focus, or is clicked while no question list is
         * cached in prefs.
         */
        public final void startQuestionsFetch() {
            cancelTask(hintQuestionsTask);
            hintQuestionsTask = new HintQuestionsTask(this, countryTask, getAmConfig());
            hintQuestionsTask.execute();
        }

        /**
         * Picks the task from the recovery type stored in prefs, not from what is on screen:
         * question recovery starts a HintTask, anything else a PhoneCountryTask. Callers save the
         * answer or phone with saveRecoveryAnswer first.
         */
        public final void startRecoveryValidation() {
            if (RegistrationPrefs.isQuestionRecovery(prefs)) {
                cancelTask(hintTask);
                hintTask = new HintTask(this, countryTask, getAmConfig());
                hintTask.execute();
            } else {
                cancelTask(phoneCountryTask);
                phoneCountryTask = new PhoneCountryTask(this, countryTask, getAmConfig());
                phoneCountryTask.execute();
            }
        }

        /**
         * Casts the target fragment to AccountFragment; a null target returns null, and a target
         * of another type would throw ClassCastException.
         */
        @Override
        public final Object getListener() {
            return (AccountFragment) getTargetFragment();
        }
    }

    /**
     * Views whose clicks go to onClick: suggest-login, next, both recovery-type labels and the
     * question selector.
     */
    private Collection<View> actionViews;
    private Button nextButton;
    private AccountTaskHolder taskHolder;
    private SharedPreferences prefs;
    private ImageButton suggestLoginButton;
    private ViewGroup phoneBlock;
    private ViewGroup questionBlock;
    private PasswordStrengthBar passwordStrengthBar;
    private TextView questionIdText;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText loginField;
    private EditText passwordField;
    private EditText passwordRetypeField;
    private EditText phoneField;
    private EditText questionAnswerField;
    private EditText questionCustomField;
    private TextView recoveryTypeInPhone;
    private TextView recoveryTypeInQuestion;
    private TextView eulaText;
    /**
     * Server id of the chosen secret question; 99 switches to the custom-question layout, and 0 is
     * treated as the default entry, which leaves questionIdText selected.
     */
    private int questionCode;
    /**
     * Position of the chosen question in the list cached under registratinon.form.hint.questions;
     * also written to prefs by RegistrationPrefs.setQuestion.
     */
    private int questionIndex;
    /**
     * Set when the retype field is first committed; until then validatePasswordRetype does
     * nothing, so typing the first password does not flag a mismatch early.
     */
    private boolean passwordRetypeTouched;
    /**
     * Same views as textFields; this group gets the touch listener, textFields the focus listener.
     */
    private Collection<View> focusFields;
    private Collection<TextView> textFields;

    static {
        AuthUtils.getClassName(AccountFragment.class);
    }

    @Override
    protected final Validator createValidator() {
        return new ProfileValidation(this);
    }

    /**
     * Maps server field names to the local keys the validator uses, for example server hint_answer
     * to local questionAnswer; every value is also a key of getErrorViewIds. passwordRetype has no
     * server name because it is checked only on the device.
     */
    @Override
    protected final Map<String, String> getFieldIds() {
        Map<String, String> map = new HashMap<>();
        map.put("firstname", "firstName");
        map.put("lastname", "lastName");
        map.put("login", "login");
        map.put("password", "password");
        map.put("hint_answer", "questionAnswer");
        map.put("hint_question_id", "questionId");
        map.put("hint_question", "questionCustom");
        map.put("phone_number", "phone");
        return map;
    }

    /**
     * Local field key to input view. The keys must match those used with validator below.
     */
    @Override
    protected final Map<String, Integer> getErrorViewIds() {
        Map<String, Integer> map = new HashMap<>();
        map.put("firstName", R.id.am_account_first_name);
        map.put("lastName", R.id.am_account_last_name);
        map.put("login", R.id.am_account_login);
        map.put("password", R.id.am_account_password);
        map.put("passwordRetype", R.id.am_account_password_retype);
        map.put("questionId", R.id.am_account_recovery_question_id);
        map.put("questionAnswer", R.id.am_account_recovery_question_answer);
        map.put("questionCustom", R.id.am_account_recovery_question_custom);
        map.put("phone", R.id.am_account_recovery_phone);
        return map;
    }

    /**
     * Views that show a field's hint or error text; first and last name have no entry here.
     */
    @Override
    protected final Map<String, Integer> getHintViewIds() {
        Map<String, Integer> map = new HashMap<>();
        map.put("login", R.id.am_account_login_error);
        map.put("password", R.id.am_account_password_error);
        map.put("passwordRetype", R.id.am_account_password_retype_error);
        map.put("questionId", R.id.am_account_recovery_question_id_error);
        map.put("questionAnswer", R.id.am_account_recovery_question_answer_error);
        map.put("questionCustom", R.id.am_account_recovery_question_custom_error);
        map.put("phone", R.id.am_account_recovery_phone_error);
        return map;
    }

    /**
     * Recomputes the next button after the base class handles the change, so its enabled state
     * tracks validator.isSatisfied(prefs).
     */
    @Override
    public final void onChanged(ValidationResults validation) {
        super.onChanged(validation);
        nextButton.setEnabled(validator.isSatisfied(prefs));
    }

    /**
     * Only finds the views and builds the three view groups; listeners are attached in
     * bindFieldListeners, and prefs is loaded in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = createFormView(inflater, container, R.layout.am_reg_account);
        firstNameField = (EditText) contentView.findViewById(R.id.am_account_first_name);
        lastNameField = (EditText) contentView.findViewById(R.id.am_account_last_name);
        loginField = (EditText) contentView.findViewById(R.id.am_account_login);
        suggestLoginButton = (ImageButton) contentView.findViewById(R.id.am_account_suggest_login);
        passwordField = (EditText) contentView.findViewById(R.id.am_account_password);
        passwordStrengthBar = (PasswordStrengthBar) contentView.findViewById(R.id.am_account_password_strength);
        passwordRetypeField = (EditText) contentView.findViewById(R.id.am_account_password_retype);
        recoveryTypeInQuestion = (TextView) contentView.findViewById(R.id.am_account_recovery_type_in_question);
        recoveryTypeInPhone = (TextView) contentView.findViewById(R.id.am_account_recovery_type_in_phone);
        questionBlock = (ViewGroup) contentView.findViewById(R.id.am_account_recovery_question_block);
        phoneBlock = (ViewGroup) contentView.findViewById(R.id.am_account_recovery_phone_block);
        questionIdText = (TextView) contentView.findViewById(R.id.am_account_recovery_question_id);
        questionCustomField = (EditText) contentView.findViewById(R.id.am_account_recovery_question_custom);
        questionAnswerField = (EditText) contentView.findViewById(R.id.am_account_recovery_question_answer);
        phoneField = (EditText) contentView.findViewById(R.id.am_account_recovery_phone);
        eulaText = (TextView) contentView.findViewById(R.id.am_eula_text);
        nextButton = (Button) contentView.findViewById(R.id.am_actionbar_button_next);
        // textFields and focusFields list the same eleven views in the same order; the
        // recovery-type labels and the question selector are plain TextViews, included so they get
        // the same focus and touch handling as the inputs.
        textFields = Arrays.asList(new TextView[] { firstNameField, lastNameField, loginField, passwordField,
                passwordRetypeField, recoveryTypeInQuestion, questionIdText, questionCustomField, questionAnswerField,
                recoveryTypeInPhone, phoneField });
        focusFields = Arrays.asList(new View[] { firstNameField, lastNameField, loginField, passwordField,
                passwordRetypeField, recoveryTypeInQuestion, questionIdText, questionCustomField, questionAnswerField,
                recoveryTypeInPhone, phoneField });
        actionViews = Arrays.asList(new View[] { suggestLoginButton, nextButton, recoveryTypeInQuestion,
                recoveryTypeInPhone, questionIdText });
        // Wires the enter key in the form to the next button.
        ViewUtil.attachEnterKey(new ViewUtil(nextButton), contentView);
        return contentView;
    }

    @Override
    protected final int getHeaderResId() {
        return R.string.reg_account_header;
    }

    /**
     * Passing null, as showSessionExpired does, removes the listener from every view in the group.
     */
    private void setFocusListener(View.OnFocusChangeListener listener) {
        for (View view : textFields) {
            view.setOnFocusChangeListener(listener);
        }
    }

    private void setTouchListener(View.OnTouchListener listener) {
        for (View view : focusFields) {
            view.setOnTouchListener(listener);
        }
    }

    private void setClickListener(View.OnClickListener listener) {
        for (View view : actionViews) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Needs the views found in onCreateView. Each text field gets one FieldTextWatcher for each
     * getErrorViewIds entry whose view id equals its own, keyed by that entry: the login field, id
     * am_account_login, gets a watcher keyed login. The two recovery-type labels have no entry, so
     * they get none.
     */
    @Override
    protected final void bindFieldListeners() {
        super.bindFieldListeners();
        setFocusListener(this);
        setTouchListener(this);
        setClickListener(this);
        for (TextView view : textFields) {
            for (Map.Entry<String, Integer> field : getErrorViewIds().entrySet()) {
                // The Integer from the map is unboxed against the int id, so the comparison is by
                // value, not by reference.
                if (field.getValue() == view.getId()) {
                    view.addTextChangedListener(new BaseRegFragment.FieldTextWatcher(field.getKey()));
                }
            }
        }
        firstNameField.addTextChangedListener(new FirstNameWatcher());
        lastNameField.addTextChangedListener(new LastNameWatcher());
        // Both password fields share the retype check, so a later edit of the first password also
        // updates the match result.
        passwordField.addTextChangedListener(new PasswordRetypeWatcher());
        passwordRetypeField.addTextChangedListener(new PasswordRetypeWatcher());
        questionCustomField.addTextChangedListener(new ClearAnswerWatcher());
        recoveryTypeInQuestion.setSelected(true);
        recoveryTypeInPhone.setSelected(true);
    }

    /**
     * Loads prefs, finds the task holder, restores the saved question and phone, starts the
     * country task when needed and starts watching the keyboard. The order matters: prefs and
     * taskHolder must be set before the calls that use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ResourceResolver resolver = new ResourceResolver(getActivity(), getConfig());
        if (resolver.isCompactMode()) {
            // In compact mode the phone block's recovery-type label collapses to zero height.
            recoveryTypeInPhone.setHeight(0);
        }
        prefs = AuthHelper.getRegistrationPreferences();
        // Marks the registration as the simple type in prefs each time the screen is created.
        RegistrationPrefs.setRegistrationType(prefs, "simple");
        // taskHolder must be assigned before onFormCompleted, which does nothing while taskHolder
        // is null.
        taskHolder = findOrAddFragment(AccountTaskHolder.class, "Reg.UserAccount");
        // When formReady is already set, the holder's tasks are cancelled and countryTask is
        // nulled here, so the null check further down starts a new country task.
        if (formReady) {
            onFormCompleted();
        }
        taskHolder.refreshPrefs();
        String langCode = getResources().getString(R.string.reg_http_lang);
        RegistrationPrefs.saveDisplayLanguage(prefs, langCode);
        // The cached list is read only when its key exists, because loadRecoveryQuestion indexes
        // into it with the stored position (0 when none is stored).
        if (prefs.contains("registratinon.form.hint.questions")) {
            loadRecoveryQuestion();
        }
        String phone = RegistrationPrefs.getPhoneNumber(getActivity());
        phoneField.setText(phone);
        setupLinkText(eulaText);
        // Creates the country task only when the slot is empty, so a holder kept from an earlier
        // instance keeps its task; later tasks the holder builds receive this one.
        if (taskHolder.countryTask == null) {
            taskHolder.countryTask = new CountryTask(taskHolder, taskHolder.getAmConfig());
            taskHolder.countryTask.execute();
        }
        FragmentActivity activity = getActivity();
        // Watches layout of the registration root view, and the KeyboardVisibilityListener is
        // given this fragment as its OnKeyboardClosedListener.
        View decorView = activity.getWindow().getDecorView().findViewById(R.id.am_reg_root_view);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new BaseRegFragment.KeyboardVisibilityListener(this, decorView));
        AuthHelper.setSoftInputModeFromBundle(activity, savedInstanceState);
    }

    /**
     * Dispatches by view. After any branch, including a click that matches none, the view holding
     * focus is raised again with bringFieldToFront.
     */
    @Override
    public void onClick(View clickedView) {
        int id = clickedView.getId();
        // When areLoginFieldsFilled returns true, name and login are saved and a ProfileTask
        // starts; otherwise the suggestions already in prefs are shown, and nothing opens when
        // that list is empty.
        if (id == R.id.am_account_suggest_login) {
            if (areLoginFieldsFilled()) {
                saveLoginFields();
                taskHolder.startLoginValidation();
            } else {
                showLoginSuggestions();
            }
        } else if (id == R.id.am_actionbar_button_next) {
            // The next step depends on the recovery type in prefs: question recovery opens
            // CaptchaFragment, phone recovery opens PhoneConfirmFragment. While the validator is
            // unsatisfied the click does nothing.
            if (validator.isSatisfied(prefs)) {
                if (RegistrationPrefs.isQuestionRecovery(prefs)) {
                    openFragment(new CaptchaFragment());
                } else {
                    openFragment(new PhoneConfirmFragment());
                }
            }
        } else if (clickedView == recoveryTypeInPhone || clickedView == recoveryTypeInQuestion) {
            Resources resources = getResources();
            String[] recoveryTypesStr = resources.getStringArray(R.array.reg_recovery_type);
            ArrayList<String> recoveryTypes = new ArrayList<>(Arrays.asList(recoveryTypesStr));
            Bundle arguments = ListDialogFragment.createArguments("recovery_type",
                    R.string.reg_account_recovery_type_header, recoveryTypes);
            ListDialogFragment dialog = new ListDialogFragment();
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            showDialog(dialog);
        } else if (clickedView == questionIdText) {
            // Uses the cached question list when present; otherwise it only starts the fetch, and
            // this click shows no list.
            if (prefs.contains("registratinon.form.hint.questions")) {
                showQuestionList();
            } else {
                taskHolder.startQuestionsFetch();
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null) {
                bringFieldToFront(focusedView);
            }
        }
    }

    /**
     * Returns false so the touch is not consumed and the view keeps its normal focus and cursor
     * handling; the only effect here is raising the view.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        bringFieldToFront(view);
        return false;
    }

    /**
     * Closing the keyboard commits the field the same way losing focus does.
     */
    @Override
    public final void onKeyboardClosed(View view) {
        onNetworkErrorView(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            onNetworkErrorView(view);
        } else {
            bringFieldToFront(view);
        }
    }

    /**
     * Raises the field and, for login and password, the view tied to it: the suggest-login button
     * or the strength bar, so the field does not cover it. The parent layout is requested again so
     * the new drawing order takes effect.
     */
    private void bringFieldToFront(View view) {
        int id = view.getId();
        view.bringToFront();
        if (id == R.id.am_account_login) {
            suggestLoginButton.bringToFront();
        } else if (id == R.id.am_account_password) {
            passwordStrengthBar.bringToFront();
        }
        ViewParent parent = view.getParent();
        parent.requestLayout();
    }

    /**
     * Commits one field after focus loss or keyboard close. Name and retype text is saved to prefs
     * on every commit; password, answer and phone start a server check only when
     * AuthHelper.hasSingleTextChanged or hasTextChanged returns true for them. saveTextTag then
     * runs for every view, whichever branch ran.
     */
    @Override
    protected final void onNetworkErrorView(View view) {
        int id = view.getId();
        if (id == R.id.am_account_first_name) {
            validateFirstName();
            String name = firstNameField.getText().toString();
            RegistrationPrefs.setFirstName(prefs, name);
        } else if (id == R.id.am_account_last_name) {
            validateLastName();
            String lastName = lastNameField.getText().toString();
            RegistrationPrefs.setLastName(prefs, lastName);
        } else if (id == R.id.am_account_login) {
            // Login is saved and checked only when areLoginFieldsFilled returns true.
            validateLogin();
        } else if (id == R.id.am_account_password) {
            if (AuthHelper.hasSingleTextChanged(passwordField)) {
                RegistrationPrefs.setPassword(prefs, passwordField.getText().toString());
                taskHolder.startPasswordValidation();
            }
        } else if (id == R.id.am_account_password_retype) {
            String retypePass = passwordRetypeField.getText().toString();
            RegistrationPrefs.setRetypePassword(prefs, retypePass);
            passwordRetypeTouched = true;
            validatePasswordRetype();
        } else if (id == R.id.am_account_recovery_question_id) {
            // Leaving the question selector starts the question-list fetch each time.
            taskHolder.startQuestionsFetch();
        } else if (id == R.id.am_account_recovery_question_answer) {
            // For the custom question (code 99) the check reruns when hasTextChanged is true for
            // the answer and custom question fields. For a listed question it also reruns when
            // questionCode differs from the code saved under registration.form.question.code (0
            // when absent), so picking another question with the same answer still triggers a new
            // check.
            if (questionCode == 99) {
                if (AuthHelper.hasTextChanged(questionAnswerField, questionCustomField)) {
                    saveRecoveryAnswer();
                    taskHolder.startRecoveryValidation();
                }
            } else {
                Integer savedQuestionCode = prefs.getInt("registration.form.question.code", 0);
                if (questionCode != savedQuestionCode || AuthHelper.hasSingleTextChanged(questionAnswerField)) {
                    saveRecoveryAnswer();
                    taskHolder.startRecoveryValidation();
                }
            }
        } else if (id == R.id.am_account_recovery_phone && AuthHelper.hasSingleTextChanged(phoneField)) {
            saveRecoveryAnswer();
            taskHolder.startRecoveryValidation();
        }
        AuthHelper.saveTextTag(view);
    }

    private void validateLogin() {
        if (areLoginFieldsFilled()) {
            saveLoginFields();
            taskHolder.startSuggestionCheck();
        }
    }

    /**
     * Clears the target that the holder's getListener reads.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        clearTargetFragment(taskHolder);
    }

    /**
     * Shows the block for the recovery type stored in prefs, so a recreated view matches the saved
     * choice; prefs was already set in onActivityCreated, which runs before this callback.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (RegistrationPrefs.isQuestionRecovery(prefs)) {
            showQuestionRecovery();
        } else {
            showPhoneRecovery();
        }
    }

    /**
     * Returns what AuthHelper.hasTextChanged gives for the first name, last name and login fields
     * together.
     */
    private boolean areLoginFieldsFilled() {
        return AuthHelper.hasTextChanged(firstNameField, lastNameField, loginField);
    }

    private void saveLoginFields() {
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String login = loginField.getText().toString();
        RegistrationPrefs.saveNameAndLogin(prefs, firstName, lastName, login);
    }

    /**
     * Dialogs are shown only while the fragment is resumed; a request at any other time is
     * dropped, not queued.
     */
    private void showDialog(ListDialogFragment dialog) {
        if (isResumed()) {
            AuthHelper.showDialogOnce(getFragmentManager(), dialog, dialog.tag);
        }
    }

    /**
     * Routes by the callback tag passed to ListDialogFragment.createArguments: logins,
     * recovery_type or recovery_questions. Any other tag is ignored.
     */
    @Override
    public final void onItemSelected(String callback, AdapterView<?> parent, int position) {
        if (callback.equals("logins")) {
            String login = parent.getItemAtPosition(position).toString();
            loginField.setText(login);
            validateLogin();
        } else if (callback.equals("recovery_type")) {
            // Positions follow R.array.reg_recovery_type: 1 is question recovery, 0 is phone
            // recovery, which also focuses the phone field.
            if (position == 1) {
                showQuestionRecovery();
            } else if (position == 0) {
                showPhoneRecovery();
                phoneField.requestFocus();
            }
        } else if (callback.equals("recovery_questions")) {
            // Re-reads the same cached list that showQuestionList displayed, in the same order, so
            // the dialog position indexes it directly.
            List<SecretQuestion> questions = RegistrationPrefs.getIdValueList(prefs, "registratinon.form.hint.questions");
            SecretQuestion question = questions.get(position);
            questionIdText.setText(question.value);
            questionIndex = position;
            RegistrationPrefs.setQuestion(prefs, questionIndex);
            questionCode = question.questionId;
            // Saved after questionCode is updated, so prefs get the new question code together
            // with the custom text and answer as they stood before the clearing below.
            saveRecoveryAnswer();
            // Code 0 leaves questionIdText selected and its questionId state untouched; any other
            // code resets questionId to 0. The answer and custom text are then cleared and their
            // states reset, and code 99 opens the custom-question field.
            boolean isDefaultQuestion = questionCode == 0;
            if (!isDefaultQuestion) {
                validator.setState("questionId", 0);
            }
            questionIdText.setSelected(isDefaultQuestion);
            validator.setState("questionCustom", 0);
            validator.setState("questionAnswer", 0);
            questionAnswerField.setText("");
            questionCustomField.setText("");
            if (questionCode == 99) {
                showCustomQuestion();
            } else {
                hideCustomQuestion();
            }
        }
    }

    /**
     * Reads the suggestions saved under registration.form.login.suggestions; the dialog is tagged
     * logins, so a pick returns through onItemSelected.
     */
    private void showLoginSuggestions() {
        ArrayList<String> suggestions = RegistrationPrefs.getStringList(prefs, "registration.form.login.suggestions");
        if (!suggestions.isEmpty()) {
            Bundle arguments = ListDialogFragment.createArguments("logins", R.string.reg_account_suggested_logins_header,
                    suggestions);
            ConfigListDialogFragment dialog = new ConfigListDialogFragment();
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            showDialog(dialog);
        }
    }

    private void validateFirstName() {
        validateTextField(firstNameField, "firstName");
    }

    private void validateLastName() {
        validateTextField(lastNameField, "lastName");
    }

    /**
     * When AuthUtils.isBlank accepts the text, the field gets state 2 with code empty and no
     * message; anything else gets state 1. Used for both name fields.
     */
    private void validateTextField(EditText editText, String fieldName) {
        String nameValue = editText.getText().toString();
        if (AuthUtils.isBlank(nameValue)) {
            validator.setResult(fieldName, 2, "empty", null);
        } else {
            validator.setState(fieldName, 1);
        }
    }

    /**
     * Runs only after the retype field has been committed once. Traced cases: password abc and
     * retype abc give state 1; abc and abd give the mismatch message; an empty retype gives code
     * empty even when the password is empty too, since equal strings are not enough without retype
     * text.
     */
    private void validatePasswordRetype() {
        if (passwordRetypeTouched) {
            String password = passwordField.getText().toString();
            String retypePassword = passwordRetypeField.getText().toString();
            boolean passwordsEqual = password.equals(retypePassword);
            boolean isRetypeEmpty = retypePassword.equals("");
            if (passwordsEqual && !isRetypeEmpty) {
                validator.setState("passwordRetype", 1);
            } else if (!isRetypeEmpty) {
                validator.setResult("passwordRetype", 2, "invalid_password_retype",
                        getString(R.string.reg_error_password_retype_didnt_match));
            } else {
                validator.setResult("passwordRetype", 2, "empty", null);
            }
        }
    }

    /**
     * Switching to phone resets all three question states to 0, shows recoveryTypes[0] on both
     * labels, stores phone as the type in prefs and swaps the blocks: visibility 8 is View.GONE, 0
     * is View.VISIBLE.
     */
    private void showPhoneRecovery() {
        validator.setState("questionId", 0);
        validator.setState("questionAnswer", 0);
        validator.setState("questionCustom", 0);
        Resources resources = getActivity().getResources();
        String[] recoveryTypes = resources.getStringArray(R.array.reg_recovery_type);
        String viewText = recoveryTypes[0];
        recoveryTypeInQuestion.setText(viewText);
        recoveryTypeInPhone.setText(viewText);
        RegistrationPrefs.setRecoveryType(prefs, "phone");
        questionBlock.setVisibility(8);
        phoneBlock.setVisibility(0);
    }

    /**
     * Mirrors showPhoneRecovery: resets only the phone state, shows recoveryTypes[1], stores
     * question as the type, then shows or hides the custom-question field according to prefs.
     */
    private void showQuestionRecovery() {
        validator.setState("phone", 0);
        Resources resources = getActivity().getResources();
        String[] recoveryTypes = resources.getStringArray(R.array.reg_recovery_type);
        String viewText = recoveryTypes[1];
        recoveryTypeInQuestion.setText(viewText);
        recoveryTypeInPhone.setText(viewText);
        RegistrationPrefs.setRecoveryType(prefs, "question");
        questionBlock.setVisibility(0);
        phoneBlock.setVisibility(8);
        questionAnswerField.requestFocus();
        if (RegistrationPrefs.isCustomQuestion(prefs)) {
            showCustomQuestion();
        } else {
            hideCustomQuestion();
        }
    }

    /**
     * Height -2 is WRAP_CONTENT, and rule 3 is RelativeLayout.BELOW: the answer moves under the
     * custom question's error view, then the custom field takes focus.
     */
    private void showCustomQuestion() {
        ViewGroup.LayoutParams customFieldLayout = questionCustomField.getLayoutParams();
        customFieldLayout.height = -2;
        questionCustomField.setLayoutParams(customFieldLayout);
        RelativeLayout.LayoutParams answerFieldLayout = (RelativeLayout.LayoutParams) questionAnswerField
                .getLayoutParams();
        answerFieldLayout.addRule(3, R.id.am_account_recovery_question_custom_error);
        questionAnswerField.setLayoutParams(answerFieldLayout);
        questionCustomField.requestFocus();
    }

    /**
     * Collapses the custom field to zero height instead of changing its visibility, resets its
     * state, and puts the answer back below the question selector's error view.
     */
    private void hideCustomQuestion() {
        validator.setState("questionCustom", 0);
        ViewGroup.LayoutParams customFieldLayout = questionCustomField.getLayoutParams();
        customFieldLayout.height = 0;
        questionCustomField.setLayoutParams(customFieldLayout);
        RelativeLayout.LayoutParams answerFieldLayout = (RelativeLayout.LayoutParams) questionAnswerField
                .getLayoutParams();
        answerFieldLayout.addRule(3, R.id.am_account_recovery_question_id_error);
        questionAnswerField.setLayoutParams(answerFieldLayout);
        questionBlock.requestLayout();
    }

    /**
     * Restores the earlier chosen question from prefs; the stored position (default 0) must be
     * within the cached list, or get throws IndexOutOfBoundsException.
     */
    private void loadRecoveryQuestion() {
        List<SecretQuestion> questions = RegistrationPrefs.getIdValueList(prefs, "registratinon.form.hint.questions");
        questionIndex = prefs.getInt("registration.form.question", 0);
        SecretQuestion question = questions.get(questionIndex);
        questionIdText.setText(question.value);
        questionCode = question.questionId;
    }

    /**
     * Builds the dialog items from each cached question's display text, in list order;
     * onItemSelected maps the chosen position back to the same list.
     */
    private void showQuestionList() {
        List<SecretQuestion> questionList = RegistrationPrefs.getIdValueList(prefs, "registratinon.form.hint.questions");
        ArrayList<String> questionValues = new ArrayList<>();
        for (SecretQuestion question : questionList) {
            questionValues.add(question.value);
        }
        Bundle arguments = ListDialogFragment.createArguments("recovery_questions",
                R.string.reg_account_recovery_type_question_header, questionValues);
        ListDialogFragment dialog = new ListDialogFragment();
        dialog.setArguments(arguments);
        dialog.setTargetFragment(this, 0);
        showDialog(dialog);
    }

    /**
     * Writes the recovery value that matches the type in prefs: for question recovery the code,
     * custom question and answer together; for phone recovery only the phone text.
     */
    private void saveRecoveryAnswer() {
        if (RegistrationPrefs.isQuestionRecovery(prefs)) {
            String customQuestion = questionCustomField.getText().toString();
            String questionAnswer = questionAnswerField.getText().toString();
            RegistrationPrefs.saveSecretQuestion(prefs, questionCode, customQuestion, questionAnswer);
        } else {
            String phone = phoneField.getText().toString();
            RegistrationPrefs.setPhone(prefs, phone);
        }
    }

    /**
     * A null response is handled as success and restores the saved question; any non-null response
     * is shown as an error on the question selector.
     */
    @Override
    public final void onResult(ApiResponse response) {
        if (response == null) {
            loadRecoveryQuestion();
        } else {
            showRegistrationError(response, "questionId");
        }
    }

    /**
     * On OK both name fields get state 1 and the returned suggestions are saved and shown; on any
     * other status the saved suggestions are cleared and the error goes to the login field.
     */
    @Override
    public final void onResult(ProfileResult response) {
        if (response.getStatus() == ResponseStatus.OK) {
            validator.setState("firstName", 1);
            validator.setState("lastName", 1);
            List<String> suggestions = response.suggestions;
            RegistrationPrefs.saveLoginSuggestions(prefs, suggestions);
            showLoginSuggestions();
        } else {
            new StringBuilder("Login suggestions failed. Data: ").append(response);
            RegistrationPrefs.clearLoginSuggestions(prefs);
            showRegistrationError(response, "login");
        }
    }

    /**
     * The password check restarts first whenever the password field is non-empty, whatever the
     * login outcome. On OK only the first validation error is shown on login, and the suggestions
     * from the second response are saved and shown only when hasNotAvailableError holds. With no
     * errors login gets state 1; a non-OK status goes to showRegistrationError.
     */
    @Override
    public final void onResult(NotAvailableResponse response, ProfileResult suggestionsResponse) {
        String password = passwordField.getText().toString();
        if (!TextUtils.isEmpty(password)) {
            RegistrationPrefs.setPassword(prefs, password);
            taskHolder.startPasswordValidation();
        }
        if (response.getStatus() == ResponseStatus.OK) {
            boolean hasErrors = !response.validationErrors.isEmpty();
            if (hasErrors) {
                ValidationError error = response.validationErrors.get(0);
                errorFormatter.localize(error);
                validator.setResult("login", 2, error.code, error.getDisplayMessage());
                if (response.hasNotAvailableError()) {
                    List<String> suggestions = suggestionsResponse.suggestions;
                    RegistrationPrefs.saveLoginSuggestions(prefs, suggestions);
                    showLoginSuggestions();
                }
                new StringBuilder("Login validation fail. ValidationData: ").append(response).append(" suggestions data: ")
                        .append(suggestionsResponse);
            } else {
                validator.setState("login", 1);
            }
        } else {
            showRegistrationError(response, "login");
        }
    }

    /**
     * With errors, the first one is shown and the strength bar empties. Otherwise strength is 2
     * under 6 characters, 3 with warnings and 4 without, and progress is the length capped at 20:
     * a 9-character password without warnings gives strength 4 and progress 9, a 25-character one
     * progress 20.
     */
    @Override
    public final void onResult(ValidationResponse response) {
        if (response.getStatus() == ResponseStatus.OK) {
            List<ValidationError> errors = response.validationErrors;
            if (!errors.isEmpty()) {
                ValidationError error = errors.get(0);
                errorFormatter.localize(error);
                validator.setResult("password", 2, error.code, error.getDisplayMessage());
                passwordStrengthBar.setProgress(0);
                new StringBuilder("Password validation fail. Data: ").append(response);
            } else {
                boolean hasWarnings = !response.validationWarnings.isEmpty();
                int passwordLength = passwordField.getText().toString().length();
                if (passwordLength < 6) {
                    passwordStrengthBar.setPasswordStrength(2);
                } else if (hasWarnings) {
                    passwordStrengthBar.setPasswordStrength(3);
                } else {
                    passwordStrengthBar.setPasswordStrength(4);
                }
                int maxProgress = passwordLength < 20 ? passwordLength : 20;
                passwordStrengthBar.setProgress(maxProgress);
                validator.setState("password", 1);
            }
        } else {
            showRegistrationError(response, "password");
        }
    }

    /**
     * Like onResult(ApiResponse), but a null response also opens the question list right after
     * restoring the saved question.
     */
    @Override
    public final void onResult3(ApiResponse response) {
        if (response == null) {
            loadRecoveryQuestion();
            showQuestionList();
        } else {
            new StringBuilder("Questions not fetched. Data: ").append(response);
            showRegistrationError(response, "questionId");
        }
    }

    /**
     * With no errors, questionId and questionAnswer get state 1, and questionCustom too when prefs
     * hold a custom question.
     */
    @Override
    public final void onResult(HintResponse response) {
        if (response.getStatus() == ResponseStatus.OK) {
            // Every error is applied to the field named by the server, mapped through
            // textFieldIds.
            boolean hasErrors = response.validationErrors != null && !response.validationErrors.isEmpty();
            if (hasErrors) {
                new StringBuilder("Question validation fail. Data: ").append(response);
                for (ValidationError error : response.validationErrors) {
                    errorFormatter.localize(error);
                    String field = textFieldIds.get(error.field);
                    validator.setResult(field, 2, error.code, error.getDisplayMessage());
                }
            } else {
                validator.setState("questionId", 1);
                validator.setState("questionAnswer", 1);
                if (RegistrationPrefs.isCustomQuestion(prefs)) {
                    validator.setState("questionCustom", 1);
                }
            }
        } else {
            showRegistrationError(response, "questionAnswer");
        }
    }

    /**
     * On success the phone number from the response replaces the typed text in both the field and
     * prefs before the state is set to 1; otherwise only the first error is shown.
     */
    @Override
    public final void onResult(PhoneResponse response) {
        if (response.getStatus() == ResponseStatus.OK) {
            if (response.hasErrors()) {
                ValidationError error = response.validationErrors.get(0);
                errorFormatter.localize(error);
                new StringBuilder("Phone validation fail. Data: ").append(response);
                validator.setResult("phone", 2, error.code, error.getDisplayMessage());
            } else {
                String phone = response.phoneNumber;
                phoneField.setText(phone);
                RegistrationPrefs.setPhone(prefs, phone);
                validator.setState("phone", 1);
            }
        } else {
            showRegistrationError(response, "phone");
        }
    }

    /**
     * Clears countryTask before onDataReset cancels the slots; does nothing while taskHolder is
     * still null.
     */
    @Override
    public final void onFormCompleted() {
        if (taskHolder != null) {
            taskHolder.countryTask = null;
            taskHolder.onDataReset();
        }
    }

    /**
     * Removes focus, touch and click listeners first, so no field commit or click starts a task
     * while the tasks are cancelled and the base class handles expiry.
     */
    @Override
    public final void showSessionExpired() {
        setFocusListener(null);
        setTouchListener(null);
        setClickListener(null);
        onFormCompleted();
        super.showSessionExpired();
    }
}
