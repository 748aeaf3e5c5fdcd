/*
 * Read-only view of the three criteria that an account filter is built from.
 */
package com.yandex.auth;

/**
 * Chooses accounts by a mask of {@link AccountType} bits, an affinity (null for any) and a name
 * (null or empty for any).
 */
public interface AccountsPredicate {

    int getAccountType();

    AmTypes.Affinity getAffinity();

    String getAccountName();
}
