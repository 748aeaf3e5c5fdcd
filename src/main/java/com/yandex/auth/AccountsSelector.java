/*
 * A mutable AccountsPredicate filled in through setters. Left untouched, it has the type mask
 * AccountType.ALL and a null affinity and name, so each criterion is unset.
 */
package com.yandex.auth;

public class AccountsSelector implements AccountsPredicate {

    /**
     * Starts at ALL rather than 0.
     */
    private int accountType = AccountType.ALL;
    private AmTypes.Affinity affinity;
    private String accountName;

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setAffinity(AmTypes.Affinity affinity) {
        this.affinity = affinity;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public int getAccountType() {
        return accountType;
    }

    @Override
    public AmTypes.Affinity getAffinity() {
        return affinity;
    }

    @Override
    public String getAccountName() {
        return accountName;
    }
}
