/*
 * Defines account-type bit flags, the flag combinations a config may use, and a bit test over
 * them.
 */
package com.yandex.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AccountType {
    public static final int OLDSCHOOL = 0;
    public static final int LOGIN = 2;
    public static final int DEFAULT = 2;
    public static final int EXTERNAL_MAIL = 32;
    public static final int SOCIAL = 8;
    public static final int PHONE = 16;
    public static final int YANDEX_TEAM = 4;
    public static final int ALL = SOCIAL | PHONE | EXTERNAL_MAIL | YANDEX_TEAM | LOGIN;
    /**
     * Checked with contains after masking: 42 (LOGIN | EXTERNAL_MAIL | SOCIAL) is allowed, while
     * 10 (LOGIN | SOCIAL) is not.
     */
    public static final List<Integer> AVAILABLE_TYPE_COMBINATIONS;

    static {
        AVAILABLE_TYPE_COMBINATIONS = new ArrayList<>(Arrays.asList(
                DEFAULT,
                LOGIN | YANDEX_TEAM,
                LOGIN | EXTERNAL_MAIL | SOCIAL,
                LOGIN | YANDEX_TEAM | SOCIAL,
                SOCIAL,
                PHONE,
                YANDEX_TEAM
        ));
    }

    public static final boolean hasType(final int accountType,
                                        final int type) {
        // True when the two masks share any bit; with type 0 it is always false.
        return (accountType & type) > 0;
    }
}
