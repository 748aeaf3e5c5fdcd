/*
 * Picks the activity theme and the layout variants from the configured theme and from whether the
 * device reports the com.yandex.erika system feature. The feature is checked once, in the
 * constructor. The theme and layout choices share the Erika, kit and music checks; resolveLayoutId
 * swaps a layout for its suffixed variant through ResourceResolver2. The remaining methods answer
 * form-factor questions about tablets and orientation.
 */
package com.yandex.auth.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;

/**
 * Helper class for getting current styled view resources
 */
public final class ResourceResolver {

    public Context context;
    public AmConfig config;
    private ResourceResolver2 resolver;
    private boolean isErikaDevice;

    public ResourceResolver(Context context, AmConfig config) {
        this.context = context;
        this.config = config;
        this.resolver = new ResourceResolver2(this.context.getResources());
        this.isErikaDevice = this.context.getPackageManager().hasSystemFeature("com.yandex.erika");
    }

    /**
     * With a null config no theme is set, so the activity keeps its manifest theme.
     */
    public final void applyTheme(@NonNull Activity activity) {
        if (config != null) {
            final AmTypes.Theme theme = config.configData.getTheme();

            // The order sets precedence: ERIKA wins first, then ERIKA_LIGHT or an Erika device,
            // which overrides LIGHT, KIT and the music themes.
            if (isErikaTheme(theme)) {
                activity.setTheme(R.style.amFETheme);
                AuthHelper.setYandexWindowFlag(activity);
            } else if (isErikaLightTheme(theme) || isErikaDevice) {
                activity.setTheme(R.style.amErikaLightTheme);
                AuthHelper.setYandexWindowFlag(activity);
            } else if (theme == AmTypes.Theme.LIGHT) {
                activity.setTheme(R.style.amLightTheme);
            } else if (isKitTheme(theme)) {
                activity.setTheme(R.style.amKitTheme);
            } else {
                final boolean isMusicTheme = config != null && AmTypes.Theme.MUSIC == config.configData.getTheme();

                // MUSIC and MUSIC_UA share one style; any other theme gets the dark style.
                if (isMusicTheme || hasMusicUaTheme()) {
                    activity.setTheme(R.style.amMusicTheme);
                } else {
                    activity.setTheme(R.style.amDarkTheme);
                }
            }
        }
    }

    /**
     * Erika is checked before kit and kit before music_ua. When no suffixed resource exists, the
     * resolver returns the original id, so a screen without a variant still inflates.
     */
    public final int resolveLayoutId(@LayoutRes int layout) {
        final int identifier;
        if(useErikaLayout()) {
            // Example: a layout named login resolves to login_erika if that resource exists in the
            // same package and type.
            identifier = resolver.resolveSuffixedId(layout, "_erika");
        } else if(hasKitTheme()) {
            identifier = resolver.resolveSuffixedId(layout, "_kit");
        } else if (hasMusicUaTheme()) {
            identifier = resolver.resolveSuffixedId(layout, "_music_ua");
        } else {
            identifier = layout;
        }
        return identifier;
    }

    public static boolean isKitTheme(@Nullable AmTypes.Theme theme) {
        return AmTypes.Theme.KIT == theme;
    }

    public final boolean hasKitTheme() {
        return config != null && isKitTheme(config.configData.getTheme());
    }

    private static boolean isErikaLightTheme(@Nullable AmTypes.Theme theme) {
        return AmTypes.Theme.ERIKA_LIGHT == theme;
    }

    /**
     * Should return style suited for ERIKA Light theme
     */
    public final boolean useErikaStyle() {
        return (config != null && isErikaLightTheme(config.configData.getTheme())) || isErikaDevice;
    }

    public static boolean isErikaTheme(@Nullable AmTypes.Theme theme) {
        return AmTypes.Theme.ERIKA == theme;
    }

    /**
     * Returns true only if theme is ErikaTheme. See also {@link #useErikaStyle()}
     */
    public final boolean hasErikaTheme() {
        return config != null && isErikaTheme(config.configData.getTheme());
    }

    /**
     * Should return layout which had been erika styled
     *
     * @return true if has erika feature or erika device or should use erika style
     */
    public final boolean useErikaLayout() {
        // True on an Erika device or with the ERIKA or ERIKA_LIGHT theme.
        return isErikaDevice || hasErikaTheme() || useErikaStyle();
    }

    public final boolean hasMusicUaTheme() {
        return config != null && AmTypes.Theme.MUSIC_UA == config.configData.getTheme();
    }

    @Nullable
    public final Drawable loadSetupBackground() {
        Drawable background = null;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                // Throws NameNotFoundException when that package is not installed, which leaves
                // the result null.
                Resources resources = packageManager.getResourcesForApplication("com.yandex.setup.wizard");
                if (resources != null) {
                    final int id = resources.getIdentifier("setup_bg", "drawable", "com.yandex.setup.wizard");
                    // An id of 0 means the package has no drawable with that name.
                    if (id != 0) {
                        //noinspection deprecation
                        background = resources.getDrawable(id);
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // ignore
            }
        }
        return background;
    }

    /**
     * Phones have little room, so their credentials screen hides the logo and footer while the
     * keyboard is shown.
     */
    public final boolean collapsesOnKeyboard() {
        return !AuthUtils.isTablet(context);
    }

    /**
     * The Erika screens run on the device's own shell and hide its system back button.
     */
    public final boolean hidesSystemUi() {
        return useErikaLayout();
    }

    public final boolean isLandscape() {
        // Reads the current configuration, so the answer follows rotation.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A phone on its side has little height, so the forms drop what they can.
     */
    public final boolean isCompactMode() {
        return isLandscape() && !AuthUtils.isTablet(context);
    }
}
