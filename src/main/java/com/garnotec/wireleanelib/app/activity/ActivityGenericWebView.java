/*
 * Shows web pages by loading them through the EMCWebCallbackActivity base, using the default
 * header map from M2CApiUrlBuilder. While a page loads, the optional toolbar loader fades in and
 * the optional back button fades out; both reverse when the page finishes. The back button cancels
 * the result and then goes back. Load errors cause no UI reaction.
 */
package com.garnotec.wireleanelib.app.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCWebCallbackActivity;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

import java.util.Map;

/**
 * A generic activity for showing general web pages. This activity can be derived by applications to display application-specific or hosted web pages.
 * In the latter case an overwrite of getHeaders() is required to supply the header list needed for initial page load.
 *
 */
public class ActivityGenericWebView extends EMCWebCallbackActivity {

	// views
	@AutoView(optional = true, resourceIdName = "toolbar_loader")
	ProgressBar loader;
	
	/**
	 * Both views are optional, so layouts that lack them still work; every use below checks for
	 * null first.
	 */
	@AutoView(optional = true, resourceIdName = "toolbar_button_back")
	CIImageView toolbar_button_back;

	@Override
	protected Map<String, String> getHeaders() {
		// Subclasses can override this to supply other headers for the initial page load.
		return M2CApiUrlBuilder.getBaseWebViewHeaderList();
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_generic_webview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(loader != null) {
			// The loader starts hidden and becomes visible only through onPageStarted.
			loader.setVisibility(ProgressBar.INVISIBLE);
		}
		
		if(toolbar_button_back != null) {
			// In right-to-left text the back glyph is swapped for "logout".
			if(ResourceUtils.isRTLText()){
				toolbar_button_back.setCiGlyph("logout");
			}
			toolbar_button_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// RESULT_CANCELED is set before going back, so the caller sees a cancellation.
					setResult(Activity.RESULT_CANCELED);
					onBackPressed();
				}
			});
			
		}
		
	}

	/**
	 * Overridden with an empty body, so a failed load shows no message, and the loader stays in
	 * whatever state onPageStarted left it.
	 */
	@Override
	protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// ignore
	}
	
	@Override
	protected void onPageStarted(WebView view, String url, Bitmap favicon) {
		// During a load the loader fades in and the back button fades out; onPageFinished undoes
		// both.
		if(loader != null) {
			AnimationUtils.blendIn(loader);
		}
		if(toolbar_button_back != null) {
			AnimationUtils.blendOut(toolbar_button_back);
		}
	}
	
	@Override
	protected void onPageFinished(WebView view, String url) {
		if(loader != null) {
			AnimationUtils.blendOut(loader);
		}
		if(toolbar_button_back != null){
			AnimationUtils.blendIn(toolbar_button_back);
		}
	}
	
}
