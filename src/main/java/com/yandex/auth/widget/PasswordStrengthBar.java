/*
 * Horizontal progress bar whose tint reflects a strength level. setPasswordStrength maps the
 * server's number to an enum, applyStrength tints the bar by that enum's ordinal, and the enum
 * survives recreation through SavedState.
 */
package com.yandex.auth.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A bar under the password field: its length follows the checks done so far (0 to 20) and its
 * colour the strength the server found, weak (2), medium (3) or strong (4).
 */
public class PasswordStrengthBar extends ProgressBar {

    public enum Strength { UNKNOWN, WEAK, MEDIUM, STRONG }

    /**
     * Indexed by Strength ordinal, so its order must match the enum: UNKNOWN grey, WEAK red,
     * MEDIUM orange, STRONG green.
     */
    private static final int[] COLORS = {Color.GRAY, Color.RED, Color.rgb(255, 165, 0), Color.rgb(0, 160, 0)};

    private Strength strength = Strength.UNKNOWN;

    public PasswordStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(20);
        // Applied here so that a new bar is tinted grey for UNKNOWN.
        applyStrength();
    }

    /**
     * @param level 2 weak, 3 medium, 4 strong; anything else is unknown
     */
    public void setPasswordStrength(int level) {
        strength = Strength.UNKNOWN;
        // Checks every constant against PasswordStrengthBarMap by ordinal. A level that matches
        // none leaves UNKNOWN, and if several match, the last one wins.
        for (Strength candidate : Strength.values()) {
            if (PasswordStrengthBarMap.STRENGTH_MAP[candidate.ordinal()] == level) {
                strength = candidate;
            }
        }
        applyStrength();
    }

    private void applyStrength() {
        setProgressTintList(ColorStateList.valueOf(COLORS[strength.ordinal()]));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), strength);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        strength = saved.strength;
        applyStrength();
    }

    static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator CREATOR = new PasswordStrengthBarCreator();

        final Strength strength;

        SavedState(Parcelable superState, Strength strength) {
            super(superState);
            this.strength = strength;
        }

        /**
         * Reads fields in the order writeToParcel wrote them, the parent's state first and then
         * the ordinal; the byte argument is not read.
         */
        SavedState(Parcel in, byte unused) {
            super(in);
            // The ordinal indexes values(), so reordering the enum changes what an already saved
            // parcel restores.
            strength = Strength.values()[in.readInt()];
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(strength.ordinal());
        }
    }
}
