/*
 * Registration form for linking an account. It shows a stored login and collects a password, its
 * retype and a recovery phone. When a field loses focus or the keyboard closes, its text is
 * written to the registration preferences and, for password and phone, a server check starts.
 * Those check tasks live in RetainedTaskFragment, which is found again by tag each time the
 * activity is created. Their results come back through the onResult overloads, which set validator
 * states; onChanged then enables Next only while the validator is satisfied. Next opens
 * PhoneConfirmFragment, and reset clears the back stack and the stored retail data.
 */
package com.yandex.auth.reg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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
import com.yandex.auth.reg.data.ValidationResponse;
import com.yandex.auth.reg.tasks.CountryTask;
import com.yandex.auth.reg.tasks.PasswordTask;
import com.yandex.auth.reg.tasks.PhoneCountryTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.validation.CredentialsValidation;
import com.yandex.auth.reg.validation.Validator;
import com.yandex.auth.reg.validation.ValidationResults;
import com.yandex.auth.sync.BackupScheduler;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.ValidatingTextWatcher;
import com.yandex.auth.util.ViewUtil;
import com.yandex.auth.widget.PasswordStrengthBar;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single instance is the focus, touch and click listener for every field and button, and also
 * the callback target for the country, password and phone tasks.
 */
public class AccountLinkFragment extends BaseRegFragment implements
    OnClickListener, OnFocusChangeListener, OnTouchListener, BaseRegFragment.OnKeyboardClosedListener,
    CountryTask.CountryListener, PasswordTask.PasswordListener, PhoneCountryTask.PhoneCountryListener {

  static {
    AuthUtils.getClassName(AccountLinkFragment.class);
  }

  private TextView loginView;
  private EditText passwordView;
  private PasswordStrengthBar passwordStrengthBar;
  private EditText passwordRetypeView;
  private EditText phoneView;
  private TextView eulaTextView;

  private Button nextButton;
  private Button resetButton;

  /**
   * Stays false until the retype field first loses focus, so typing a password alone never flags
   * an untouched retype field as mismatched.
   */
  private boolean passwordRetypeEdited;
  /**
   * Filled in onCreateView and used to attach or detach the listeners in bulk, so these
   * collections must exist before bindFieldListeners or showSessionExpired runs.
   */
  private Collection<TextView> textFields;
  private Collection<View> touchableViews;
  private Collection<View> clickableButtons;
  private SharedPreferences prefs;
  private RetainedTaskFragment retainedTasks;

  public AccountLinkFragment() {}

  @Override
  protected final Validator createValidator() {
    return new CredentialsValidation(this);
  }

  @Override
  protected final Map<String, String> getFieldIds() {
    Map<String, String> errorIds = new HashMap<String, String>();

    errorIds.put("login", "login");
    errorIds.put("password", "password");

    return errorIds;
  }

  @Override
  protected final Map<String, Integer> getErrorViewIds() {
    Map<String, Integer> errorIds = new HashMap<String, Integer>();

    errorIds.put("login", R.id.am_retail_login);
    errorIds.put("password", R.id.am_retail_password);
    errorIds.put("passwordRetype", R.id.am_retail_password_retype);
    errorIds.put("phone", R.id.am_retail_recovery_phone);

    return errorIds;
  }

  @Override
  protected final Map<String, Integer> getHintViewIds() {
    Map<String, Integer> errorIds = new HashMap<String, Integer>();

    errorIds.put("login", R.id.am_retail_login_error);
    errorIds.put("password", R.id.am_retail_password_error);
    errorIds.put("passwordRetype", R.id.am_retail_password_retype_error);
    errorIds.put("phone", R.id.am_retail_recovery_phone_error);

    return errorIds;
  }

  @Override
  public final void onChanged(ValidationResults results) {
    super.onChanged(results);
    // Recomputed after every validation change, so the button tracks the combined state of all
    // fields against the saved preferences.
    nextButton.setEnabled(validator.isSatisfied(prefs));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = createFormView(inflater, container, R.layout.am_reg_retail);

    loginView = (TextView) view.findViewById(R.id.am_retail_login);
    passwordView = (EditText) view.findViewById(R.id.am_retail_password);
    passwordStrengthBar = (PasswordStrengthBar) view.findViewById(R.id.am_retail_password_strength);
    passwordRetypeView = (EditText) view.findViewById(R.id.am_retail_password_retype);
    phoneView = (EditText) view.findViewById(R.id.am_retail_recovery_phone);
    eulaTextView = (TextView) view.findViewById(R.id.am_eula_text);

    nextButton = (Button) view.findViewById(R.id.am_actionbar_button_next);
    resetButton = (Button) view.findViewById(R.id.am_actionbar_button_reset);

    textFields = Arrays.asList(loginView, passwordView,
        passwordRetypeView, phoneView);

    // Casting the first element makes Arrays.asList infer List<View> instead of List<TextView>,
    // which lets the same four fields sit in a View collection.
    touchableViews = Arrays.asList(View.class.cast(loginView), passwordView,
        passwordRetypeView, phoneView);
    clickableButtons = Arrays.asList(View.class.cast(nextButton), resetButton);

    ViewUtil.attachEnterKey(new ViewUtil(nextButton), view);

    return view;
  }

  @Override
  protected final int getHeaderResId() {
    return R.string.reg_account_header;
  }

  private void setFocusListeners(OnFocusChangeListener listener) {
    for (View view : textFields) {
      view.setOnFocusChangeListener(listener);
    }
  }

  private void setTouchListeners(OnTouchListener listener) {
    for (View view : touchableViews) {
      view.setOnTouchListener(listener);
    }
  }

  private void setClickListeners(View.OnClickListener listener) {
    for (View view : clickableButtons) {
      view.setOnClickListener(listener);
    }
  }

  @Override
  protected final void bindFieldListeners() {
    setFocusListeners(this);
    setTouchListeners(this);
    setClickListeners(this);

    // Both password fields get their own PasswordRetypeWatcher, so an edit in either one rechecks
    // whether they match.
    for (TextView view : textFields) {
      view.addTextChangedListener(new HideViewTask(view));
    }

    passwordView.addTextChangedListener(new PasswordRetypeWatcher());
    passwordRetypeView.addTextChangedListener(new PasswordRetypeWatcher());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // prefs must be set before onFormCompleted, restoreLoginField and the preference writes below;
    // retainedTasks is looked up before the formReady branch because onFormCompleted resets it.
    prefs = AuthHelper.getRegistrationPreferences();
    RegistrationPrefs.setRegistrationType(prefs, "retail");
    retainedTasks = findOrAddFragment(RetainedTaskFragment.class,
        "Reg.Retail");

    // After a completed form, onDataReset cancels the tasks and nulls loginTask, so the check
    // further down starts a fresh CountryTask.
    if (formReady) {
      onFormCompleted();
    }

    retainedTasks.refreshPrefs();
    restoreLoginField();

    String mailLang = getResources().getString(
        R.string.reg_http_lang);
    RegistrationPrefs.saveDisplayLanguage(prefs, mailLang);

    String phoneNumber = RegistrationPrefs.getPhoneNumber(getActivity());
    phoneView.setText(phoneNumber);

    setupLinkText(eulaTextView);

    // The CountryTask starts once per retained holder; the password and phone tasks started later
    // receive this same instance.
    if (retainedTasks.loginTask == null) {
      retainedTasks.loginTask =
          new CountryTask(retainedTasks, retainedTasks.getAmConfig());
      retainedTasks.loginTask.execute();
    }

    // Watches layout changes on the root view so KeyboardVisibilityListener can call
    // onKeyboardClosed on this fragment.
    View findViewById = getActivity().getWindow().getDecorView()
        .findViewById(R.id.am_reg_root_view);
    findViewById.getViewTreeObserver().addOnGlobalLayoutListener(
        new KeyboardVisibilityListener(this, findViewById));
  }

  @Override
  public void onClick(View view) {
    int vid = view.getId();

    if (vid == R.id.am_actionbar_button_next) {
      // The validator is checked again on click rather than trusting the button's enabled state.
      if (validator.isSatisfied(prefs)) {
        resetErrors();
        openFragment(new PhoneConfirmFragment());
      }
    } else if (vid == R.id.am_actionbar_button_reset) {
      // Focus listeners are removed first so that fields losing focus while the form is torn down
      // do not reach onNetworkErrorView and save data or start tasks.
      setFocusListeners(null);
      FragmentManager fmanager = getFragmentManager();
      // popBackStack only queues the pop, so the entry count stays the same during the loop and
      // each entry present at the start is popped once.
      for (int i = 0; i < fmanager.getBackStackEntryCount(); ++i) {
        fmanager.popBackStack();
      }

      getFragmentManager().beginTransaction().replace(R.id.reg_fragment_layout_main,
          new AccountFragment()).commit();
      RegistrationPrefs.clearRetailToken(prefs);
      RegistrationPrefs.clearRegistrationType(prefs);
      BackupScheduler.sendClearRetail(getActivity());
    }

    // This runs after either button, so the field that currently has focus is relaid out again.
    Activity activity = getActivity();
    if (activity != null) {
      View focusedView = activity.getCurrentFocus();
      if (focusedView != null) {
        bringFieldToFront(focusedView);
      }
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    bringFieldToFront(v);
    // Returning false leaves the touch unconsumed, so the field still takes focus and places the
    // cursor as usual.
    return false;
  }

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
   * Only the password field raises itself and its strength bar above sibling views; every field
   * triggers a parent relayout.
   */
  private void bringFieldToFront(View view) {
    int vid = view.getId();
    if (vid == R.id.am_retail_password) {
      view.bringToFront();
      passwordStrengthBar.bringToFront();
      view.getParent().requestLayout();
    }
    view.getParent().requestLayout();
  }

  /**
   * Runs on focus loss and on keyboard close. Password and phone are saved and sent to the server
   * only when hasSingleTextChanged reports a change. The retype value is always saved and checked
   * locally. saveTextTag runs for every view, including the login field, which has no branch here.
   */
  @Override
  protected final void onNetworkErrorView(View view) {
    int vid = view.getId();

    if (vid == R.id.am_retail_password) {
      if (AuthHelper.hasSingleTextChanged(passwordView)) {
        RegistrationPrefs.setPassword(prefs, passwordView.getText().toString());
        retainedTasks.startValidationTask();
      }
    } else if (vid == R.id.am_retail_password_retype) {
      String retypePassword = passwordRetypeView.getText().toString();
      RegistrationPrefs.setRetypePassword(prefs, retypePassword);
      passwordRetypeEdited = true;
      validatePasswordRetype();
    } else if (vid == R.id.am_retail_recovery_phone) {
      if (AuthHelper.hasSingleTextChanged(phoneView)) {
        String phone = phoneView.getText().toString();
        RegistrationPrefs.setPhone(prefs, phone);
        retainedTasks.startPhoneTask();
      }
    }

    AuthHelper.saveTextTag(view);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // retainedTasks outlives this fragment, and its getListener reads its target fragment, so that
    // link is cleared on detach.
    clearTargetFragment(retainedTasks);
  }

  /**
   * A saved login sets the login field and marks it state 1, the state every success branch in
   * this class uses; with no saved login, both stay unchanged.
   */
  private void restoreLoginField() {
    String login = prefs.getString("registration.form.login", null);
    if (login != null) {
      validator.setState("login", 1);
      loginView.setText(login);
    }
  }

  /**
   * Example: "abc" and "abc" give state 1; "abc" and "abd" give error 2 "invalid_password_retype"
   * with a message; an empty retype gives error 2 "empty" with no message, even when the password
   * is empty too.
   */
  private void validatePasswordRetype() {
    if (passwordRetypeEdited) {
      String password = passwordView.getText().toString();
      String retypePassword = passwordRetypeView.getText().toString();
      boolean passwordsMatch = password.equals(retypePassword);
      boolean empty = retypePassword.equals("");

      if (passwordsMatch && !empty) {
        validator.setState("passwordRetype", 1);
      } else {
        if (!empty) {
          validator.setResult("passwordRetype", 2,
              "invalid_password_retype", getString(R.string.reg_error_password_retype_didnt_match));
        } else {
          validator.setResult("passwordRetype", 2,
              "empty", null);
        }
      }
    }
  }

  @Override
  public final void onResult(ApiResponse result) {
    // A null response counts as success and only restores the login field; any other response is
    // shown as a registration error.
    if (result == null) {
      restoreLoginField();
    } else {
      onRegistrationError(result);
    }
  }

  @Override
  public final void onResult(ValidationResponse result) {
    if (result.getStatus() == ResponseStatus.OK) {
      restoreLoginField();
      // Only the first server error is shown, and it resets the strength bar to zero.
      if (!result.validationErrors.isEmpty()) {
        // Server reported an error
        List<ValidationError> errors = result.validationErrors;
        ValidationError err = errors.get(0);
        errorFormatter.localize(err);
        validator.setResult(
            "password", 2, err.code, err.getDisplayMessage());
        passwordStrengthBar.setProgress(0);
        new StringBuilder("Password validation fail. Data: ").append(result);
      } else {
        boolean hasWarnings = !result.validationWarnings.isEmpty();
        // Example: a 4-character password gives strength 2 and progress 4; 25 characters with no
        // warnings give strength 4 and progress 20.
        int length = passwordView.getText().toString().length();
        if (length < 6) {
          passwordStrengthBar.setPasswordStrength(2);
        } else if (hasWarnings) {
          passwordStrengthBar.setPasswordStrength(3);
        } else {
          passwordStrengthBar.setPasswordStrength(4);
        }
        length = length < 20 ? length : 20;

        passwordStrengthBar.setProgress(length);
        validator.setState("password", 1);
      }
    } else {
      showRegistrationError(result, "password");
    }
  }

  @Override
  public final void onResult(PhoneResponse result) {
    if (result.getStatus() == ResponseStatus.OK) {
      restoreLoginField();
      // Only the first error is localized and shown on the phone field.
      if (!result.validationErrors.isEmpty()) {
        // we have server error
        ValidationError error = result.validationErrors.get(0);
        errorFormatter.localize(error);
        new StringBuilder("Phone validation fail. Data: ").append(result);
        validator.setResult("phone", 2, error.code, error.getDisplayMessage());
      } else {
        // The number returned by the server replaces both the typed text and the saved phone.
        String phoneNumber = result.phoneNumber;
        phoneView.setText(phoneNumber);
        RegistrationPrefs.setPhone(prefs, phoneNumber);
        validator.setState("phone", 1);
      }
    } else {
      showRegistrationError(result, "phone");
    }
  }

  /**
   * retainedTasks is null until onActivityCreated, so a call from showSessionExpired before then
   * does nothing.
   */
  @Override
  public final void onFormCompleted() {
    if (retainedTasks != null) {
      retainedTasks.loginTask = null;
      retainedTasks.onDataReset();
    }
  }

  /**
   * All listeners are detached before the tasks are cancelled, so no further field event can start
   * a new task.
   */
  @Override
  public final void showSessionExpired() {
    setFocusListeners(null);
    setTouchListeners(null);
    setClickListeners(null);
    onFormCompleted();
    super.showSessionExpired();
  }

  final class PasswordRetypeWatcher extends ValidatingTextWatcher {

    @Override
    public final void onTextStateChanged() {
      validatePasswordRetype();
    }
  }

  /**
   * Held in the fragment manager under the tag "Reg.Retail" and looked up in onActivityCreated, so
   * a running CountryTask is kept instead of restarted when the form is rebuilt.
   */
  public static class RetainedTaskFragment extends BaseTaskHolder
      implements TaskOwner {

    private CountryTask loginTask;
    private PasswordTask passwordTask;
    private PhoneCountryTask phoneTask;

    @Override
    public final void onDataReset() {
      cancelTask(loginTask);
      cancelTask(passwordTask);
      cancelTask(phoneTask);
      // Only loginTask is nulled, because onActivityCreated tests it to decide whether to start a
      // new one; the other two references are replaced on their next start.
      loginTask = null;
    }

    public final void startValidationTask() {
      // Cancelling the previous task before starting a new one means only the latest password
      // check is left running.
      cancelTask(passwordTask);
      passwordTask = new PasswordTask(this, loginTask, getAmConfig());
      passwordTask.execute();
    }

    public final void startPhoneTask() {
      cancelTask(phoneTask);
      phoneTask = new PhoneCountryTask(this, loginTask, getAmConfig());
      phoneTask.execute();
    }

    @Override
    public final Object getListener() {
      // The target fragment is cast to AccountLinkFragment, which implements the listener
      // interfaces of all three tasks.
      return (AccountLinkFragment) getTargetFragment();
    }
  }
}
