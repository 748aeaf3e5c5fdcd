/*
 * Adds postUrl to Robolectric's web view shadow. The posted bytes are kept in a package-visible
 * field, and the URL goes to the shadow's loadUrl, so getLastLoadedUrl reports it.
 */
package ru.yandex.golem;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view has no postUrl; Android's posts the data and loads the page. This one
 * records both, so that a test can play the page as the web view would load it.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {

	byte[] postData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		this.postData = postData;
		loadUrl(url);
	}
}
