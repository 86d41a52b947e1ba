/*
 * Abstract activity that shows one page in a WebView found under R.id.emc_id_activity_webview.
 * onCreate clears that view's cache, history and form data, and turns off caching and form saving
 * with JavaScript enabled. It then loads the URL from the EXTRA_WEB_URL extra, sending the headers
 * from getHeaders(). A WebViewClient logs each page event and calls onRequestBegin or onRequestEnd
 * around it. It then forwards the event to the subclass hooks: abstract page start and finish, URL
 * override, and optional error callbacks. Back presses move through the WebView history before
 * leaving the activity.
 */
package com.garnotec.android.sdk.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.IntentUtils;

import java.util.Map;

public abstract class EMCWebViewActivity extends EMCApplicationActivity {

	private WebView webView;

	protected static final String LOG_NAME = "WEB_VIEW";

	/**
	 * EMCWebContentPresenter puts the target URI here when it starts a fallback activity.
	 */
	public static final String EXTRA_WEB_URL = "com.garnotec.android.sdk.app.EMCWebViewActivity.EXTRA_WEB_URL";
	public static final String EXTRA_WEB_TITLE = "com.garnotec.android.sdk.app.EMCWebViewActivity.EXTRA_WEB_TITLE";

	/**
	 * Sent with the first loadUrl in onCreate.
	 */
	protected abstract Map<String, String> getHeaders();

	protected String getUrl() {
		return IntentUtils.getIntentStringExtra(getIntent(),
				EXTRA_WEB_URL);
	}

	protected String getWebTitle() {
		return IntentUtils.getIntentStringExtra(getIntent(),
				EXTRA_WEB_TITLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View content = findViewById(R.id.emc_id_activity_webview);
		// findViewById returns null when no view has the id, which also fails the instanceof
		// check, so a missing view and a view of the wrong type both throw.
		if (!(content instanceof WebView)) {
			throw new RuntimeException(
					"emc_id_activity_webview is reserved for web view");
		}
		webView = (WebView) content;
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();
		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		// setSavePassword is called only below API 18.
		if (Build.VERSION.SDK_INT < 18) {
			webSettings.setSavePassword(false);
		}
		webView.setWebViewClient(new WebViewClient() {

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				EMCWebViewActivity.this.onRequestBegin();
				ServiceLog.i(LOG_NAME, "Page started: " + url);
				EMCWebViewActivity.this.onPageStarted(view, url, favicon);
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onReceivedError(WebView view,
					WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// For the main frame the base class has already run the legacy overload below;
				// other frames are forwarded to it here. Both activity error hooks fire.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& error != null && request != null && !request.isForMainFrame()) {
					// On API 23 and above, a sub-frame error is passed to the legacy overload, so
					// both subclass error hooks run for it as well.
					onReceivedError(view, error.getErrorCode(), error
							.getDescription().toString(), request.getUrl()
							.toString());
				} else {
					ServiceLog.i(LOG_NAME, "Received Error");
				}
				// For a main-frame error the legacy overload has already called onRequestEnd, so
				// it can run twice for one failure.
				EMCWebViewActivity.this.onRequestEnd();
				EMCWebViewActivity.this.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				ServiceLog.i(LOG_NAME, "Received Error("
						+ Integer.toString(errorCode) + ") " + failingUrl
						+ "\r\n" + description);
				EMCWebViewActivity.this.onRequestEnd();
				EMCWebViewActivity.this.onReceivedError(view, errorCode,
						description, failingUrl);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The URL is logged with its query removed, so query values are kept out of the
				// log.
				ServiceLog.i(LOG_NAME, "Page override: " + Uri.parse(url).buildUpon().clearQuery().build());
				return EMCWebViewActivity.this.shouldOverrideUrlLoading(
						view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ServiceLog.i(LOG_NAME, "Page finished: " + url);
				EMCWebViewActivity.this.onRequestEnd();
				// Runs only when useWebViewTitles() is true (false by default) and the page has a
				// non-empty title. It then replaces any title set from EXTRA_WEB_TITLE.
				if (useWebViewTitles() && !TextUtils.isEmpty(webView.getTitle()))
					EMCWebViewActivity.this.setTitle(webView.getTitle());
				EMCWebViewActivity.this.onPageFinished(view, url);
			}
		});
		if (!TextUtils.isEmpty(getWebTitle())) {
			this.setTitle(getWebTitle());
		}
		String url = getUrl();
		ServiceLog.i("GENERIC_WEB", url);
		// A null or empty URL extra leaves the WebView blank.
		if (!TextUtils.isEmpty(url))
			getWebView().loadUrl(url, getHeaders());
	}

	protected final WebView getWebView () {
		return this.webView;
	}

	/**
	 * Subclasses can override this to stop back presses from navigating within the page history.
	 */
	protected boolean canGoBack () {
		return getWebView().canGoBack();
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		if (canGoBack())
			getWebView().goBack();
		else
			super.onBackPressed();
	}

	protected boolean useWebViewTitles() {
		return false;
	}

	protected void onReceivedError(WebView view,
                                   WebResourceRequest request, WebResourceError error) {
	}

	protected void onReceivedError(WebView view, int errorCode,
                                   String description, String failingUrl) {
	}

	protected abstract void onPageStarted(WebView view, String url,
                                          Bitmap favicon);

	protected abstract void onPageFinished(WebView view, String url);

	/**
	 * Under WebViewClient rules, returning true stops the WebView from loading the URL itself.
	 */
	public abstract boolean shouldOverrideUrlLoading(WebView view, String url);
}
