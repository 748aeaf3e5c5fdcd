/*
 * Static helpers for the account library: they build AccountManager result bundles, parse stored
 * account extra data, adjust windows and text views, clear saved registration data and compare
 * package signatures. An instance acts as the UrlPattern callback of one WebViewActivity. On a
 * matched redirect, onRedirect either returns the URL as ret_path or, when fetching a cookie,
 * pulls out Session_id and the base host and finishes the activity with them. Shared static state
 * is the default ResultReceiver, the weak current-activity reference and the analytics handles.
 * Text-change detection needs saveTextTag to run before hasTextChanged.
 */
package com.yandex.auth;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.yandex.android.appanalytics.AppAnalyticsTracker;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.analytics.AnalyticsEventReceiver;
import com.yandex.auth.analytics.DeviceIdentifiers;
import com.yandex.auth.analytics.IdentifiersFuture;
import com.yandex.auth.analytics.StartupIdentifiersReceiver;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.password.CaptchaAuthResult;
import com.yandex.auth.data.DataSerializer;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.data.impl.ExtraValue;
import com.yandex.auth.data.impl.JsonSerializer;
import com.yandex.auth.data.impl.LazyExtraData;
import com.yandex.auth.data.impl.MapExtraData;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.reg.RegistrationPrefs;
import com.yandex.auth.social.SocialAccount;
import com.yandex.auth.sync.database.AccountDatabaseContract;
import com.yandex.auth.util.AccountTypes;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.ShowMessageRunnable;
import com.yandex.auth.util.UriUtils;
import com.yandex.auth.util.UrlClickSpan;
import com.yandex.auth.util.UrlPattern;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class AuthHelper implements UrlPattern.UrlPatternCallback {

    /**
     * Receiver returned by getDefaultReceiver when set; while it is null, that method falls back
     * to the shared AnalyticsEventReceiver instance.
     */
    public static ResultReceiver defaultReceiver;
    public static AppAnalyticsTracker analyticsTracker;
    public static StartupClientIdentifierProvider startupIdentifierProvider;

    /**
     * The activity whose result onRedirect sets and which it finishes; fixed at construction.
     */
    private WebViewActivity activity;

    /**
     * @return the log tag of a class of this library
     */
    public static String buildTag(Class<?> clazz) {
        // For example AuthHelper.class gives "AM_AuthHelper"; only the simple name is used, so
        // same-named classes in different packages share a tag.
        return "AM_" + clazz.getSimpleName();
    }

    /**
     * Starts from createAuthBundle (error code, status message, certificates) and adds the captcha
     * key URL and image only when the status asks for a captcha, either the first time or after a
     * wrong answer; any other status gets no captcha entries.
     */
    public static Bundle createPasswordBundle(CaptchaAuthResult result) {
        Bundle bundle = createAuthBundle(result);
        String status = result.status;
        if ("captcha required".equals(status)
                || "wrong captcha".equals(status)) {
            bundle.putString("captchaKey", result.captchaUrl);
            bundle.putParcelable("captchaImage",
                                 result.captchaImage);
        }
        return bundle;
    }

    public static ExtraDataBase.ValueEntry createAccountData(final long timeCreated,
                                                             final String privateToken) {
        return new ExtraValue(timeCreated, privateToken);
    }

    /**
     * Cuts one square icon per account from a sprite laid out as a vertical strip: tiles are
     * tileWidth pixels tall with a 10 pixel gap, and an account with id n starts at row (tileWidth
     * + 10) * (n - 1). For example tileWidth 48 and id 3 read rows 116 to 163 from column 0. An id
     * below 1 gives a negative offset, which getPixels rejects, and the sprite must be at least
     * tileWidth wide.
     */
    public static void cropBitmapTiles(Collection<SocialAccount> accounts,
                                       Bitmap allIcons,
                                       final int tileWidth) throws JSONException,
        IOException {
        for (SocialAccount account : accounts) {
            int currentTileOffset = (tileWidth + 10) * (account.id - 1);
            int[] res = new int[tileWidth * tileWidth];
            // Offset 0 with stride tileWidth packs the tile row after row into res, matching the
            // width later passed to createBitmap.
            allIcons.getPixels(res,
                               0,
                               tileWidth,
                               0,
                               currentTileOffset,
                               tileWidth,
                               tileWidth);
            account.icon = Bitmap.createBitmap(res,
                                               tileWidth,
                                               tileWidth,
                                               allIcons.getConfig());
        }
    }

    public static ExtraDataBase createStringAccountData(String userData) {
        return new LazyExtraData(userData);
    }

    /**
     * Class.forName also initializes the class; only ClassNotFoundException counts as unavailable,
     * while other loading errors propagate to the caller.
     */
    public static boolean isClassAvailable(String className) {
        boolean res = false;
        try {
            Class.forName(className);
            res = true;
        } catch (ClassNotFoundException ignored) {
        }
        return res;
    }

    /**
     * Uses the standard AccountManager error keys so the bundle can be handed back as an
     * authenticator result.
     */
    public static Bundle createErrorBundle(int errorCode, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        return bundle;
    }

    public static Bundle createAccountBundle(String name,
                                             String type,
                                             String password) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_AUTHTOKEN, password);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, type);
        return result;
    }

    /**
     * Registers a fresh future with the shared StartupIdentifiersReceiver, then sends code 101 to
     * resultReceiver with a copy of that receiver under "receiver" so the identifiers can come
     * back to it; the calling thread then blocks for up to five seconds on the future.
     */
    public static DeviceIdentifiers requestAnalyticsData(ResultReceiver resultReceiver) throws Exception {
        IdentifiersFuture idFuture = new IdentifiersFuture();
        StartupIdentifiersReceiver reciever = StartupIdentifiersReceiver.getInstance();
        // The receiver holds the future only weakly; the local idFuture keeps it reachable until
        // the wait below returns.
        reciever.futures.add(new WeakReference<IdentifiersFuture>(idFuture));

        Bundle resultData = new Bundle();
        resultData.putParcelable("receiver", AuthUtils.copyResultReceiver(reciever));
        resultReceiver.send(101, resultData);

        return idFuture.awaitIdentifiersWithTimeout(5, TimeUnit.SECONDS);
    }

    /**
     * Checks the grant of the named package, which need not be the calling app.
     */
    public static boolean hasPhoneStatePermission(PackageManager pm, String pkgName) {
        return pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
                pkgName) == PackageManager.PERMISSION_GRANTED;
    }
    public static ExtraDataBase deserializeAccountData(String serializedUserdata) {
        ExtraDataBase userdata;
        try {
            DataSerializer serializator;
            if (serializedUserdata == null) {
                serializator = new JsonSerializer();
            } else if (serializedUserdata.startsWith("@") && serializedUserdata.length() >= 4) {
                String serTypeCode = serializedUserdata.substring(0, 4);
                if ("@jsn".equals(serTypeCode)) {
                    serializator = new JsonSerializer();
                } else {
                    serializator = null;
                }
            } else {
                serializator = new JsonSerializer();
            }

            if (serializedUserdata == null) {
                userdata = createEmptyAccountData();
            } else {
                if (serializedUserdata.startsWith("@")) {
                    if (serializedUserdata.length() < 4) {
                        throw new DataSerializer.FormatException("Serializator code must be length of 4");
                    }
                    // Strips the four character code so the serializer sees only the payload.
                    serializedUserdata = serializedUserdata.substring(4, serializedUserdata.length());
                }
                userdata = serializator.deserialize(serializedUserdata);
            }
        } catch (Exception ignored) {
            userdata = createAccountDataFromMap(new HashMap<String, ExtraDataBase.ValueEntry>());
        }
        return userdata;
    }

    public static ResultReceiver getDefaultReceiver() {
        return defaultReceiver == null ? AnalyticsEventReceiver.getInstance() : defaultReceiver;
    }

    /**
     * When useException is true the message is thrown as IllegalStateException, wrapping cause if
     * present, and nothing is logged; otherwise it is only logged at error level with cause, which
     * may be null.
     */
    public static void logOrThrow(String tag, String message, boolean useException, Exception cause) {
        if (useException) {
            if (cause == null) {
                throw new IllegalStateException(message);
            } else {
                throw new IllegalStateException(message, cause);
            }
        }

        Log.e(tag, message, cause);
    }

    public static ExtraDataBase createAccountDataFromMap(Map<String, ExtraDataBase.ValueEntry> usedData) {
        return new MapExtraData(usedData);
    }

    /**
     * Replaces any earlier reference; passing null makes getCurrentActivity return null.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        AuthHelper.currentActivity = new WeakReference<Activity>(currentActivity);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void addWindowFlags(Dialog dialog, int flag) {

        // Below Ice Cream Sandwich the dialog is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Reads the yandexFlags field of the layout params by name through AuthUtils;
            // Integer.MIN_VALUE from getIntField is treated as no usable field, and then neither
            // the dim amount nor the flags change.
            int yandexFlags = AuthUtils.getIntField(params, "yandexFlags");

            if (yandexFlags != Integer.MIN_VALUE) {
                window.setDimAmount(1.0f);

                // ORs the flag into the existing bits and writes the params back so the window
                // applies them.
                AuthUtils.setIntField(params, "yandexFlags", yandexFlags | flag);
                window.setAttributes(params);
            }
        }
    }

    /**
     * The raw status string serves as the error message, and AccountTypes maps it to the error
     * code; certificates go under KEY_USERDATA only when the copy is non-null.
     */
    public static Bundle createAuthBundle(AuthResult result) {
        String status = result.status;
        int errorCode = AccountTypes.getErrorCode(status);
        String errorMessage = status;
        X509Certificate[] userData = AuthUtils.copyCertificates(result.certificates);

        Bundle res = AuthHelper.createErrorBundle(errorCode, errorMessage);
        if (userData != null) {
            res.putSerializable(AccountManager.KEY_USERDATA, userData);
        }
        return res;
    }

    /**
     * Each call passes a new empty map, so separate results start with separate storage.
     */
    public static ExtraDataBase createEmptyAccountData() {
        return createAccountDataFromMap(new HashMap<String, ExtraDataBase.ValueEntry>());
    }

    /**
     * Held weakly so that a finished activity can still be collected.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * @return the activity set last, or null if none was set or it was already collected.
     */
    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * Content URI for the account table, built from the authority that AccountDatabaseContract
     * reports and the path "account".
     */
    public static Uri getAccountUri() {
        return UriUtils.buildContentUri(AccountDatabaseContract.getAuthority(), "account");
    }

    /**
     * Safely check is sender is trusted or not.
     * Chek signature of external and own packages.
     * @param allowEmpty Allow or disallow package with unknown signature.
     * @return true if signatures equals or sender is unknown and allowed.
     */
    public static boolean isTrustedSender(Context context, Intent request, boolean allowEmpty) {
        boolean allowRetrieve = false;

        // The package name is the scheme-specific part of the intent data, so
        // "package:com.example.app" yields "com.example.app"; with no data or no such part the
        // result is false.
        Uri uri = request.getData();
        if (uri != null && uri.getSchemeSpecificPart() != null) {
            String pkgName = uri.getSchemeSpecificPart();
            PackageManager pm = context.getPackageManager();
            String ourPkg = context.getPackageName();
            // checkSignatures compares the signing certificates of our package with the other one;
            // SIGNATURE_UNKNOWN_PACKAGE comes back when either is not installed, and that case
            // passes only when allowEmpty is set.
            int result = pm.checkSignatures(ourPkg, pkgName);

            allowRetrieve = result == PackageManager.SIGNATURE_MATCH || (allowEmpty && result == PackageManager.SIGNATURE_UNKNOWN_PACKAGE);
        }

        return allowRetrieve;
    }

    /**
     * A null activity or text makes this a no-op; otherwise the message runnable is posted to the
     * activity's UI thread, so callers may be on any thread.
     */
    public static void showMessageOnUiThread(Activity activity, String text) {
        if(activity != null && text != null) {
            activity.runOnUiThread(new ShowMessageRunnable(activity, text));
        }
    }

    /**
     * Sets bit 1 in the yandexFlags field of the activity window's layout params and keeps the
     * existing bits; when getIntField returns Integer.MIN_VALUE nothing changes.
     */
    public static void setYandexWindowFlag(final Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        int yandexFlags = AuthUtils.getIntField(params, "yandexFlags");
        if (yandexFlags != Integer.MIN_VALUE) {
            int LAYOUT_SMART_FULLSCREEN = 1;
            AuthUtils.setIntField(params, "yandexFlags", (yandexFlags | LAYOUT_SMART_FULLSCREEN));
        }
    }

    /**
     * Pairs a fixed service id with its logo drawable; the other create...Provider methods follow
     * the same form with their own ids.
     */
    public static ExternalServiceInfo createOutlookProvider() {
        return new ExternalServiceInfo(5, R.drawable.am_external_logo_outlook);
    }

    public static SharedPreferences getRegistrationPreferences() {
        // Mode 0 is Context.MODE_PRIVATE; clearRegistrationForm empties the form keys of this same
        // preferences file.
        return AppContext.getInstance().getSharedPreferences("registration_data", 0);
    }

    public static ExternalServiceInfo createRamblerProvider() {
        return new ExternalServiceInfo(4, R.drawable.am_external_logo_rambler);
    }

    /**
     * Removes every saved registration field, the captcha state and the track id through one
     * editor and commits synchronously, then clears the stored login suggestions and hint
     * questions list through RegistrationPrefs.
     */
    public static void clearRegistrationForm() {
        SharedPreferences registrationPrefs = getRegistrationPreferences();
        SharedPreferences.Editor edit = registrationPrefs.edit();
        edit.remove("registration.form.language");
        edit.remove("registration.form.display_language");
        edit.remove("registration.form.country");
        edit.remove("registration.form.first_name");
        edit.remove("registration.form.last_name");
        edit.remove("registration.form.service");
        edit.remove("registration.form.login");
        edit.remove("registration.form.login.suggested");
        edit.remove("registration.form.password");
        edit.remove("registration.form.retype_password");
        edit.remove("registration.form.recovery.type");
        edit.remove("registration.form.question");
        edit.remove("registration.form.question.code");
        edit.remove("registration.form.question.custom");
        edit.remove("registration.form.phone");
        edit.remove("registration.form.phone.code");
        edit.remove("registration.form.answer");

        edit.remove("registration.form.captcha.key");
        edit.remove("registration.form.captcha.response");

        edit.remove("registration.form.recovery.type");
        edit.remove("registration.form.track_id");
        edit.commit();

        RegistrationPrefs.removeStringList(registrationPrefs, "registration.form.login.suggestions");
        RegistrationPrefs.removeStringList(registrationPrefs, "registratinon.form.hint.questions");
    }

    public static ExternalServiceInfo createYahooProvider() {
        return new ExternalServiceInfo(2, R.drawable.am_external_logo_yahoo);
    }

    public static ExternalServiceInfo createYandexProvider() {
        return new ExternalServiceInfo(0, R.drawable.am_external_logo_yandex);
    }

    /**
     * Splits the buttons into full rows of the resource row length plus one final row with the
     * remainder, which is always appended, even when zero. For example 7 buttons in rows of 3 give
     * [3, 3, 1], and 6 give [3, 3, 0]. The resource value must be positive because it is used as a
     * divisor.
     */
    public static List<Integer> buildSocialButtonRows(Fragment fragment, int buttons) {
        List<Integer> res = new ArrayList<Integer>();
        int rowLength = fragment.getResources().getInteger(R.integer.am_social_max_buttons_in_row);
        int fullRows = buttons / rowLength;
        int lastRowLength = buttons % rowLength;
        for (int i = 0; i < fullRows; i++) {
            res.add(rowLength);
        }
        res.add(lastRowLength);
        return res;
    }

    /**
     * Saves the current text as a baseline under the tag_text key for hasTextChanged to compare
     * against; views that are not TextViews are ignored.
     */
    public static void saveTextTag(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            v.setTag(ru.yandex.golem.R.id.tag_text, tv.getText().toString());
        }
    }
    public static void clearTextTag(View v) {
        if (v instanceof TextView) {
            v.setTag(ru.yandex.golem.R.id.tag_text, null);
        }
    }

    /**
     * Returns true at the first non-null view whose text differs from its saved tag or that has no
     * saved tag; null views are skipped, so no views or only null views give false.
     */
    public static boolean hasTextChanged(TextView... views) {
        boolean res = false;
        for (TextView view : views) {
            if (view != null) {
                String text = view.getText().toString();
                Object val = view.getTag(ru.yandex.golem.R.id.tag_text);
                res = val == null || !val.equals(text);
                if (res) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * A null view is skipped and gives false.
     */
    public static boolean hasSingleTextChanged(final TextView view) {
        return hasTextChanged(view);
    }

    /**
     * Shows the dialog only when no fragment with this tag exists yet, so repeated calls do not
     * stack copies; the show goes on the back stack so Back dismisses it. When one exists, the
     * begun transaction is left uncommitted.
     */
    public static void showDialogOnce(FragmentManager manager, DialogFragment dialog, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(tag);
        if (old == null) {
            transaction.addToBackStack(null);
            dialog.show(transaction, tag);
        }
    }


    /**
     * The TextView's text must be Spannable or the cast throws. Each URLSpan is replaced over the
     * same range by a UrlClickSpan for its URL, with flags 0, and the text is set again so the
     * view picks up the new spans.
     */
    public static void wrapUrlSpans(TextView textView) {
        Spannable spanText = (Spannable) textView.getText();
        Spannable res = spanText;
        int textLength = spanText.length();
        URLSpan[] urlSpans = res.getSpans(0, textLength, URLSpan.class);
        for (URLSpan span : urlSpans) {
            int start = res.getSpanStart(span);
            int end = res.getSpanEnd(span);
            res.removeSpan(span);

            res.setSpan(new UrlClickSpan(span.getURL()), start, end, 0);
        }
        textView.setText(res);
    }


    /**
     * Colors only the first character red; an empty prefix makes setSpan throw, because the range
     * 0 to 1 lies outside the text.
     */
    public static Spannable createForegroundText(String prefix) {
        Spannable res = new SpannableString(prefix);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        int pos = 1;
        res.setSpan(colorSpan, 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return res;
    }

    /**
     * Asks the parent of version to lay out again and, when that parent is a View, to redraw; a
     * view without a parent is left alone.
     */
    public static void requestLayoutParent(View version) {
        ViewParent parent = version.getParent();
        if (parent != null) {
            parent.requestLayout();
            if (parent instanceof View) {
                ((View) parent).invalidate();
            }
        }
    }

    /**
     * Keeps the adjust bits and other high bits of the current mode and replaces the low three
     * state bits: hidden when args is null, unchanged otherwise. For example, with current mode
     * 0x15 (adjust resize plus always visible) and null args, the OR gives 0x17, the XOR gives
     * 0x10, and the OR with hidden (2) gives 0x12.
     */
    public static void setSoftInputModeFromBundle(Activity activity, Bundle args) {
        Window window = activity.getWindow();
        final int STATE_BITS = 0x00000007;
        int softInputMode = window.getAttributes().softInputMode;
        int softInput;
        if (args == null) {
            softInput = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        } else {
            softInput = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        }
        // clear the low state bits before applying the new state
        softInputMode = softInputMode | STATE_BITS;
        softInputMode ^= STATE_BITS;
        window.setSoftInputMode(softInput | softInputMode);
    }

    /**
     * Package-private; each instance is bound to one WebViewActivity as its redirect callback.
     */
    AuthHelper(WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Any purpose other than FETCH_COOKIE or UNKNOWN returns the redirect URL as ret_path with
     * RESULT_OK and finishes; those two purposes instead look for a Session_id cookie for the URL.
     */
    @Override
    public final void onRedirect(String url) {
        WebViewActivity webActivity = activity;
        if (webActivity.requestType != WebViewActivity.LoginPurpose.FETCH_COOKIE && webActivity.requestType != WebViewActivity.LoginPurpose.UNKNOWN) {
            if (webActivity.requestType != WebViewActivity.LoginPurpose.UNKNOWN) {
                Bundle result = new Bundle();
                result.putString("ret_path", url);
                webActivity.setResult(Activity.RESULT_OK, new Intent().putExtras(result));
                webActivity.finish();
            }
        } else {
            // Flushes the WebView's cookies so getCookie sees the latest ones.
            CookieSyncManager.getInstance().sync();
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                // Cookie names are trimmed and matched without regard to case; the value is taken
                // as is after the first "=", so a value that contains "=" stays whole, and only
                // the first match is used.
                String[] cookieParts = cookies.split(";");
                String sessionId = null;
                for (String cookiePart : cookieParts) {
                    String[] pair = cookiePart.split("=", 2);
                    if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("Session_id")) {
                        sessionId = pair[1];
                        break;
                    }
                }

                // keep only the last two labels of the host
                String host = Uri.parse(url).getHost();
                // For example "a.b.example.com" becomes "example.com"; a host with a single label
                // is kept as is.
                String[] labels = host.split("\\.");
                if (labels.length >= 2) {
                    host = labels[labels.length - 2] + "." + labels[labels.length - 1];
                }

                // Without a session id nothing is returned and the activity stays open.
                if (sessionId != null) {
                    // All cookies are wiped and the placeholder view is hidden before the session
                    // id and host are returned and the activity finishes.
                    CookieManager.getInstance().removeAllCookie();
                    webActivity.findViewById(R.id.webviewPlaceholder).setVisibility(View.INVISIBLE);
                    Bundle result = new Bundle();
                    result.putString("session_id", sessionId);
                    result.putString("host", host);
                    webActivity.setResult(Activity.RESULT_OK, new Intent().putExtras(result));
                    webActivity.finish();
                }
            }
        }
    }
}
