/*
 * Opens the payment registration web page inside the generic web view and ends with RESULT_OK or
 * RESULT_CANCELED, depending on where that page redirects. onCreate builds the URL before the base
 * class runs, and shouldOverrideUrlLoading catches the redirect to the internal return URL.
 */
package com.garnotec.wireleanelib.app.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

public final class ActivityPaymentRegister extends ActivityGenericWebView {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Writes the URL into the launching intent before super.onCreate, where the base web view
		// reads EXTRA_WEB_URL. The current account's auth key goes in as the "bearer" query
		// parameter, so a signed-in account is required.
		this.getIntent()
				.putExtra(
						EXTRA_WEB_URL,
						Uri.parse(StageConfig.shared().get("payment_webview"))
								.buildUpon()
								.appendEncodedPath(
										StageConfig.shared().get(
												"web_url_payment_path"))
								.appendQueryParameter(
										"return_url",
										M2CApiUrlBuilder
												.getInternalPaymentRegistrationUrl())
								.appendQueryParameter(
										"bearer",
										WirelaneAccountService.shared()
												.getCurrentAccount()
												.getAuthKey()).build()
								.toString());

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The page ends by loading the return_url passed above. Its "state" parameter decides the
		// result: "?state=success" gives RESULT_OK, while "?state=failed" or no state at all gives
		// RESULT_CANCELED. Returning true keeps the web view from loading the internal URL itself.
		if (url.toLowerCase().startsWith(
				M2CApiUrlBuilder.getInternalPaymentRegistrationUrl())) {
			Uri uri = Uri.parse(url);
			String state = uri.getQueryParameter("state");

			if ("success".equals(state)) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();

			return true;
		}

		return false;
	}

}
