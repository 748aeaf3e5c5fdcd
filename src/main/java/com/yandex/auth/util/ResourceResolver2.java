package com.yandex.auth.util;

import android.content.res.Resources;
import android.support.annotation.LayoutRes;

/**
 * Resolves the id of a resource whose name has the given suffix, falling back to the original id
 */
public final class ResourceResolver2 {

    private Resources resources;

    public ResourceResolver2(Resources resources) {
        this.resources = resources;
    }

    /**
     * For "com.example:layout/login" with "_kit", this looks up "com.example:layout/login_kit".
     * getIdentifier returns 0 when it is missing, and then the original id is returned.
     */
    final int resolveSuffixedId(@LayoutRes int layout, String suffix) {
        final String resName = resources.getResourceName(layout) + suffix;
        final int identifier = resources.getIdentifier(resName,
                resources.getResourceTypeName(layout),
                resources.getResourcePackageName(layout));
        return identifier != 0 ?
                identifier : layout;
    }
}
