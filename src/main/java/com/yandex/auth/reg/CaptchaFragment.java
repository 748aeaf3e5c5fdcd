/*
 * Shows a captcha image, takes the user's answer and drives registration through three background
 * tasks. The tasks and the loaded image live in CaptchaTaskHolder, a retained holder fragment that
 * survives recreation; its getListener hands results to whatever fragment is currently its target.
 * The flow runs in three steps: a LanguageDataTask fetches a captcha for
 * onResult(CaptchaResponse); the next button then starts a StartRegistrationTask for
 * onResult(CorrectResponse); a correct answer starts a FullRegistrationTask, whose
 * onResult(UidResponse) opens RegFinishFragment. Every task start first cancels the task already
 * held in the same holder slot, so at most one task per slot runs.
 */
package com.yandex.auth.reg;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.CaptchaResponse;
import com.yandex.auth.reg.data.CorrectResponse;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.UidResponse;
import com.yandex.auth.reg.tasks.FullRegistrationTask;
import com.yandex.auth.reg.tasks.LanguageDataTask;
import com.yandex.auth.reg.tasks.StartRegistrationTask;
import com.yandex.auth.reg.tasks.TaskOwner;
import com.yandex.auth.reg.validation.CaptchaValidation;
import com.yandex.auth.reg.validation.Validator;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.KeyboardUtil;
import com.yandex.auth.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

public class CaptchaFragment extends BaseRegFragment
        implements View.OnClickListener,
        StartRegistrationTask.StartRegistrationListener,
        LanguageDataTask.LanguageDataListener,
        FullRegistrationTask.FullRegistrationListener {

    static {
        AuthUtils.getClassName(CaptchaFragment.class);
    }

    private ImageView captchaView;
    private Button nextButton;
    private ImageButton refreshButton;
    private EditText captchaInput;
    /**
     * Set in onActivityCreated from the fragment tagged "Reg.Captcha", so it is null before that;
     * onViewStateRestored checks it for null.
     */
    private CaptchaTaskHolder retainedState;
    /**
     * Registration preferences that receive the typed answer and the captcha key; assigned in
     * onActivityCreated, which must run before any click is handled.
     */
    private SharedPreferences preferences;

    @Override
    protected final Validator createValidator() {
        return new CaptchaValidation(this);
    }

    /**
     * The form has one field, named "captcha" on both sides; the validator calls and
     * showRegistrationError below use that same name.
     */
    @Override
    protected final Map<String,String> getFieldIds() {
        Map<String,String> mapping = new HashMap<String,String>();
        mapping.put("captcha", "captcha");
        return mapping;
    }

    @Override
    protected final Map<String,Integer> getErrorViewIds() {
        Map<String,Integer> mapping = new HashMap<String,Integer>();
        mapping.put("captcha", R.id.am_captcha_text);
        return mapping;
    }

    @Override
    protected final Map<String,Integer> getHintViewIds() {
        Map<String,Integer> mapping = new HashMap<String,Integer>();
        mapping.put("captcha", R.id.am_captcha_text_error);
        return mapping;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = createFormView(inflater, viewGroup, R.layout.am_reg_captcha);

        captchaView = (ImageView) view.findViewById(R.id.am_captcha_view);
        captchaInput = (EditText) view.findViewById(R.id.am_captcha_text);
        nextButton = (Button) view.findViewById(R.id.am_actionbar_button_next);
        refreshButton = (ImageButton) view.findViewById(R.id.am_captcha_refresh);

        // Passes the next button to ViewUtil.attachEnterKey together with the inflated view.
        ViewUtil.attachEnterKey(new ViewUtil(nextButton), view);

        return view;
    }

    @Override
    protected final int getHeaderResId() {
        return R.string.reg_captcha_header;
    }

    @Override
    protected final void bindFieldListeners() {
        super.bindFieldListeners();
        nextButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // Input focus is cleared only on SDK levels below 14; the same check runs again in
        // onActivityCreated.
        if (!AuthUtils.isSdkAtLeast(14)) {
            captchaInput.clearFocus();
        }
        KeyboardUtil.bind(captchaInput, nextButton);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on a first creation is the soft keyboard requested for the captcha input;
        // "input_method" is the input method service name and flag 1 is SHOW_IMPLICIT.
        if (null == savedInstanceState) {
            if (!AuthUtils.isSdkAtLeast(14)) {
                captchaInput.clearFocus();
            }
            ((InputMethodManager) captchaInput.getContext().getSystemService("input_method"))
                    .showSoftInput(captchaInput, 1);
        }
        preferences = AuthHelper.getRegistrationPreferences();
        // Reuses the holder under tag "Reg.Captcha" if it exists, otherwise adds one; it must
        // exist before any task is built, because every task gets the holder as its owner.
        retainedState = findOrAddFragment(CaptchaTaskHolder.class, "Reg.Captcha");
        retainedState.refreshPrefs();

        // A captcha is fetched only on first creation and only if the holder has no image yet;
        // after recreation the held image is shown again by onViewStateRestored instead.
        if (null == savedInstanceState && null == retainedState.captchaImage) {
            showProgress();
            CaptchaTaskHolder.cancelTask(retainedState.refreshTask);
            retainedState.refreshTask = new LanguageDataTask(retainedState, retainedState.getAmConfig());
            retainedState.refreshTask.execute();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the holder's link to this fragment on detach, since the holder outlives it.
        clearTargetFragment(retainedState);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Copies the image kept in the holder into the newly inflated ImageView, so rotating the
        // screen does not load a new captcha.
        if (null != retainedState && null != retainedState.captchaImage) {
            captchaView.setImageDrawable(retainedState.captchaImage);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(final View view) {
        // Next: the answer is written to preferences before the submit task starts, and progress
        // stays visible until a result arrives.
        if (view == nextButton) {
            showProgress();
            String captcha = captchaInput.getText().toString();
            RegistrationPrefs.setCaptchaResponse(preferences, captcha);
            CaptchaTaskHolder.cancelTask(retainedState.submitTask);
            retainedState.submitTask = new StartRegistrationTask(retainedState, retainedState.getAmConfig());
            retainedState.submitTask.execute();
        } else if (view == refreshButton) {
            showProgress();
            CaptchaTaskHolder.cancelTask(retainedState.refreshTask);
            retainedState.refreshTask = new LanguageDataTask(retainedState, retainedState.getAmConfig());
            retainedState.refreshTask.execute();
        }
    }

    @Override
    public final void onResult(final CaptchaResponse result) {
        hideProgress();
        if (result.getStatus() == ResponseStatus.OK) {
            BitmapDrawable image = new BitmapDrawable(this.getResources(), result.image);
            retainedState.captchaImage = image;
            captchaView.setImageDrawable(image);
            captchaInput.setText("");
            RegistrationPrefs.setCaptchaKey(preferences, result.key);
        } else {
            showRegistrationError(result, "captcha");
        }
    }

    @Override
    public final void onResult(final CorrectResponse result) {
        // If the answer is correct, the captcha state becomes 1 and full registration starts. If
        // it is wrong, progress is left on, the input is cleared, the field gets result 2 with
        // code "empty", the held image is dropped and a new captcha is fetched. The progress is
        // then hidden by onResult(CaptchaResponse). A non-OK status hides progress and shows the
        // error.
        if (result.getStatus() == ResponseStatus.OK) {
            if (result.correct) {
                hideProgress();
                validator.setState("captcha", 1);
                CaptchaTaskHolder.cancelTask(retainedState.checkTask);
                retainedState.checkTask = new FullRegistrationTask(retainedState, retainedState.getAmConfig());
                retainedState.checkTask.execute();
            } else {
                captchaInput.setText("");
                validator.setResult("captcha", 2, "empty", getString(R.string.reg_captcha_error));
                retainedState.captchaImage = null;
                CaptchaTaskHolder.cancelTask(retainedState.refreshTask);
                retainedState.refreshTask = new LanguageDataTask(retainedState, retainedState.getAmConfig());
                retainedState.refreshTask.execute();
            }
        } else {
            hideProgress();
            showRegistrationError(result, "captcha");
        }
    }

    @Override
    public final void onResult(final UidResponse result) {
        // Progress is hidden before branching; OK moves on to the finish screen, and anything else
        // goes to onRegistrationError.
        hideProgress();
        if (result.getStatus() == ResponseStatus.OK) {
            openFragment(new RegFinishFragment());
        } else {
            onRegistrationError(result);
        }
    }

    /**
     * Retained holder for this fragment's tasks and image. It is static so the framework can
     * create it without an outer instance.
     */
    public static class CaptchaTaskHolder extends BaseTaskHolder implements TaskOwner {

        /**
         * Answer check task started by the next button.
         */
        private StartRegistrationTask submitTask;

        /**
         * Captcha fetch task, started on first creation, by the refresh button and after a wrong
         * answer.
         */
        private LanguageDataTask refreshTask;

        /**
         * Full registration task, started only after the server accepts the answer.
         */
        private FullRegistrationTask checkTask;

        /**
         * Last captcha shown; kept across recreation and set to null when an answer is rejected.
         */
        private Drawable captchaImage;

        /**
         * Casts the target fragment to CaptchaFragment; a null target gives null.
         */
        @Override
        public final Object getListener() {
            return (CaptchaFragment) getTargetFragment();
        }
    }
}
