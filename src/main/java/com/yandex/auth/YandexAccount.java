/*
 * Represents a system Account whose identity for equals and hashCode is its normalized name rather
 * than Account's name and type. The constructor maps the library's account type string to a system
 * account type. Subclasses supply the uid and extra data, and newInstance builds a LocalAccount.
 */
package com.yandex.auth;

import android.accounts.Account;
import android.text.TextUtils;

import com.yandex.auth.AmTypes.Affinity;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.core.LocalAccount;
import com.yandex.auth.util.UriUtils;

public abstract class YandexAccount extends Account {
    /**
     * Computed once from name; equals and hashCode use only this, so two instances whose names
     * normalize alike are equal even when their account types differ.
     */
    private final String mNormalizedName;
    
    public String mXtoken;
    public String mAccountType;
    public Affinity mAffinity;
    
    // do not use
    private YandexAccount() {
        this(null, null, null, null);
    }
    
    /**
     * creates an instance of YandexAccount;
     * @param name - account name
     * @param xtoken - xtoken of the account
     * @param accountType - type of account
     * @param affinity - affinity of account
     */
    
    public YandexAccount(String name, String xtoken, String accountType, Affinity affinity) {
        // The system type is picked from accountType: managed_v1 maps to the old system type,
        // anything else, null included, to the current one.
        super(name, getSystemAccountType(accountType));
        mNormalizedName = UriUtils.normalizeName(name);
        mXtoken = xtoken;
        mAccountType = accountType;
        mAffinity = affinity;
    }
    
    public static YandexAccount newInstance(String name, String xtoken, String userId, 
            String accountType, Affinity affinity) {
        LocalAccount account = new LocalAccount(name, xtoken, accountType, affinity);
        // The uid is set after construction because the four-argument constructor takes none.
        account.setUid(userId);
        return account;
    }
    
    public abstract ExtraData getExtraData();

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (this == obj) {
                return true;
            } else if ((obj instanceof YandexAccount)){
                YandexAccount that = (YandexAccount)obj;
                // Equality ignores xtoken, account type and affinity, which keeps it consistent
                // with hashCode below.
                return this.mNormalizedName.equals(that.mNormalizedName);
            }
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return this.mNormalizedName.hashCode();
    }
    
    public abstract String getUid();
    
    /**
     * @return true if the xtoken is not empty
     */

    public boolean hasValidPassword() {
        // TextUtils.isEmpty also treats null as empty, so an account built without an xtoken
        // reports false.
        return !TextUtils.isEmpty(mXtoken);
    }
    
    public String getNormalizedName() {
        return mNormalizedName;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Calls toString on getExtraData(), so subclasses must return non-null extra data here.
        result.append(name)
            .append("(")
            .append(mAccountType)
            .append("), extra = ")
            .append(getExtraData().toString());
        
        return result.toString();
    }

    public String getPassword() {
        // The xtoken serves as the password value.
        return mXtoken;
    }
    
    private static String getSystemAccountType(String amType) {
        if ("managed_v1".equals(amType)) {
            return Authenticator.getOldAccountTypeInSystem();
        }
        return Authenticator.getCurrentAccountTypeInSystem();
    }
        
    public String getAccountType() {
        return mAccountType;
    }
    
    public Affinity getAffinity() {
        return mAffinity;
    }
}
