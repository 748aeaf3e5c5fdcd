/*
 * Maps a presenter step to the case number used by PaymentTokenDialog.updateState, which reads
 * entry step - 1. Entries 1 to 3 hold 1 to 3 and entry 0 stays 0.
 */
package com.yandex.auth.payment;

import com.yandex.auth.login.PasswordLoginPresenter;

//Generated
final class StateOrdinalMap
{

    static final int[] ordinalMap;

    static
    {
        ordinalMap = new int[PasswordLoginPresenter.PasswordStage.getValues().length];
        try
        {
            ordinalMap[1] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            ordinalMap[2] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror1) { }
        try
        {
            ordinalMap[3] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror2) { }
    }
}
