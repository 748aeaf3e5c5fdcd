/*
 * Holds one client's authentication settings: OAuth client ids and secrets for the default, Yt and
 * payment setups, their hosts and secure flags, UI options, and per-attempt state such as an error
 * code or a captcha. The whole object travels as a byte array: toBytes writes it with Java
 * serialization, and fromBytes reads it back. Services, affinity and theme are stored as the
 * nested enums and translated to and from the AmTypes enums by their getters and setters. The copy
 * constructor gives a second instance with the same field values.
 */
package com.yandex.auth;

import android.util.Log;

import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ConfigData implements ClientConfig, Serializable {
    /**
     * Fixed serialization id; changing it makes fromBytes reject bytes written under the old id,
     * and that surfaces as the RuntimeException thrown for IOException.
     */
    private static final long serialVersionUID = -6198543586016091535L;
    static final String TAG = AuthUtils.getClassName(ConfigData.class);

    /**
     * ClientId of application.
     */
    String mClientId;

    /**
     * ClientSecret of application.
     */
    String mClientSecret;

    /**
     * Client id for XToken auth mode.
     */
    String mXtokenClientId;

    /**
     * Client secret for XToken auth mode.
     */
    String mXtokenClientSecret;

    String mYtClientId;

    String mYtClientSecret;

    String mYtXtokenClientId;

    String mYtXtokenClientSecret;

    String mPaymentClientId;

    String mPaymentClientSecret;

    boolean mIsDebugApp;

    /**
     * Null until setServices is called, in which case getServices also returns null.
     */
    private Service[] mServices;

    String mRegistratorHost;

    /**
     * Null by default, and the copy constructor carries it over.
     */
    String mClientAuthority = null;

    /**
     * OAuth-server host
     */
    public String mOauthHost;
    /**
     * The secure flags start as true for all three hosts and are overwritten only by the copy
     * constructor or by code outside this class.
     */
    boolean mOauthSecure = true;
    String mYtOauthHost;
    boolean mYtOauthSecure = true;
    String mPaymentOauthHost;
    boolean mPaymentOauthSecure = true;
    public String mAccountContractAuthority;

    /**
     * Starts at 2 and is what getAccountType returns.
     */
    int mAuthMode = 2;
    /**
     * Null until setAffinity; getAffinity then yields AmTypes.Affinity.TEST, because the converter
     * maps everything other than PROD, null included, to TEST.
     */
    private Affinity mAffinity;

    /**
     * Starts as Theme.DEFAULT, which is DARK.
     */
    private Theme mTheme = Theme.DEFAULT;

    public boolean mSkipAccountList = false;
    public boolean mSkipSingleAccount = false;
    public boolean mShowSelectedAccount = false;
    public String mSelectedAccount = null;

    boolean mKit = false;
    public String mRetailToken = null;
    public String mDeviceId;
    public String mUuid;
    public String mClid;
    public String mGeoLocation;
    String mPackageName;
    public String mAppVersion;
    public boolean mHandleLinksSelf = false;
    public String mSelectedPassword;

    /**
     * Error and captcha fields hold per-request state, not settings, and are serialized and copied
     * along with everything else.
     */
    public int mErrorCode;
    public String mErrorMessage;

    public String mCaptchaKey;
    public String mCaptchaAnswer;
    public byte[] mCaptchaImage;


    ConfigData() {
    }

    /**
     * Copies every field one by one, so a field added to the class must also be added here or
     * copies will silently lose it. The copy is shallow: mServices and mCaptchaImage end up as the
     * same arrays in both objects.
     */
    ConfigData(ConfigData data) {
        this.mServices = data.mServices;
        this.mAffinity = data.mAffinity;
        this.mIsDebugApp = data.mIsDebugApp;
        this.mAccountContractAuthority = data.mAccountContractAuthority;
        this.mClientAuthority = data.mClientAuthority;
        this.mClientId = data.mClientId;
        this.mClientSecret = data.mClientSecret;
        this.mXtokenClientId = data.mXtokenClientId;
        this.mXtokenClientSecret = data.mXtokenClientSecret;
        this.mOauthHost = data.mOauthHost;
        this.mOauthSecure = data.mOauthSecure;
        this.mRegistratorHost = data.mRegistratorHost;
        this.mYtClientId = data.mYtClientId;
        this.mYtClientSecret = data.mYtClientSecret;
        this.mYtXtokenClientId = data.mYtXtokenClientId;
        this.mYtXtokenClientSecret = data.mYtXtokenClientSecret;
        this.mYtOauthHost = data.mYtOauthHost;
        this.mYtOauthSecure = data.mYtOauthSecure;
        this.mPaymentClientId = data.mPaymentClientId;
        this.mPaymentClientSecret = data.mPaymentClientSecret;
        this.mPaymentOauthHost = data.mPaymentOauthHost;
        this.mPaymentOauthSecure = data.mPaymentOauthSecure;
        this.mAuthMode = data.mAuthMode;
        this.mTheme = data.mTheme;
        this.mSkipAccountList = data.mSkipAccountList;
        this.mSkipSingleAccount = data.mSkipSingleAccount;
        this.mShowSelectedAccount = data.mShowSelectedAccount;
        this.mSelectedAccount = data.mSelectedAccount;

        this.mKit = data.mKit;

        this.mRetailToken = data.mRetailToken;
        this.mDeviceId = data.mDeviceId;
        this.mUuid = data.mUuid;
        this.mClid = data.mClid;
        this.mGeoLocation = data.mGeoLocation;
        this.mPackageName = data.mPackageName;
        this.mAppVersion = data.mAppVersion;
        this.mHandleLinksSelf = data.mHandleLinksSelf;
        this.mSelectedPassword = data.mSelectedPassword;

        this.mErrorCode = data.mErrorCode;
        this.mErrorMessage = data.mErrorMessage;

        this.mCaptchaKey = data.mCaptchaKey;
        this.mCaptchaAnswer = data.mCaptchaAnswer;
        this.mCaptchaImage = data.mCaptchaImage;
    }

    /**
     * Serializes the entire object, so every instance field must stay serializable. On IOException
     * it logs and returns null instead of throwing, and callers must handle that null.
     */
    @Override
    public byte[] toBytes() {
        ObjectOutputStream oos = null;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            final byte[] bytes = bos.toByteArray();
            oos.close();
            return bytes;
        } catch (IOException e) {
            Log.w(TAG, "Can't store config data to byte array", e);
            return null;
        } finally {
            IoUtils.closeQuietly(oos);
        }
    }

    /**
     * A null argument gives null. Any read failure or missing class is rethrown as an unchecked
     * RuntimeException, unlike toBytes, which returns null. Bytes holding another type fail the
     * cast with ClassCastException.
     */
    static ConfigData fromBytes(byte[] data) {
        ConfigData result = null;
        if (data != null) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(data));
                result = (ConfigData) ois.readObject();
                ois.close();
            } catch (IOException e) {
                throw new RuntimeException("IO exception while restoring config", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Can't restore passed configuration. Maybe proguard issues", e);
            } finally {
                IoUtils.closeQuietly(ois);
            }
        }
        return result;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public boolean isDebugApp() {
        return mIsDebugApp;
    }

    /**
     * Builds a fresh AmTypes array on each call, so changing the returned array does not affect
     * the stored services.
     */
    @Override
    public AmTypes.Service[] getServices() {
        return Service.convertServices(mServices);
    }

    /**
     * With no arguments this stores an empty array; an explicit null stores null. A null element
     * throws NullPointerException from the converter's switch.
     */
    public void setServices(AmTypes.Service... services) {
        mServices = Service.convertServices(services);
    }

    @Override
    public String getClientId() {
        return mClientId;
    }

    @Override
    public String getClientSecret() {
        return mClientSecret;
    }

    @Override
    public String getXtokenClientId() {
        return mXtokenClientId;
    }

    @Override
    public String getXtokenClientSecret() {
        return mXtokenClientSecret;
    }

    @Override
    public String getPaymentClientId() {
        return mPaymentClientId;
    }

    @Override
    public String getPaymentClientSecret() {
        return mPaymentClientSecret;
    }

    @Override
    public String getYtClientId() {
        return mYtClientId;
    }

    @Override
    public String getYtClientSecret() {
        return mYtClientSecret;
    }

    @Override
    public String getYtXtokenClientId() {
        return mYtXtokenClientId;
    }

    @Override
    public String getYtXtokenClientSecret() {
        return mYtXtokenClientSecret;
    }

    @Override
    public AmTypes.Affinity getAffinity() {
        return Affinity.convert(mAffinity);
    }

    @Override
    public int getAccountType() {
        return mAuthMode;
    }

    @Override
    public String getRegistratorHost() {
        return mRegistratorHost;
    }

    public void setAffinity(AmTypes.Affinity affinity) {
        this.mAffinity = Affinity.convert(affinity);
    }

    /**
     * Serialized mirror of AmTypes.Affinity with two values.
     */
    enum Affinity {
        PROD,
        TEST;

        public static final Affinity DEFAULT = PROD;

        /**
         * Only PROD maps to PROD; any other input, including null, becomes TEST.
         */
        public static Affinity convert(AmTypes.Affinity affinity) {
            if (affinity == AmTypes.Affinity.PROD) {
                return Affinity.PROD;
            } else {
                return Affinity.TEST;
            }
        }

        public static AmTypes.Affinity convert(Affinity affinity) {
            if (affinity == Affinity.PROD) {
                return AmTypes.Affinity.PROD;
            } else {
                return AmTypes.Affinity.TEST;
            }
        }
    }

    public AmTypes.Theme getTheme() {
        return Theme.convert(mTheme);
    }

    /**
     * Theme.convert switches on the argument, so a null theme throws NullPointerException and
     * leaves mTheme unchanged.
     */
    public void setTheme(AmTypes.Theme theme) {
        this.mTheme = Theme.convert(theme);
    }

    enum Theme {
        DARK,
        LIGHT,
        KIT,
        ERIKA_LIGHT,
        ERIKA,
        MUSIC,
        MUSIC_UA;

        public static final Theme DEFAULT = DARK;

        /**
         * Maps each constant to its namesake. The default branch catches only AmTypes.Theme values
         * not listed here, and they fall back to DARK.
         */
        public static Theme convert(AmTypes.Theme theme) {
            final Theme t;
            switch (theme) {
                case DARK:
                    t = DARK;
                    break;
                case LIGHT:
                    t = LIGHT;
                    break;
                case KIT:
                    t = KIT;
                    break;
                case ERIKA_LIGHT:
                    t = ERIKA_LIGHT;
                    break;
                case ERIKA:
                    t = ERIKA;
                    break;
                case MUSIC_UA:
                    t = MUSIC_UA;
                    break;
                case MUSIC:
                    t = MUSIC;
                    break;
                default:
                    t = DEFAULT;
                    break;
            }
            return t;
        }

        /**
         * Reverse mapping; the default branch is reached only by a constant missing from the cases
         * and returns AmTypes.Theme.DEFAULT.
         */
        public static AmTypes.Theme convert(Theme theme) {
            final AmTypes.Theme theme1;
            switch (theme) {
                case DARK:
                    theme1 = AmTypes.Theme.DARK;
                    break;
                case LIGHT:
                    theme1 = AmTypes.Theme.LIGHT;
                    break;
                case KIT:
                    theme1 = AmTypes.Theme.KIT;
                    break;
                case ERIKA_LIGHT:
                    theme1 = AmTypes.Theme.ERIKA_LIGHT;
                    break;
                case ERIKA:
                    theme1 = AmTypes.Theme.ERIKA;
                    break;
                case MUSIC_UA:
                    theme1 = AmTypes.Theme.MUSIC_UA;
                    break;
                case MUSIC:
                    theme1 = AmTypes.Theme.MUSIC;
                    break;
                default:
                    theme1 = AmTypes.Theme.DEFAULT;
                    break;
            }

            return theme1;
        }
    }

    public enum Service {
        LOGIN,
        TEAM,
        PAYMENT;

        /**
         * Keeps length and order, so {TEAM, PAYMENT} becomes {AmTypes.Service.TEAM,
         * AmTypes.Service.PAYMENT}. A null array returns null, and a null element throws from the
         * switch.
         */
        public static AmTypes.Service[] convertServices(Service[] services) {
            AmTypes.Service[] result = null;
            if (services != null) {
                result = new AmTypes.Service[services.length];
                for (int i = 0; i < services.length; i++) {
                    final Service service = services[i];
                    switch (service) {
                        case PAYMENT:
                            result[i] = AmTypes.Service.PAYMENT;
                            break;
                        case TEAM:
                            result[i] = AmTypes.Service.TEAM;
                            break;
                        case LOGIN:
                            result[i] = AmTypes.Service.LOGIN;
                            break;
                        default:
                            result[i] = AmTypes.Service.LOGIN;
                            break;
                    }
                }
            }
            return result;
        }

        /**
         * Same mapping in reverse. An AmTypes.Service constant not listed in the cases is stored
         * as LOGIN.
         */
        public static Service[] convertServices(AmTypes.Service... services) {
            Service[] result = null;
            if (services != null) {
                result = new Service[services.length];
                for (int i = 0; i < services.length; i++) {
                    final AmTypes.Service service = services[i];
                    switch (service) {
                        case PAYMENT:
                            result[i] = Service.PAYMENT;
                            break;
                        case TEAM:
                            result[i] = Service.TEAM;
                            break;
                        case LOGIN:
                            result[i] = Service.LOGIN;
                            break;
                        default:
                            result[i] = Service.LOGIN;
                            break;
                    }
                }
            }
            return result;
        }
    }
}
