/*
 * Hosts a WebView that opens a URL, given as intent data or as an extra and optionally sent by
 * POST, and routes each started page to a callback chosen by regular expressions read from extras.
 * loadIntentData builds the ordered pattern list, creates the WebView once and places it in the
 * layout's placeholder. onConfigurationChanged detaches the WebView, re-inflates the layout and
 * runs loadIntentData again, which reuses the existing WebView. PatternWebViewClient reads the
 * activity's patternHandlers on every onPageStarted. The static create*Intent factories fill the
 * extras loadIntentData expects, with success and failure patterns built from
 * ApiHosts.getDefaultRetPath().
 */
package com.yandex.auth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.yandex.auth.base.AmActivity;
import com.yandex.auth.core.ApiHosts;
import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.UrlPattern;
import com.yandex.auth.util.UrlPattern.UrlPatternCallback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/** spec for webview activity:
     <br>1. url provided as uri data or as string value with extra name "url".
     <br>2. post request data can be provided with extra name "post_data" as byte array.
     <br>3. failure and success patterns are optional regular expressions,
     passed as string extras "failure_pattern" and "success_pattern".
     <br>"exit_pattern" is handled the same way as "failure_pattern".
     <br>4. if no pattern is provided, ".*" is bound to the success handler.
     <br>5. the first pattern that matches a started page handles it.
**/
public class WebViewActivity extends AmActivity {
    
    /** type of login states, for which this activity would be called.
     */
    
    public enum LoginPurpose {
        /** cookie fetching
         */
        FETCH_COOKIE,
        
        /** login confirmation
         */
        CONFIRM_LOGIN,
        
        /** default when no request code is given
         */
        UNKNOWN,
        
        /** case when do bind for social account
         */
        SOCIAL_BIND,

        /** case when do external authentication
         */
        EXTERNAL_AUTHENTICATION
    }
    
    static final String TAG = AuthUtils.getClassName(WebViewActivity.class);
    
    /**
     * Created once by loadIntentData and kept across configuration changes, so the loaded page and
     * its client survive re-inflation of the layout.
     */
    private WebView webView;
    private FrameLayout placeholderView;
    
    /**
     * Stays UNKNOWN unless the extras carry a request_code, which every factory below sets.
     */
    LoginPurpose requestType = LoginPurpose.UNKNOWN;
    
    /**
     * url patterns, checked in order on every started page.
     */
    protected List<UrlPattern> patternHandlers = new LinkedList<UrlPattern>();
    
    /**
     * Receives pages matching success_pattern, or every page when no pattern was supplied;
     * failure_pattern and exit_pattern both go to failureHandler below.
     */
    private UrlPatternCallback successHandler = new AuthHelper(this);
    private UrlPatternCallback failureHandler = new WebViewCloseCallback(this);
    
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Also re-run from onConfigurationChanged, so everything in loadIntentData must tolerate a
      // second call on the same instance.
      loadIntentData();        
    }
    
    private void loadIntentData() {
        Intent callerIntent = getIntent();
        if (callerIntent == null) {
            return;
        }
        
        // A data URI wins over extras: when it is present the extras are not read at all, so there
        // is no POST body, no pattern from extras and no request_code, and a plain WebViewClient
        // that never consults patternHandlers is installed.
        String url = callerIntent.getDataString();
       
        Bundle bundle = callerIntent.getExtras();
        byte[] postData = null;
        PatternWebViewClient patternClient = null;
        
        if (url == null && bundle != null) {
            url = bundle.getString("url");
            postData = bundle.getByteArray("post_data");
            
            // Cleared because this runs again after every configuration change; without it each
            // rotation would append another copy of the same patterns.
            patternHandlers.clear();
            // The order of these calls is the match priority, since onPageStarted stops at the
            // first hit: a URL matching both the success and exit patterns goes to successHandler.
            addPatternFromExtra(bundle, "success_pattern", successHandler);
            addPatternFromExtra(bundle, "failure_pattern", failureHandler);
            addPatternFromExtra(bundle, "exit_pattern", failureHandler);
            if (bundle.containsKey("request_code")) {
                requestType = (LoginPurpose) bundle.getSerializable("request_code");
            }
            
            patternClient = new PatternWebViewClient();
        }
        
        // Fallback: with only a url extra the list becomes just .* mapped to successHandler, so
        // the very first started page is handed to it.
        if (patternHandlers.size() == 0) {
            addPattern(".*", successHandler);
        }
        
        // Without a URL from either source nothing is added to the placeholder and the activity
        // shows no page.
        if (url != null) {            
            WebViewClient client = patternClient != null ? patternClient : new WebViewClient();
            placeholderView = (FrameLayout) findViewById(R.id.webviewPlaceholder);
            // On a configuration change webView already exists, so it is only reattached; its
            // settings, client and loaded page come from the first call.
            boolean isNewWebView = webView == null;
            if (isNewWebView) {
                webView = new WebView(this);
                webView.setWebViewClient(client);
                WebSettings webSettings = webView.getSettings();
                // JavaScript is enabled, while file access, and content provider access on API 11
                // and above, are turned off.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowFileAccess(false);
                if (AuthUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                    webSettings.setAllowContentAccess(false);
                }

                if (AuthUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    // On API 21 and above rendering is forced to software and this WebView may
                    // accept third-party cookies.
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }

            	// When post_data is present the page is opened with an HTTP POST of those bytes;
            	// otherwise loadUrl issues a plain GET.
            	if (postData == null) {
                	webView.loadUrl(url);
	            } else {
	                webView.postUrl(url, postData);
	            }
	        }
	        
            placeholderView.addView(webView);
            // Below API 11 a CookieSyncManager instance is created for this context before cookies
            // are touched.
            if (Build.VERSION.SDK_INT < 11) {
                CookieSyncManager.createInstance(this);
            }
            // Cookies are wiped only when the WebView was just created, so a rotation mid-login
            // keeps the cookies the pages have set since.
            if (isNewWebView) {
                CookieManager.getInstance().removeAllCookie();
            }
        }
    }
    
    /**
     * A missing extra adds nothing, so each of the three patterns is optional.
     */
    private void addPatternFromExtra(Bundle bundle, String extraName, UrlPatternCallback callback) {
        String pattern = bundle.getString(extraName);
        if (pattern != null) {
            addPattern(pattern, callback);
        }
    }
    
    /**
     * The text is compiled here, so an invalid expression in an extra throws
     * PatternSyntaxException out of onCreate.
     */
    private void addPattern(String patternText, UrlPatternCallback callback) {
        Pattern pattern = Pattern.compile(patternText);
        patternHandlers.add(new UrlPattern(pattern, callback));
    }
    
    @Override
    protected final int getLayoutId() {
        return R.layout.am_webview;
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (webView != null) {
            // Removed first because a view that still has a parent cannot be added to the new
            // placeholder that loadIntentData looks up after setContentView.
            placeholderView.removeView(webView);
        }
        
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces the old placeholder; loadIntentData then finds the new one and
        // reattaches the same WebView to it.
        setContentView(R.layout.am_webview);
        loadIntentData();
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the WebView's back and forward history in the saved state; onRestoreInstanceState
        // hands the same bundle back to restoreState.
        webView.saveState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }
    
    /**
     * Installed only when the URL came from extras; it reads the owner's pattern list live, so
     * patterns rebuilt by a later loadIntentData take effect at once.
     */
    final class PatternWebViewClient extends WebViewClient {
        private WebViewActivity owner = WebViewActivity.this;
        
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning false lets the WebView load every navigated URL itself; matching is done
            // in onPageStarted instead.
            return false;
        }
        
        @Override
        public final void onPageStarted(
                final WebView view,
                final String url,
                final Bitmap favicon) {
            Iterator<UrlPattern> i = owner.patternHandlers.iterator();
            while (i.hasNext()) {
                UrlPattern pTuple = i.next();
                // matches() needs the whole URL to fit, not just a substring, and the loop breaks
                // after the first callback, so one page start triggers at most one handler.
                if (pTuple.pattern.matcher(url).matches()) {
                    pTuple.callback.onRedirect(url);
                    break;
                }
            }
        }
    }

    public static Intent createFetchCookieIntent(Context context, String url) {
        return createBaseIntent(context, url, LoginPurpose.FETCH_COOKIE);
    }
    
    public static Intent createSocialBindIntent(Context context, String url) {
        return createBaseIntent(context, url, LoginPurpose.SOCIAL_BIND);
    }
    
    public static Intent createConfirmLoginIntent(Context context, String url, byte[] postData) {
        // The exit pattern matches any URL that does not contain broker2/ anywhere, so a redirect
        // to a page without that segment reaches failureHandler unless the success or failure
        // pattern matched it first.
        return createIntent(context, url, postData, LoginPurpose.CONFIRM_LOGIN, "^((?!broker2/).)*$");
    }

    public static Intent createConfirmLoginIntentExceptSocial(Context context, String url, byte[] postData) {
        // Same as above, except that the exit pattern catches only URLs that do not contain
        // auth/social.
        return createIntent(context, url, postData, LoginPurpose.CONFIRM_LOGIN, "^((?!auth/social).)*$");
    }

    private static Intent createIntent(Context context, String url, byte[] postData, LoginPurpose purpose,
                                       String exitPattern) {
        Intent intent = createBaseIntent(context, url, purpose);
        // A null postData is stored as a null extra; getByteArray then returns null and
        // loadIntentData falls back to a GET.
        intent.putExtra("post_data", postData);
        intent.putExtra("exit_pattern", exitPattern);
        return intent;
    }

    private static Intent createBaseIntent(Context context, String url, LoginPurpose purpose) {
        // Both patterns begin with the default return path, so only pages under it can trigger the
        // success or failure callback through them.
        String successPattern = ApiHosts.getDefaultRetPath() + ".*status=ok.*";
        // The brackets form a character class, not a group: it matches when the first character
        // after status= is none of ( ? : o k ), so status=error matches and status=ok does not.
        String failurePattern = ApiHosts.getDefaultRetPath() + ".*status=[^(?:ok)].*";
        
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("success_pattern", successPattern);
        intent.putExtra("failure_pattern", failurePattern);
        // Stored as a Serializable enum, which loadIntentData casts back to LoginPurpose.
        intent.putExtra("request_code", purpose);
        return intent;
    }
}
