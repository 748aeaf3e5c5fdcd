/*
 * Reports failures of account-provider queries, and related security errors, as analytics events
 * with diagnostic params. buildUriInfo gathers the queried URIs plus signing details for this
 * app's package. It adds the same details for the package whose provider owns the URI's authority,
 * with each key suffixed by " Resolver" or " Provider". Every report method fills a string map and
 * passes it to sendEvent. sendEvent calls AnalyticsReporter.trackAppEvent directly, so names get
 * the "AM_" prefix without going through AnalyticsEventReceiver.
 */
package com.yandex.auth.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.yandex.auth.AmConfig;
import com.yandex.auth.sync.AccountProviderLookup;
import com.yandex.auth.sync.MasterProviderFinder;
import com.yandex.auth.util.AppContext;
import com.yandex.auth.util.AuthUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class ErrorReporter {
    private static final String tag = AuthUtils.getClassName(ErrorReporter.class);

    /**
     * Number of Base64 characters of a public key kept in reports.
     */
    private static int publicKeyLength = 16;

    /**
     * Returns an empty map when the package is not found or the first certificate fails to parse;
     * a parse failure on a later signature keeps the entries already written.
     */
    private static Map<String, String> collectPackageInfo(PackageManager manager, String packageName) {
        Map<String, String> info = new HashMap<String, String>();

        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            boolean isDebuggable = AuthUtils.isDebuggable(packageInfo.applicationInfo);
            Signature[] signatures = packageInfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int j = 0; j < signatures.length; j++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[j].toByteArray());
                X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(stream);

                // only a prefix of the encoded public key is reported
                String key = Base64.encodeToString(x509Certificate.getPublicKey().getEncoded(), 0);
                // Keys of 16 characters or fewer are reported whole.
                if(key.length() > publicKeyLength)
                    key = key.substring(0, publicKeyLength);

                // The keys are the same for every signature, so with several signatures only the
                // last one's values remain.
                info.put("Debuggable", String.valueOf(isDebuggable));
                info.put("Serial number", x509Certificate.getSerialNumber().toString());
                info.put("Issuer", x509Certificate.getIssuerDN().toString());
                info.put("Public key", key);
                info.put("Package", packageName);
            }
        }
        catch(PackageManager.NameNotFoundException | CertificateException ignored) {}

        return info;
    }

    private static void putAllWithSuffix(Map<String, String> dst, Map<String, String> src, String suffix) {
        // Example: "Package" with suffix " Provider" becomes "Package Provider"; an existing key
        // with the same name is overwritten.
        for(Map.Entry<String, String> item : src.entrySet()) {
            dst.put(item.getKey()+suffix, item.getValue());
        }
    }

    private static HashMap<String, String> buildUriInfo(Uri uri, Uri basicUri) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("Extended uri", uri.toString());
        info.put("Basic uri", basicUri.toString());

        Context context = AppContext.getInstance();
        PackageManager packageManager = context.getPackageManager();
        Map<String, String> resolverInfo = collectPackageInfo(packageManager, context.getPackageName());
        // The resolver side is always this app's own package.
        putAllWithSuffix(info, resolverInfo, " Resolver");
        ProviderInfo providerInfo = AccountProviderLookup.findProviderByAuthority(packageManager, uri.getAuthority());
        Map<String, String> providerPackageInfo;
        // When no provider matches the authority, no " Provider" keys are added and the report
        // shows only resolver data.
        if(providerInfo != null) {
            providerPackageInfo = collectPackageInfo(packageManager, providerInfo.applicationInfo.packageName);
        }
        else
            providerPackageInfo = new HashMap<String, String>();
        putAllWithSuffix(info, providerPackageInfo, " Provider");
        return info;
    }

    public static void reportProviderSecurityException(Uri uri, Uri basicUri, SecurityException exception) {
        // Both URIs must be non-null, since toString is called on each.
        HashMap<String, String> info = buildUriInfo(uri, basicUri);
        info.put("Exception", exception.toString());
        sendEvent("Security exception in query content provider", info);
    }

    public static void reportNullCursor(Uri uri, Uri basicUri) {
        HashMap<String, String> info = buildUriInfo(uri, basicUri);
        sendEvent("Null cursor in query in content resolver", info);
    }

    public static void reportNoMatch(Uri uri, Context context) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("Uri", uri.toString());
        info.put("Calling package", context.getPackageName());
        sendEvent("No match in query in content provider", info);
    }

    /**
     * config and e must be non-null.
     */
    public static void reportNoIdentifiers(AmConfig config, Exception e) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("Package", config.getPackageName());
        info.put("Exception", e.toString());
        sendEvent("No identifiers", info);
    }

    public static void reportAccountSecurityException(SecurityException exception) {
        Context context = AppContext.getInstance();
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("Exception", exception.toString());
        info.put("Package", context.getPackageName());
        // Records this app's package next to the one MasterProviderFinder returns.
        info.put("Master package", new MasterProviderFinder(context).findPackageName());
        sendEvent("Security exception in query to system account user data", info);
    }

    public static void reportUnexpectedException(Exception exception) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("Exception", exception.toString());
        sendEvent("Unexpected exception", info);
    }

    private static void sendEvent(String eventName, HashMap<String, String> params) {
        if(params != null)
            new StringBuilder().append(eventName).append(params);
        // Names go straight to the tracker and are dropped when AuthHelper has no tracker.
        AnalyticsReporter.trackAppEvent(eventName, params);
    }
}
