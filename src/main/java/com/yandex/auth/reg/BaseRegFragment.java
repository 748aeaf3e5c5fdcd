/*
 * Base class for the registration form screens. It owns a Validator whose per-field results decide
 * how each input view and its hint look. It routes server errors either into those field results
 * or into a general message or a session-expired dialog. Field results and the progress flag go
 * into the saved-state Bundle; onCreate and onViewStateRestored read them back, and
 * onViewStateRestored repaints the views through onChanged. Subclasses supply the validator, the
 * header and three name-to-id maps, and updateFieldStates draws nothing until createFormView has
 * filled those maps. Background work lives in retained BaseTaskHolder fragments that
 * findOrAddFragment looks up by tag and points back at this screen.
 */
package com.yandex.auth.reg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.base.ProgressFragment;
import com.yandex.auth.reg.data.ApiResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.ValidationError;
import com.yandex.auth.reg.validation.FieldResult;
import com.yandex.auth.reg.validation.ValidationResults;
import com.yandex.auth.reg.validation.Validator;
import com.yandex.auth.util.AccountSwitcher;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.LinkTouchMovement;
import com.yandex.auth.util.ResourceResolver;
import com.yandex.auth.util.ValidatingTextWatcher;
import com.yandex.auth.widget.AmEditText;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public abstract class BaseRegFragment extends ProgressFragment
        implements Validator.Listener, LinkTouchMovement.UrlClickListener {
    /**
     * Bundle key for whether the progress indicator was visible, written in onSaveInstanceState
     * and read in onViewStateRestored.
     */
    private static final String STATE_FORM_PROGRESSBAR = "state.registration.form.progressbar";
    /**
     * Created in onCreate only while still null; its results hold a state, an error code and
     * detail text for each field name.
     */
    protected Validator validator;
    protected boolean formReady = false;
    private View rootView;
    /**
     * Maps the field name used in server errors to the form field name the validator knows;
     * showRegistrationError treats a missing entry as a general error.
     */
    protected Map<String, String> textFieldIds;
    /**
     * Field name to the id of that field's input view, filled by createFormView; updateFieldStates
     * marks these views valid or in error.
     */
    private Map<String, Integer> errorViewIds;
    /**
     * Field name to the id of the TextView that grows to show the field's error text and is
     * collapsed to zero height otherwise.
     */
    private Map<String, Integer> hintViewIds;
    protected RegistrationErrorLocalizer errorFormatter;
    protected ResourceResolver flags;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private BroadcastReceiver connectivityReceiver;

    static {
        AuthUtils.getClassName(BaseRegFragment.class);
    }

    /**
     * Only sets the flag; SessionRestoreDialog calls this on the new screen before committing it.
     */
    public final void markFormReady() {
        formReady = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing validator is kept, so its results are not replaced by a second onCreate.
        if (validator == null) {
            validator = createValidator();
        }

        // Restores each field result from the keys written in onSaveInstanceState, and only when
        // both its state key and its errorCodeKey exist. The message-key value goes back into
        // errorCode and the errorCodeKey value into errorDetails, mirroring how
        // onSaveInstanceState stored them.
        if (savedInstanceState != null) {
            ValidationResults results = validator.results;
            for (FieldResult result : results.items) {
                String name = result.name;
                String stateKey = ValidationResults.stateKey(name);
                String errorKey = ValidationResults.errorCodeKey(name);
                String messageKey = "validation.result." + name + ".error.message";
                if (savedInstanceState.containsKey(stateKey)
                        && savedInstanceState.containsKey(errorKey)) {
                    result.state = savedInstanceState.getInt(stateKey);
                    result.errorCode = savedInstanceState.getString(messageKey);
                    result.errorDetails = savedInstanceState.getString(errorKey);
                }
            }
        }
        // The receiver stays registered for the fragment's whole life, not only while it is
        // visible.
        connectivityReceiver = new ConnectivityReceiver();
        getActivity().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        flags = new ResourceResolver(getActivity(), getConfig());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Once the device is online again, it finds every field whose error code is "network", which
     * showGeneralError sets for network failures. It clears that field's view through clearTextTag
     * and then passes the view to onNetworkErrorView.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AuthUtils.isNetworkConnected(getActivity())) {
                for (FieldResult result : validator.results.items) {
                    if ("network".equals(result.errorCode)) {
                        int errorId = getErrorViewIds().get(result.name);
                        View errorView = getActivity().findViewById(errorId);
                        AuthHelper.clearTextTag(errorView);
                        onNetworkErrorView(errorView);
                    }
                }
            }
        }
    }

    /**
     * Hook run for each field view whose network error was just cleared; it does nothing here.
     */
    protected void onNetworkErrorView(View errorView) {
        // Stub to be overridden by concrete implementations
    }

    /**
     * Inflates the layout without attaching it to the container and fills the id maps from the
     * subclass; updateFieldStates does nothing while the error or hint map is null.
     */
    protected final View createFormView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        rootView = inflater.inflate(layoutId, container, false);

        textFieldIds = getFieldIds();
        errorViewIds = getErrorViewIds();
        hintViewIds  = getHintViewIds();

        return rootView;
    }

    /**
     * Fills the view with the text from RegistrationPrefs.getEulaText and routes link taps to
     * onUrlClick. The LinkTouchMovement holds this fragment only through a WeakReference, so it
     * does not keep the screen reachable after it is gone.
     */
    protected final void setupLinkText(TextView view) {
        Activity a = getActivity();
        view.setText(RegistrationPrefs.getEulaText(a));

        final LinkTouchMovement linkMovement = LinkTouchMovement.getInstance();
        linkMovement.listener = new WeakReference<LinkTouchMovement.UrlClickListener>(this);
        view.setMovementMethod(linkMovement);
        if (!new ResourceResolver(a, getConfig()).hasErikaTheme()) {
            AuthHelper.clearTextTag(view);
        }
    }

    @Override
    public final void onUrlClick(String url) {
        AccountSwitcher.openUrl(getActivity(), url, getConfig());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before showRegistrationError runs, since that method uses it to localize
        // field errors.
        errorFormatter = new RegistrationErrorLocalizer(getActivity().getResources());

        AnalyticsReporter.registrationStarted(getConfig());

        // The header belongs to the activity layout, not to this fragment's view, so the
        // activity's views must already exist here.
        TextView header = (TextView) getActivity().findViewById(R.id.am_header);
        header.setText(getHeaderResId());

    }

    /**
     * Attaches a FieldTextWatcher to each input view named in getErrorViewIds, so typing resets
     * that field's validator state to 0. Views that are missing or are not EditTexts are skipped,
     * and the whole step is skipped while detached.
     */
    protected void bindFieldListeners() {
        Activity a = getActivity();
        if (a != null) {
            for (Map.Entry<String, Integer> item : getErrorViewIds().entrySet()) {
                String fieldName = item.getKey();
                View v = a.findViewById(item.getValue());
                if (v instanceof EditText) {
                    EditText editor = (EditText) v;
                    editor.addTextChangedListener(new FieldTextWatcher(fieldName));
                }
            }
        }
    }

    /**
     * Progress is hidden in every case, but the replacement is committed only while resumed,
     * because committing after state is saved throws. On the back stack, pressing back returns to
     * this screen.
     */
    protected final void openFragment(BaseRegFragment fragment) {
        hideProgress();

        if (isResumed()) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.reg_fragment_layout_main, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Collapses the error text of every field.
     */
    protected final void resetErrors() {
        // Hint ids that are not found in the current activity layout are skipped.
        for (Integer id : getHintViewIds().values()) {
            View hint = getActivity().findViewById(id);
            if (hint != null) {
                collapseView(hint);
            }
        }
    }

    /**
     * Detaches a retained holder from its screen, so it no longer points to a fragment that is
     * going away; null is ignored.
     */
    protected static void clearTargetFragment(BaseTaskHolder fragment) {
        if (fragment != null) {
            fragment.setTargetFragment(null, 0);
        }
    }

    @SuppressWarnings("unchecked")
    protected final <A extends BaseTaskHolder> A findOrAddFragment(Class<A> klass, String tag) {
        final FragmentManager fm = getFragmentManager();

        BaseTaskHolder fragment = (BaseTaskHolder) fm.findFragmentByTag(tag);

        if (fragment == null) {
            try {
                fragment = klass.newInstance();
            } catch (java.lang.InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            fm.beginTransaction().add(fragment, tag).commit();
        }
        fragment.setTargetFragment(this, 0);

        return (A) fragment;
    }

    public final void onRegistrationError(ApiResponse response) {
        showRegistrationError(response, null);
    }

    /**
     * For an ERROR response, each server error is mapped through textFieldIds. An error on a known
     * field is localized and marked invalid (state 2), with its display message as detail text. An
     * error on an unknown field, or any status other than ERROR, goes to showGeneralError.
     * Example: errors on one mapped and one unmapped field mark the first field, then show a
     * general message built from every error of the response, the mapped one included.
     */
    public final void showRegistrationError(ApiResponse response, String targetField) {
        new StringBuilder("Common error Data: ").append(response);
        if (response.getStatus() == ResponseStatus.ERROR) {
            for (ValidationError error : response.errors) {
                String fieldName = textFieldIds.get(error.field);

                if (fieldName != null) {
                    AnalyticsReporter.reportRegistrationError(error);
                    errorFormatter.localize(error);
                    validator.setResult(fieldName, 2, error.code,
                            error.getDisplayMessage());
                } else {
                    AnalyticsReporter.reportApiError(response);
                    showGeneralError(response, targetField);
                }
            }
        } else {
            AnalyticsReporter.reportApiError(response);
            showGeneralError(response, targetField);
        }
    }

    public void onFormCompleted() {
        // Stub to eventually be overridden
    }

    /**
     * Same as showGeneralError with no target field, so a network failure becomes a message rather
     * than a field error.
     */
    protected final void onGeneralError(ApiResponse response) {
        showGeneralError(response, null);
    }

    /**
     * Hides progress, then picks one of three outcomes. A lone "unknowntrack" error opens the
     * session-expired dialog. A network failure with a target field becomes an inline "network"
     * error, which ConnectivityReceiver clears later. Anything else becomes one message of every
     * localized error, each followed by a newline, or the status's own message when there are no
     * errors; for example, errors "A" and "B" give "A\nB\n".
     */
    private void showGeneralError(ApiResponse response, String targetField) {
        final List<ValidationError> errors = response.errors;

        hideProgress();

        if (errors != null && errors.size() == 1 && "unknowntrack".equals(errors.get(0).code)) {
            showSessionExpired();
        } else if (targetField != null &&
                response.getStatus() == ResponseStatus.NETWORK_ERROR) {
            validator.setResult(targetField, 2, "network",
                    getString(R.string.reg_error_network));
        } else {
            final Activity activity = getActivity();

            RegistrationErrorLocalizer formatter =
                    new RegistrationErrorLocalizer(activity.getResources());
            StringBuilder text = new StringBuilder();

            for (ValidationError error : response.errors) {
                formatter.localize(error);
                text.append(error.getDisplayMessage()).append("\n");
            }
            if (text.length() == 0) {
                text.append(RegistrationErrorLocalizer.getErrorMessage(activity.getResources(),
                        response.getStatus()));
            }
            AuthHelper.showMessageOnUiThread(activity, text.toString());
        }
    }

    /**
     * Shows SessionRestoreDialog under a fixed tag; the dialog itself picks the screen to restart
     * with.
     */
    protected void showSessionExpired() {
        String tag = "session_expired_dialog";
        SessionRestoreDialog sessionExpired = new SessionRestoreDialog();

        sessionExpired.show(getFragmentManager(), tag);

    }

    /**
     * Watches layout passes of the given view to detect the soft keyboard closing. A gap of more
     * than 100 pixels between the root view's height and the view's height counts as the keyboard
     * being shown. The first pass without that gap afterwards reports the focused view to the
     * callback once, and reports nothing while detached or while no view has focus.
     */
    public final class KeyboardVisibilityListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private OnKeyboardClosedListener callback;
        private View view;
        private boolean keyboardShown = false;

        public KeyboardVisibilityListener(OnKeyboardClosedListener callback, View view) {
            this.callback = callback;
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            View rootView = view.getRootView();
            int heightDiff = rootView.getHeight() - view.getHeight();

            if (heightDiff > 100) {
                keyboardShown = true;
            } else if (keyboardShown) {
                keyboardShown = false;

                Activity a = getActivity();
                if (a != null) {
                    View focused = a.getCurrentFocus();
                    if (focused != null) {
                        callback.onKeyboardClosed(focused);
                    }
                }
            }
        }
    }

    /**
     * Receives the view that had focus when the keyboard went away.
     */
    public interface OnKeyboardClosedListener {
        void onKeyboardClosed(View view);
    }

    public static final class HideViewTask extends ValidatingTextWatcher {
        private TextView target;

        public HideViewTask(TextView target) {
            this.target = target;
        }

        @Override
        public final void onTextStateChanged() {
            AuthHelper.clearTextTag(target);
        }
    }

    /**
     * Called by the validator with its results, and called directly from onViewStateRestored to
     * repaint after a restore.
     */
    @Override
    public void onChanged(ValidationResults results) {
        new StringBuilder("Validation state changed. Current state: ").append(results.toString());

        updateFieldStates(results, errorViewIds, hintViewIds);
    }

    @Override
	public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Field listeners are bound here, and then the views are repainted from the validator
        // results that onCreate restored; the saved progress flag turns progress back on.
        bindFieldListeners();

        if (savedInstanceState != null &&
                savedInstanceState.getBoolean(STATE_FORM_PROGRESSBAR)) {
            showProgress();
        }

        if (validator != null) {
            onChanged(validator.results);
        }
    }

    /**
     * Writes each field's state, code and details under the keys that onCreate reads back; the
     * progress flag is stored only while a view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (validator != null) {
            ValidationResults results = validator.results;
            for (FieldResult result : results.items) {
                String s = result.name;
                outState.putInt(ValidationResults.stateKey(s), result.state);
                outState.putString("validation.result." + s + ".error.message", result.errorCode);
                outState.putString(ValidationResults.errorCodeKey(s), result.errorDetails);
            }
        }
        if (getView() != null) {
            outState.putBoolean(STATE_FORM_PROGRESSBAR, progressVisible);
        }
    }

    /**
     * Resets its field to state 0 whenever ValidatingTextWatcher reports a change, so on the next
     * repaint the field is shown neither as valid nor as in error.
     */
    public final class FieldTextWatcher extends ValidatingTextWatcher {
        private String fieldKey;

        public FieldTextWatcher(String fieldName) {
            fieldKey = fieldName;
        }

        @Override
        protected final void onTextStateChanged() {
            validator.setState(fieldKey, 0);
        }
    }

    /**
     * Returns at once when either map is null, as on screens without form fields. For each field
     * in the input-view map, state 1 selects the view and marks it valid, while any other state
     * clears both. State 2 also marks the field in error and, when detail text and a hint view
     * both exist, writes the text into the hint and lets it grow to its content height. For any
     * state other than 2 the hint is collapsed to zero height.
     */
    private void updateFieldStates(ValidationResults results,
            Map<String, Integer> fieldToErrorViewId, Map<String, Integer> fieldToHintId) {
        if (fieldToErrorViewId == null || fieldToHintId == null) {
            return;
        }
        for (Map.Entry<String, Integer> item : fieldToErrorViewId.entrySet()) {
            String fieldName = item.getKey();
            Integer fieldId = item.getValue();
            Integer hintId = fieldToHintId.get(fieldName);

            FieldResult result = results.findItem(fieldName);
            TextView hintText = null;
            if (hintId != null) {
                hintText = (TextView) rootView.findViewById(hintId);
            }
            View field = rootView.findViewById(fieldId);

            // state 1 marks a valid field, state 2 an invalid one
            if (result.state == 1) {
                field.setSelected(true);
                if (field instanceof AmEditText) {
                    ((AmEditText) field).setValidState();
                }
            } else {
                field.setSelected(false);
                if (field instanceof AmEditText) {
                    ((AmEditText) field).setState(0);
                }
            }

            if (result.state == 2) {
                if (field instanceof AmEditText) {
                    ((AmEditText) field).setErrorState();
                    // bringToFront changes the child order in the parent, and the parent's
                    // relayout makes the new order take effect.
                    field.bringToFront();
                    field.getParent().requestLayout();
                }

                String errorText = result.errorDetails;

                if (errorText != null && hintText != null) {
                    ViewGroup.LayoutParams params = hintText.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    hintText.setText(errorText);
                    hintText.setLayoutParams(params);
                    hintText.bringToFront();
                    hintText.getParent().requestLayout();
                }
            } else if (hintText != null) {
                ViewGroup.LayoutParams params = hintText.getLayoutParams();

                params.height = 0;
                hintText.setLayoutParams(params);
            }
        }
    }

    /**
     * Subclasses supply the header string, the validator and the three field maps;
     * RegFinishFragment returns null maps, which updateFieldStates tolerates.
     */
    protected abstract int getHeaderResId();
    protected abstract Validator createValidator();
    protected abstract Map<String, String> getFieldIds();
    protected abstract Map<String, Integer> getErrorViewIds();
    protected abstract Map<String, Integer> getHintViewIds();
}
