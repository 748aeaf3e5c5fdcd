/*
 * Assembles and carries account-manager configuration. A ConfigBuilder gathers settings into one
 * mutable ConfigData through chained setters, and build() checks per-service credentials before
 * wrapping that data in an AmConfig. Builders come from the prod or test factories, which need a
 * Context to find the account provider, or from copy constructors that start from existing data.
 * Static helpers move a configuration through Intents and Bundles: the whole ConfigData travels as
 * bytes under the "config" key. When that key is absent, configFromBundle layers individual
 * ParamKey entries over the default config.
 */
package com.yandex.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.yandex.android.appanalytics.AppAnalyticsTracker;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.AmTypes.Affinity;
import com.yandex.auth.AmTypes.Service;
import com.yandex.auth.AmTypes.Theme;
import com.yandex.auth.config.ClientConfig;
import com.yandex.auth.config.ConfigValidator;
import com.yandex.auth.config.ServiceSwitchMap;
import com.yandex.auth.core.DefaultConfigs;
import com.yandex.auth.core.StringDecoder;
import com.yandex.auth.sync.AccountProviderLookup;
import com.yandex.auth.util.AuthUtils;

public class ConfigBuilder {
    /**
     * Every setter below writes into this one object, and build() hands the same object to the
     * validator and then to the new AmConfig.
     */
    private ConfigData configData;
    /**
     * Only the private constructor sets this, so builders made by the copy constructors or inside
     * configFromBundle carry a null context into build().
     */
    private Context context;

    static {
        AuthUtils.getClassName(ConfigBuilder.class);
    }

    public ConfigBuilder(ConfigData configData) {
        // Builds a new ConfigData from the given one instead of holding the caller's instance.
        this.configData = new ConfigData(configData);
    }

    /**
     * Copy constructor for ConfigData
     * @param config
     */
    public ConfigBuilder(AmConfig config) {
        // Starts from the data inside an existing AmConfig, including its affinity, so the Yt
        // setters on this builder accept or reject values according to that config's affinity.
        this.configData = new ConfigData(config.configData);
    }

    /**
     * @param context
     * @param registerAsDebug - when set, the application is registered as not debuggable even if it is. Use this flag for debuggable variants of production apps
     * @param services
     * @return ConfigBuilder instance with production configuration
     */
    public static ConfigBuilder getProdBuilder(Context context, boolean registerAsDebug, Service... services) {
        // applyAffinity must run before setYtOauthHost, because every Yt setter throws unless the
        // affinity is already PROD.
        ConfigBuilder builder = new ConfigBuilder(context, registerAsDebug, services).applyAffinity(Affinity.PROD)
                .setOauthHost("oauth.mobile.provider.example").setRegistratorHost("registrator.mobile.provider.example")
                .setYtOauthHost("oauth.staff.provider.example");

        return builder;
    }


    public static ConfigBuilder getTestBuilder(Context context, boolean isDebug, Service... services) {
        // Sets no Yt host, since the Yt setters reject any affinity other than PROD.
        ConfigBuilder builder = new ConfigBuilder(context, isDebug, services).applyAffinity(Affinity.TEST)
                .setOauthHost("oauth.tst.mobile.provider.example")
                .setRegistratorHost("registrator.tst.mobile.provider.example");
        return builder;
    }

    /**
     * Each check here throws IllegalArgumentException: on a services array that
     * AuthUtils.isArrayEmpty reports as empty, or when no account provider is found for the
     * context.
     */
    private ConfigBuilder(Context context, boolean registerAsDebug, Service... services) {
        configData = new ConfigData();
        if (AuthUtils.isArrayEmpty(services)) {
            throw new IllegalArgumentException("Services variable is empty. Please specify appropriate values.");
        }

        this.context = context;
        configData.setServices(services);

        // registerAsDebug set to true forces the app to count as not debuggable. Otherwise the
        // flag comes from the debuggable bit of the application's ApplicationInfo.
        if (registerAsDebug) {
            configData.mIsDebugApp = false;
        } else {
            configData.mIsDebugApp = AuthUtils.isDebuggable(context.getApplicationInfo());
        }

        ProviderInfo provider = AccountProviderLookup.findProvider(context);
        if (provider == null) {
            throw new IllegalArgumentException("Can't find account provider for account manager.");
        }

        // The provider's authority is stored as the account contract authority.
        configData.mAccountContractAuthority = provider.authority;

        // The package name is always taken from the same context used for the provider lookup.
        setPackageName(context);
    }

    private ConfigBuilder applyAffinity(Affinity affinity) {
        configData.setAffinity(affinity);
        return this;
    }

    public ConfigBuilder setClientAuthority(String clientAuthority) {
        configData.mClientAuthority = clientAuthority;
        return this;
    }

    public ConfigBuilder setClientId(String clientId) {
        configData.mClientId = clientId;
        return this;
    }

    public ConfigBuilder setClientSecret(String clientSecret) {
        configData.mClientSecret = clientSecret;
        return this;
    }

    public ConfigBuilder setXtokenClientId(String clientId) {
        configData.mXtokenClientId = clientId;
        return this;
    }

    public ConfigBuilder setXtokenClientSecret(String clientSecret) {
        configData.mXtokenClientSecret = clientSecret;
        return this;
    }

    public ConfigBuilder setOauthHost(String host) {
        configData.mOauthHost = host;
        return this;
    }

    public ConfigBuilder setOauthSecure(boolean useSecureConnection) {
        configData.mOauthSecure = useSecureConnection;
        return this;
    }

    public ConfigBuilder setRegistratorHost(String host) {
        configData.mRegistratorHost = host;
        return this;
    }

    public ConfigBuilder setYtClientId(String ytClientId) {
        // Like the other Yt setters, this depends on the affinity set at construction or copied
        // from existing data, and fails fast instead of storing the value.
        if (configData.getAffinity() != Affinity.PROD) {
            throw new IllegalArgumentException("Corporate team is supported only in prod configurations of account manager");
        }
        configData.mYtClientId = ytClientId;
        return this;
    }

    public ConfigBuilder setYtClientSecret(String ytClientSecret) {
        if (configData.getAffinity() != Affinity.PROD) {
            throw new IllegalArgumentException("Corporate team is supported only in prod configurations of account manager");
        }
        configData.mYtClientSecret = ytClientSecret;
        return this;
    }

    public ConfigBuilder setYtXtokenClientId(String ytXtokenClientId) {
        if (configData.getAffinity() != Affinity.PROD) {
            throw new IllegalArgumentException("Corporate team is supported only in prod configurations of account manager");
        }
        configData.mYtXtokenClientId = ytXtokenClientId;
        return this;
    }

    public ConfigBuilder setYtXtokenClientSecret(String ytXtokenClientSecret) {
        if (configData.getAffinity() != Affinity.PROD) {
            throw new IllegalArgumentException("Corporate team is supported only in prod configurations of account manager");
        }
        configData.mYtXtokenClientSecret = ytXtokenClientSecret;
        return this;
    }

    public ConfigBuilder setYtOauthHost(String host) {
        if (configData.getAffinity() != Affinity.PROD) {
            throw new IllegalArgumentException("Corporate team is supported only in prod configurations of account manager");
        }
        configData.mYtOauthHost = host;
        return this;
    }

    public ConfigBuilder setYtOauthSecure(boolean useSecureConnection) {
        if (configData.getAffinity() != Affinity.PROD) {
            throw new IllegalArgumentException("Corporate team is supported only in prod configurations of account manager");
        }
        configData.mYtOauthSecure = useSecureConnection;
        return this;
    }

    public ConfigBuilder setPaymentClientId(String clientId) {
        configData.mPaymentClientId = clientId;
        return this;
    }

    public ConfigBuilder setPaymentClientSecret(String clientSecret) {
        configData.mPaymentClientSecret = clientSecret;
        return this;
    }

    public ConfigBuilder setPaymentOauthHost(String host) {
        configData.mPaymentOauthHost = host;
        return this;
    }

    public ConfigBuilder setPaymentOauthSecure(boolean useSecureConnection) {
        configData.mPaymentOauthSecure = useSecureConnection;
        return this;
    }

    /**
     * Public, so a caller can replace the package name that the private constructor read from its
     * context.
     */
    public ConfigBuilder setPackageName(Context context) {
        configData.mPackageName = context.getPackageName();
        return this;
    }

    public ConfigBuilder setTheme(Theme theme) {
        configData.setTheme(theme);
        return this;
    }

    public ConfigBuilder setAuthMode(int authMode) {
        configData.mAuthMode = authMode;
        return this;
    }

    public ConfigBuilder setSkipSingleAccount(boolean skipSingleAccount) {
        configData.mSkipSingleAccount = skipSingleAccount;
        return this;
    }

    public ConfigBuilder setShowSelectedAccount(boolean showSelectedAccount) {
        configData.mShowSelectedAccount = showSelectedAccount;
        return this;
    }

    public ConfigBuilder setSelectedAccount(String selectedAccount) {
        configData.mSelectedAccount = selectedAccount;
        return this;
    }

    /**
     * You can specify authenticator parameters with this method.
     * @param login
     * @param password
     * @param captchaAnswer
     */
    public ConfigBuilder setAuthenticatorParameters(String login, String password, String captchaAnswer) {
        // The login doubles as the selected account. Setting mSkipAccountList makes the flow go
        // straight to these credentials.
        configData.mSelectedAccount = login;
        configData.mSelectedPassword = password;
        configData.mCaptchaAnswer = captchaAnswer;
        configData.mSkipAccountList = true;
        return this;
    }

    /**
     * Use following method when you need login to same account with previous authenticator result.
     * If previous result was captcha request, authenticator argument can be filled with following keys:
     * captchaKey, captchaImage.
     * If previous result was error, this argument can be filled with followin keys:
     * errorCode, errorMessage.
     */
    public ConfigBuilder setPreviousAuthenticatorResult(Bundle authenticator) {
        // A missing key yields 0 from getInt and null from getString. For example, a bundle
        // holding only captchaKey leaves mErrorCode at 0 and mErrorMessage null.
        if (authenticator != null) {
            configData.mErrorCode = authenticator.getInt("errorCode");
            configData.mErrorMessage = authenticator.getString("errorMessage");
            configData.mCaptchaKey = authenticator.getString("captchaKey");

            Bitmap bitmap = authenticator.getParcelable("captchaImage");
            // The captcha Bitmap is stored as PNG bytes produced by AuthUtils.bitmapToPng, and an
            // absent image stores null.
            configData.mCaptchaImage = bitmap != null ? AuthUtils.bitmapToPng(bitmap) : null;
        }

        // Runs even when authenticator is null, so calling this always skips the account list.
        configData.mSkipAccountList = true;
        return this;
    }

    public ConfigBuilder setRetailToken(String retailToken) {
        configData.mRetailToken = retailToken;
        return this;
    }

    public ConfigBuilder setDeviceId(String deviceId) {
        configData.mDeviceId = deviceId;
        return this;
    }

    public ConfigBuilder setUuid(String uuid) {
        configData.mUuid = uuid;
        return this;
    }

    public ConfigBuilder setClid(String clid) {
        configData.mClid = clid;
        return this;
    }

    public ConfigBuilder setGeoLocation(String geoLocation) {
        configData.mGeoLocation = geoLocation;
        return this;
    }

    public ConfigBuilder setAppVersion(String appVersion) {
        configData.mAppVersion = appVersion;
        return this;
    }

    public ConfigBuilder setHandleLinksSelf(boolean value) {
        configData.mHandleLinksSelf = value;
        return this;
    }

    public ConfigBuilder setAnalyticsTracker(AppAnalyticsTracker appAnalyticsTracker) {
        // Writes a static field on AuthHelper instead of configData. The tracker takes effect for
        // the whole process at once and is not carried by toBundle or putToIntent.
        AuthHelper.analyticsTracker = appAnalyticsTracker;
        return this;
    }

    public ConfigBuilder setIdentifierProvider(StartupClientIdentifierProvider identifierProvider) {
        // Also static on AuthHelper, so it is shared across all builders and configs and is not
        // serialized.
        AuthHelper.startupIdentifierProvider = identifierProvider;
        return this;
    }

    public AmConfig build() {
        // The validator gets the builder's live configData and context and exposes the
        // ClientConfig whose values are checked below.
        ConfigValidator validator = new ConfigValidator(context, configData);
        ConfigValidator.checkContext(validator.context);
        ClientConfig config = validator.config;
        // every requested service must have its credentials filled in
        for (Service service : config.getServices()) {
            // The generated switch map turns each Service ordinal into a case number. Case 1
            // checks the main and xtoken credentials, case 2 the payment pair, and case 3 the four
            // Yt values plus the PROD affinity. Any other number, including 0 for an unmapped
            // service, checks nothing.
            switch (ServiceSwitchMap.$SwitchMap$com$yandex$auth$AmTypes$Service[service.ordinal()]) {
                case 1:
                    validator.requireValue("client id", config.getClientId());
                    validator.requireValue("client secret", config.getClientSecret());
                    validator.requireValue("xtoken client id", config.getXtokenClientId());
                    validator.requireValue("xtoken client secret", config.getXtokenClientSecret());
                    break;
                case 2:
                    validator.requireValue("payment client id", config.getPaymentClientId());
                    validator.requireValue("payment client secret", config.getPaymentClientSecret());
                    break;
                case 3:
                    validator.requireValue("corporate team client id", config.getYtClientId());
                    validator.requireValue("corporate team client secret", config.getYtClientSecret());
                    validator.requireValue("corporate team xtoken client id", config.getYtXtokenClientId());
                    validator.requireValue("corporate team xtoken client secret", config.getYtXtokenClientSecret());
                    // The Yt setters already throw outside PROD. This catches data copied in with
                    // Yt service but another affinity, and passes isDebugApp to reportError.
                    if (config.getAffinity() != Affinity.PROD) {
                        ConfigValidator.reportError(config.isDebugApp(),
                                "Corporate team is supported only in prod configurations");
                    }
                    break;
                default:
                    break;
            }
        }

        // The AmConfig is made from this builder's configData, not from the validator's
        // ClientConfig.
        return new AmConfig(configData);
    }

    public static AmConfig configFromActivityIntent(Activity activity) {
        Intent intent = activity.getIntent();
        // Falls back to the default config when the activity has no intent or the intent has no
        // extras.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                return ConfigBuilder.configFromBundle(extras);
            }
        }
        return DefaultConfigs.getDefaultConfig();
    }

    public static AmConfig configFromBundle(Bundle bundle) {
        AmConfig amConfig;
        // A "config" entry, as written by toBundle or putToIntent, takes priority, and every
        // individual ParamKey entry is then ignored.
        if (bundle != null && bundle.containsKey("config")) {
            ConfigData data = ConfigData.fromBytes(bundle.getByteArray("config"));
            amConfig = new AmConfig(data);
        } else {
            AmConfig defaultConfig = DefaultConfigs.getDefaultConfig();
            // The default config is the base, and only the keys present in the bundle override it.
            // A null bundle yields the default settings passed through build().
            ConfigBuilder builder = new ConfigBuilder(defaultConfig.configData);

            if (bundle != null) {
                new StringBuilder("Start putFromBundle(): ").append(bundle);

                String key = ParamKey.THEME.name();
                if (bundle.containsKey(key)) {
                    String themeValue = bundle.getString(key);
                    // The string is upper-cased before Theme.getValue, so "kit" and "KIT" pick the
                    // same theme. A null string is passed on as null.
                    builder.setTheme(Theme.getValue(themeValue != null ? themeValue.toUpperCase() : themeValue));
                }
                key = ParamKey.clientId.name();
                if (bundle.containsKey(key)) {
                    // Client id and client secret are passed through StringDecoder.decode, while
                    // the other string keys are stored as read.
                    builder.setClientId(StringDecoder.decode(bundle.getString(key)));
                }
                key = ParamKey.clientSecret.name();
                if (bundle.containsKey(key)) {
                    builder.setClientSecret(StringDecoder.decode(bundle.getString(key)));
                }
                key = ParamKey.MODE_EXTRA.name();
                if (bundle.containsKey(key)) {
                    builder.setAuthMode(AuthUtils.getIntFromBundle(bundle, key));
                }

                key = ParamKey.APP_VERSION.name();
                if (bundle.containsKey(key)) {
                    builder.setAppVersion(bundle.getString(key));
                }

                key = ParamKey.APP_CLID.name();
                if (bundle.containsKey(key)) {
                    builder.setClid(bundle.getString(key));
                }

                key = ParamKey.DEVICE_ID.name();
                if (bundle.containsKey(key)) {
                    builder.setDeviceId(bundle.getString(key));
                }

                key = ParamKey.APP_UUID.name();
                if (bundle.containsKey(key)) {
                    builder.setUuid(bundle.getString(key));
                }

                key = ParamKey.GEO_LOCATION.name();
                if (bundle.containsKey(key)) {
                    builder.setGeoLocation(bundle.getString(key));
                }

                key = ParamKey.KIT.name();
                if (bundle.containsKey(key)) {
                    // Read after THEME, so KIT set to true overrides any THEME value. KIT set to
                    // false leaves the theme unchanged.
                    boolean useKit = bundle.getBoolean(key, false);
                    if (useKit) {
                        builder.setTheme(Theme.KIT);
                    }
                }

                key = ParamKey.RETAIL_TOKEN.name();
                if (bundle.containsKey(key)) {
                    builder.setRetailToken(bundle.getString(key));
                }
            }

            amConfig = builder.build();
            // Only configs built from individual keys get debugEnabled. A config restored from
            // "config" bytes keeps whatever its data carries.
            amConfig.debugEnabled = true;
        }

        return amConfig;
    }

    public static void putToIntent(ClientConfig config, Intent intent) {
        // Uses the same "config" key that configFromBundle checks first, so an intent built this
        // way is restored whole through configFromActivityIntent.
        intent.putExtra("config", config.toBytes());
    }

    public static Bundle toBundle(AmConfig config) {
        Bundle bundle = new Bundle();
        // Bundle counterpart of putToIntent, serializing the AmConfig's ConfigData instead of a
        // ClientConfig.
        bundle.putByteArray("config", config.configData.toBytes());
        return bundle;
    }

    public static Bundle getBundleWithOldAuthToken(String token) {
        Bundle bundle = new Bundle();
        // The token goes under the clientSecret key, so configFromBundle decodes it with
        // StringDecoder and stores it as the client secret.
        bundle.putString(ParamKey.clientSecret.name(), token);
        return bundle;
    }

    public static void putOldClientIdToBundle(String clientId, Bundle bundle) {
        // Skipped when "config" is present, because configFromBundle then reads only the
        // serialized data and would never see this key.
        if (!bundle.containsKey("config")) {
            bundle.putString(ParamKey.clientId.name(), clientId);
        }
    }

    /**
     * configFromBundle looks up each constant by name() as a bundle key. The mixed casing is part
     * of those keys, so renaming a constant changes which bundle entries are read.
     */
    public static enum ParamKey {
        clientId,
        clientSecret,
        THEME,
        MODE_EXTRA,
        KIT,

        APP_VERSION,
        APP_CLID,
        APP_UUID,
        DEVICE_ID,
        GEO_LOCATION,
        REGISTRATION_TYPE,

        RETAIL_TOKEN
    }
}
