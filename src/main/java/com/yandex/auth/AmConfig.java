/*
 * Wraps a ConfigData record as the library's ClientConfig. The getters expose its fields and
 * decode the stored client ids and secrets through StringDecoder on every call. The *ForService
 * methods pick the login, team or payment variant of an id, a secret, an OAuth host or a secure
 * flag. The chainable setters write straight into the same ConfigData, so later toBytes calls
 * serialize those values too. getAccountType normalizes the auth mode, and buildAccountsPredicate
 * turns the affinity and that type into an AccountsSelector.
 */
package com.yandex.auth;

import android.text.TextUtils;

import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.core.StringDecoder;

public class AmConfig implements ClientConfig {
    /**
     * Shared with the setters below, which change it in place.
     */
    public ConfigData configData;
    public boolean debugEnabled = false;

    /**
     * Package-private, so instances are created only from within com.yandex.auth.
     */
    AmConfig(ConfigData configData) {
        this.configData = configData;
    }

    @Override
    public AmTypes.Affinity getAffinity() {
        return configData.getAffinity();
    }

    @Override
    public boolean isDebugApp() {
        return configData.mIsDebugApp;
    }

    @Override
    public String getClientId() {
        return StringDecoder.decode(configData.mClientId);
    }

    /**
     * LOGIN and any unlisted service share the default branch, which returns the main client id.
     */
    public final String getClientIdForService(AmTypes.Service service) {
        switch (service) {
            case TEAM:
                return this.getYtClientId();
            case PAYMENT:
                return this.getPaymentClientId();
            case LOGIN:
            default:
                return this.getClientId();
        }
    }

    @Override
    public String getClientSecret() {
        return StringDecoder.decode(configData.mClientSecret);
    }

    @Override
    public String getXtokenClientId() {
        return StringDecoder.decode(configData.mXtokenClientId);
    }

    @Override
    public String getXtokenClientSecret() {
        return StringDecoder.decode(configData.mXtokenClientSecret);
    }

    @Override
    public String getYtClientId() {
        return StringDecoder.decode(configData.mYtClientId);
    }

    @Override
    public String getYtClientSecret() {
        return StringDecoder.decode(configData.mYtClientSecret);
    }

    @Override
    public String getYtXtokenClientId() {
        return StringDecoder.decode(configData.mYtXtokenClientId);
    }

    @Override
    public String getYtXtokenClientSecret() {
        return StringDecoder.decode(configData.mYtXtokenClientSecret);
    }

    @Override
    public String getPaymentClientId() {
        return StringDecoder.decode(configData.mPaymentClientId);
    }

    @Override
    public String getPaymentClientSecret() {
        return StringDecoder.decode(configData.mPaymentClientSecret);
    }

    @Override
    public String getRegistratorHost() {
        // Returned as stored, unlike the ids and secrets, which pass through StringDecoder.
        return configData.mRegistratorHost;
    }

    @Override
    public int getAccountType() {
        // Keep only the known account type bits
        configData.mAuthMode &= (AccountType.SOCIAL | AccountType.PHONE | AccountType.YANDEX_TEAM
                | AccountType.EXTERNAL_MAIL | AccountType.LOGIN);
        // The masked value is stored back into mAuthMode. For example, 11 masks to 10 (LOGIN |
        // SOCIAL), which is not a listed combination, so LOGIN (2) is returned; 42 passes through
        // unchanged.
        if (!AccountType.AVAILABLE_TYPE_COMBINATIONS.contains(configData.mAuthMode)) {
            return AccountType.LOGIN; // use LOGIN by default
        }
        return configData.mAuthMode;
    }

    public final String getXtokenClientIdForService(AmTypes.Service service) {
        switch (service) {
            case TEAM:
                return this.getYtXtokenClientId();
            case PAYMENT:
                return this.getPaymentClientId();
            case LOGIN:
            default:
                return this.getXtokenClientId();
        }
    }

    /**
     * TEAM maps to the team xtoken secret, PAYMENT to the payment client secret, and every other
     * service to the main xtoken secret.
     */
    public final String getXtokenClientSecretForService(AmTypes.Service service) {
        switch (service) {
            case TEAM:
                return this.getYtXtokenClientSecret();
            case PAYMENT:
                return this.getPaymentClientSecret();
            case LOGIN:
            default:
                return this.getXtokenClientSecret();
        }
    }

    public final String getOauthHostForService(AmTypes.Service service) {
        switch (service) {
            case TEAM:
                return configData.mYtOauthHost;
            case PAYMENT:
                // An empty or null payment host falls back to the main OAuth host; TEAM has no
                // such fallback.
                return !TextUtils.isEmpty(configData.mPaymentOauthHost) ? configData.mPaymentOauthHost : configData.mOauthHost;
            case LOGIN:
            default:
                return configData.mOauthHost;
        }
    }

    /**
     * The secure flags come straight from ConfigData, with no fallback between services.
     */
    public final boolean isOauthSecureForService(AmTypes.Service service) {
        switch (service) {
            case TEAM:
                return configData.mYtOauthSecure;
            case PAYMENT:
                return configData.mPaymentOauthSecure;
            case LOGIN:
            default:
                return configData.mOauthSecure;
        }
    }

    /**
     * Goes through getAccountType, so it also normalizes mAuthMode as a side effect.
     */
    public final AccountsPredicate buildAccountsPredicate() {
        AccountsSelector selector = new AccountsSelector();
        selector.setAffinity(this.getAffinity());
        selector.setAccountType(this.getAccountType());
        return selector;
    }

    @Override
    public String getPackageName() {
        return configData.mPackageName;
    }

    @Override
    public AmTypes.Service[] getServices() {
        return configData.getServices();
    }

    /**
     * Each setter returns this, so calls such as setDeviceId(id).setUuid(uuid) can be chained.
     */
    public AmConfig setDeviceId(String mDeviceId) {
        this.configData.mDeviceId = mDeviceId;
        return this;
    }

    public AmConfig setUuid(String mUuid) {
        this.configData.mUuid = mUuid;
        return this;
    }

    public AmConfig setGeoLocation(String mGeoLocation) {
        this.configData.mGeoLocation = mGeoLocation;
        return this;
    }

    public AmConfig setSkipSingleAccount(boolean mSkipSingleAccount) {
        this.configData.mSkipSingleAccount = mSkipSingleAccount;
        return this;
    }

    public AmConfig setShowSelectedAccount(boolean mShowSelectedAccount) {
        this.configData.mShowSelectedAccount = mShowSelectedAccount;
        return this;
    }

    public AmConfig setSelectedAccount(String mSelectedAccount) {
        this.configData.mSelectedAccount = mSelectedAccount;
        return this;
    }

    public AmConfig setHandleLinksSelf(boolean mHandleLinksSelf) {
        this.configData.mHandleLinksSelf = mHandleLinksSelf;
        return this;
    }

    @Override
    public byte[] toBytes() {
        // Serializes the shared ConfigData, including any values written by the setters.
        return configData.toBytes();
    }
}
