/*
 * Parcelable creator that rebuilds PasswordStrengthBar.SavedState from a parcel and allocates
 * typed arrays of it.
 */
package com.yandex.auth.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class PasswordStrengthBarCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        return new PasswordStrengthBar.SavedState(in, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PasswordStrengthBar.SavedState[size];
    }
}
