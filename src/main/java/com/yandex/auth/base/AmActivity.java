/*
 * Base activity for the account screens. onCreate reads an AmConfig from the launching intent,
 * applies the theme and analytics settings from it, then inflates the subclass layout. On tablets,
 * an optional setup background is drawn with a theme-specific mask. On phones with such a
 * background, the screen is locked to portrait. A pinning listener is registered only between
 * onResume and onPause. The class also offers a fragment swap helper that keeps saved state, plus
 * a static trigger for sync.
 */
package com.yandex.auth.base;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsEnvironment;
import com.yandex.auth.analytics.AnalyticsEventReceiver;
import com.yandex.auth.async.CommandExecutor;
import com.yandex.auth.core.FragmentPinningListener;
import com.yandex.auth.core.PinningRegistry;
import com.yandex.auth.sync.command.SyncCommand;
import com.yandex.auth.sync.command.SyncRequestCommand;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.ResourceResolver;
import com.yandex.sslpinning.core.PinningListener;

import java.util.Arrays;
import java.util.List;

public abstract class AmActivity extends FragmentActivity implements ConfigProvider {
    public AmConfig config;
    public ResourceResolver themeHelper;

    /**
     * Created in onCreate, then added to the pinning registry in onResume and removed in onPause,
     * so it only gets events while the activity is in the foreground.
     */
    private PinningListener pinningListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pinningListener = new FragmentPinningListener(getSupportFragmentManager());

        // The config must exist before the resolver, the theme and analytics below, because each
        // of them reads it.
        config = ConfigBuilder.configFromActivityIntent(this);
        themeHelper = new ResourceResolver(this, config);
        themeHelper.applyTheme(this);

        AnalyticsEnvironment.getInstance().applyConfig(config);

        // A zero or negative layout id skips inflation and all of the background and orientation
        // handling.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
            View background = findViewById(R.id.am_background);
            Drawable drawable;
            // The background is used only when a config exists, a setup background loads and the
            // device is a tablet; otherwise it stays null.
            if (themeHelper.config != null && (themeHelper.loadSetupBackground() != null)
                    && AuthUtils.isTablet(themeHelper.context)) {
                drawable = themeHelper.loadSetupBackground();
            } else {
                drawable = null;
            }
            // The am_background view must be an ImageView, or the drawable is ignored.
            if (drawable != null && background instanceof ImageView) {
                ImageView imageView = (ImageView) background;
                imageView.setImageDrawable(drawable);
                imageView.setVisibility(View.VISIBLE);
                // theme-specific mask behind the background image
                int mask = 0;
                if (themeHelper.config != null) {
                    AmTypes.Theme theme = themeHelper.config.configData.getTheme();
                    // A non-null drawable implies a tablet here, so a kit theme picks the kit
                    // mask; otherwise an Erika theme picks the fe mask. Any other theme leaves
                    // mask at 0 and no background resource is set.
                    if (AuthUtils.isTablet(themeHelper.context) && ResourceResolver.isKitTheme(theme)) {
                        mask = R.drawable.ui_kit_bg_mask_kit;
                    } else if (ResourceResolver.isErikaTheme(theme)) {
                        mask = R.drawable.ui_kit_bg_mask_fe;
                    }
                }
                if (mask != 0) {
                    imageView.setBackgroundResource(mask);
                }
            }
            // Only phones that have a setup background are locked to portrait; tablets keep any
            // orientation.
            boolean orientationIsSet = (themeHelper.loadSetupBackground() != null) && !AuthUtils.isTablet(themeHelper.context);
            if (orientationIsSet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsEventReceiver.notifyResume();
        PinningRegistry.getInstance().addListener(pinningListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PinningRegistry.getInstance().removeListener(pinningListener);
        AnalyticsEventReceiver.notifyPause();
    }

    /**
     * Use instead of
     * {@link android.support.v4.app.FragmentTransaction#replace(int, android.support.v4.app.Fragment)}
     * and finish the transaction on your own
     */
    public final void replaceFragment(final int idContainer, final Fragment fragment,
            final FragmentManager manager, final FragmentTransaction transaction) {
        // Fragments are tagged by class name, so at most one fragment per class is matched. The
        // new fragment takes over the old one's saved state before the old one is removed. If the
        // container view is missing, the transaction is left unchanged.
        View container = findViewById(idContainer);
        String fragmentClassName = fragment.getClass().getName();
        if (container != null) {
            Fragment current = manager.findFragmentByTag(fragmentClassName);
            if (current != null) {
                fragment.setInitialSavedState(manager.saveFragmentInstanceState(current));
                transaction.remove(current);
            }
            transaction.add(idContainer, fragment, fragmentClassName);
        }
    }

    @Override
    public final AmConfig getConfig() {
        return config;
    }

    protected abstract int getLayoutId();

    /**
     * Submits a single SyncRequestCommand to the shared executor; it needs no activity instance.
     */
    public static void initSync() {
        final List<SyncCommand> commands = Arrays.<SyncCommand>asList(
                new SyncRequestCommand());
        CommandExecutor.getInstance().submitCommands(commands);
    }

}
