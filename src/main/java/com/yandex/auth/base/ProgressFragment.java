/*
 * Fragment that owns an AmConfig and a shared progress spinner. The config is restored from the
 * saved-state bundle in onCreate, or else loaded lazily from the activity on the first getConfig.
 * It is written back in onSaveInstanceState, so it survives recreation. After the activity is
 * created, the fragment finds the activity's am_progress view and starts an endlessly repeating
 * spin animation. showProgress and hideProgress switch that view's visibility and record the
 * state. The static helpers expand or collapse any view by changing its height.
 */
package com.yandex.auth.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.util.UriUtils;

public class ProgressFragment extends Fragment implements ConfigProvider {
    private AmConfig config;
    /**
     * Records the last requested state even when no progress view was found, for example before
     * onActivityCreated.
     */
    public boolean progressVisible;
    private View progressView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            config = ConfigBuilder.configFromBundle(savedInstanceState.getBundle("config"));
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // The view is looked up in the activity's layout, not the fragment's own view, so
            // layouts without am_progress simply get no spinner.
            progressView = activity.findViewById(R.id.am_progress);
            if (progressView != null) {
                View spinner = progressView.findViewById(R.id.am_progress_view);
                final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.ui_kit_progress);
                // Repeating forever keeps the spinner turning for as long as the view exists,
                // whatever its visibility.
                animation.setRepeatCount(Animation.INFINITE);
                spinner.startAnimation(animation);
            }
        }
    }

    /**
     * The view must already have layout params. Wrapping its height and bringing it to the front
     * shows it above its siblings, and the parent is then asked to lay out again.
     */
    public static void expandView(final View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(params);
        v.bringToFront();
        AuthHelper.requestLayoutParent(v);
    }

    /**
     * A zero height hides the view without changing its visibility flag.
     */
    public static void collapseView(final View v) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = 0;
        v.setLayoutParams(layoutParams);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Goes through getConfig so that a lazily loaded config is saved too; onCreate reads it
        // back under the same "config" key.
        outState.putBundle("config", ConfigBuilder.toBundle(getConfig()));
    }

    @Override
    public final AmConfig getConfig() {
        // The config is loaded once from the activity and never reloaded afterwards.
        if (config == null) {
            config = UriUtils.toAmConfig(getActivity());
        }
        return config;
    }

    public final void showProgress() {
        progressVisible = true;
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideProgress() {
        progressVisible = false;
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }
}
