/*
 * Builds a table from screen density to avatar pixel size: 160 maps to 44 and 240 to 66. It adds
 * 320 to 88 from Gingerbread and 480 to 132 from Jelly Bean. It then picks an entry for the given
 * density and stores the pixel value in size.
 */
package com.yandex.auth.social;

import android.os.Build;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import com.yandex.auth.util.AuthUtils;

/**
 * Picks the avatar size in pixels for a screen density.
 */
public final class AvatarSize {
    int size;

    private SortedMap<Integer, Integer> sizeBuckets = new TreeMap<Integer, Integer>();

    public AvatarSize(int size) {
        super();
        sizeBuckets.put(160, 44);
        sizeBuckets.put(240, 66);
        if (AuthUtils.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
            sizeBuckets.put(320, 88);
        }
        if (AuthUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            sizeBuckets.put(480, 132);
        }
        int selectedDensity = 160;
        int selectedSize = 44;

        // The test uses the previously selected density, not the entry's own key. For size 200:
        // entry 160 passes (160<200), entry 240 passes (still 160<200) and becomes the selection,
        // then 240<200 fails and the result stays 66. Any size of 160 or below keeps 44.
        for (Map.Entry<Integer, Integer> entry : sizeBuckets.entrySet()) {
            if (selectedDensity < size) {
                selectedDensity = entry.getKey();
                selectedSize = entry.getValue();
            }
        }
        this.size = selectedSize;
    }
}
