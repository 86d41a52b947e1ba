/*
 * Shows a web URI either in a Custom Tab or through a fallback activity Intent. The choice depends
 * on whether a browser offering the Custom Tabs service is found. getCustomTabPackage finds that
 * browser and caches the result in static fields for five minutes, shared by every instance. When
 * a package is found, the constructor binds to its service, and the connection callbacks fill
 * customTabsClient under a lock on uri. present() then launches the tab once that client exists,
 * and otherwise sends the URL and any callback URIs from its query to the fallback Intent. The
 * binding is undone when the parent activity's lifecycle reaches ON_DESTROY.
 */
package com.garnotec.android.sdk.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.IntentUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class EMCWebContentPresenter extends RuntimeObjectBase {
	/**
	 * Set by connect() and cleared on service disconnect, both while holding the uri lock.
	 */
	private CustomTabsServiceConnection connection;
	/**
	 * Null until the service connects and again after it disconnects; present() waits on this
	 * before launching the tab.
	 */
	private CustomTabsClient customTabsClient;
	private final Uri uri;
	private final AppCompatActivity parentActivity;
	private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
	/**
	 * Static cache shared by all instances: null means not yet resolved, and "" means no Custom
	 * Tabs browser was found. Both outcomes are cached.
	 */
	private static String cachedPackage;
	/**
	 * Time of the last resolution, compared against the five-minute window in getCustomTabPackage.
	 */
	private static Date cachedTs = new Date();

	public static void presentCustomTab(AppCompatActivity parentActivity,
			Uri uri, Intent fallbackIntent) {
		EMCWebContentPresenter presenter = new EMCWebContentPresenter(
				parentActivity, uri);
		presenter.present(fallbackIntent);
	}

	public static void presentCustomTab(AppCompatActivity parentActivity, Uri uri) {
		presentCustomTab(parentActivity, uri, new Intent(Intent.ACTION_VIEW, uri));
	}

	public EMCWebContentPresenter(AppCompatActivity parentActivity,
			Uri uri) {
		this.parentActivity = parentActivity;
		this.uri = uri;
		customTabsClient = null;
		// No bind is attempted without a Custom Tabs package, so customTabsClient stays null and
		// present() takes the fallback path.
		if (!TextUtils.isEmpty(getCustomTabPackage(parentActivity)))
			connect();
	}

	private void connect() {
		connection = new CustomTabsServiceConnection() {
			@Override
			public void onCustomTabsServiceConnected(ComponentName componentName,
					CustomTabsClient client) {
				synchronized (uri) {
					customTabsClient = client;
					// Warms up the browser process as soon as the client arrives, before the tab
					// is launched.
					customTabsClient.warmup(0L);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				synchronized (uri) {
					connection = null;
					customTabsClient = null;
				}
			}
		};
		boolean isBound = CustomTabsClient.bindCustomTabsService(parentActivity,
				getCustomTabPackage(parentActivity), connection);
		if (isBound) {
			// Captured in a local because the disconnect callback can null the connection field
			// before ON_DESTROY, while unbindService still needs the original object.
			final CustomTabsServiceConnection bound = connection;
			parentActivity.getLifecycle().addObserver(new LifecycleEventObserver() {
				@Override
				public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
					if (event == Lifecycle.Event.ON_DESTROY) {
						source.getLifecycle().removeObserver(this);
						parentActivity.unbindService(bound);
					}
				}
			});
		}
	}

	private static String getCustomTabPackage(Context context) {

		// The cache is valid for 60 * 1000 * 5 = 300000 ms; a call 4 minutes after the last
		// resolution returns the cache, while one 6 minutes after queries PackageManager again.
		if (cachedPackage != null
				&& new Date().getTime() - cachedTs.getTime() < 60 * 1000 * 5/*5 min*/) {
			return cachedPackage;
		}
		PackageManager pm = context.getPackageManager();
		Intent activityIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://"));
		/*
		Resolve default browser
		 */
		ResolveInfo defaultViewHandlerInfo =
				pm.resolveActivity(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
		final String defaultViewHandlerPackageName;
		if (defaultViewHandlerInfo != null) {
			defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
		} else {
			defaultViewHandlerPackageName = "";
		}
		/*
		Resolve services for activities
		 */
		List<ResolveInfo> resolvedActivityList =
				pm.queryIntentActivities(activityIntent, 0);

		List<String> candidatePackageNames =
				new ArrayList<>();
		// Keeps only the browsers whose package also exposes a service for the Custom Tabs action.
		for (ResolveInfo info : resolvedActivityList) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(
					ACTION_CUSTOM_TABS_CONNECTION);
			serviceIntent.setPackage(info.activityInfo.packageName);
			if (pm.resolveService(serviceIntent, 0) != null) {
				candidatePackageNames.add(info.activityInfo.packageName);
			}
		}
		cachedTs = new Date();
		if (!candidatePackageNames.isEmpty()) {
			// The system's default handler for https is preferred when it supports Custom Tabs.
			// Otherwise the first candidate the filter accepts is used; every candidate passes,
			// since the default is not in the list.
			if (candidatePackageNames.contains(defaultViewHandlerPackageName))
				cachedPackage = defaultViewHandlerPackageName;
			else {
				cachedPackage = CollectionsUtils.find(candidatePackageNames, new CollectionsUtils.Filter<String>(){

					@Override
					public boolean accept(String object) {
						return !defaultViewHandlerPackageName.equals(object);
					}});
			}
		}
		else
			cachedPackage = "";
		return cachedPackage;
	}

	private void presentCustomTab() {
		CustomTabsSession session = customTabsClient
				.newSession(new CustomTabsCallback());
		// Hints the URI to the browser so it can begin loading before the tab opens.
		session.mayLaunchUrl(uri, null,
				null);
		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(
				session).build();
		// setFlags replaces any flags the builder set, so that the tab is kept out of history and
		// out of the recents list.
		customTabsIntent.intent
				.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		customTabsIntent.launchUrl(parentActivity, uri);
	}

	public void present(Intent fallbackIntent) {
		present(fallbackIntent, -1);
	}

	/**
	 * As present(Intent), with the fallback started for a result with requestCode (-1 for none).
	 */
	public void present(Intent fallbackIntent, int requestCode) {
		ServiceLog.i("EMCWebContentPresenter", uri.toString());

		// Calls getCustomTabPackage again, so a cache older than five minutes is refreshed here.
		// If the result now differs from the one the constructor saw, the branch taken may not
		// match whether a bind happened.
		if (TextUtils.isEmpty(getCustomTabPackage(parentActivity))) {
			// With no Custom Tabs browser and a null fallbackIntent, nothing is shown.
			if (fallbackIntent != null) {
				fallbackIntent.putExtra(EMCWebViewActivity.EXTRA_WEB_URL, uri.toString());
				Set<String> params = uri.getQueryParameterNames();
				Bundle bundle = new Bundle();
				for (String p : params) {
					String val = uri.getQueryParameter(p);
					// Only query values that IntentUtils recognises as intent URIs are collected.
					// Values that fail to parse are logged and skipped.
					if (IntentUtils.isIntentUri(val)) {
						try {
							// callback URIs are stored as bundle keys
							bundle.putString(IntentUtils.parseIntentUri(val).toString(),"");
						} catch (MalformedURLException e) {
							ServiceLog.e(e);
						}
					}
				}
				fallbackIntent.putExtra(
						"com.garnotec.android.sdk.app.EXTRA_CALLBACK_URI_BUNLDE", bundle);
				// With the default requestCode -1, startActivityForResult delivers no result back
				// to the parent.
				parentActivity.startActivityForResult(fallbackIntent, requestCode);
			}
		} else {
			Runnable step = new Runnable() {
				@Override
				public void run() {
					// Launches the tab once connected. Otherwise the runnable hands itself to
					// EMCApplication.executeOnMainThreadOnce with 1000L, to be tried again until
					// the client is set.
					if (customTabsClient != null)
						presentCustomTab();
					else
						EMCApplication.executeOnMainThreadOnce(1000L,
								this);
				}
			};
			synchronized (uri) {
				step.run();
			}
		}
	}

	public void present(Class<?extends EMCWebCallbackActivity> defaultCallbackActivity) {
		// The Intent built here is used only as the fallback, when no Custom Tabs browser is
		// found. present(intent) then writes the same URL and callback bundle extras again.
		Intent intent = new Intent(parentActivity, defaultCallbackActivity);
		intent.putExtra(EMCWebViewActivity.EXTRA_WEB_URL, uri.toString());
		Set<String> params = uri.getQueryParameterNames();
		Bundle bundle = new Bundle();
		for (String p : params) {
			String val = uri.getQueryParameter(p);
			if (IntentUtils.isIntentUri(val)) {
				try {
					// callback URIs are stored as bundle keys
					bundle.putString(IntentUtils.parseIntentUri(val).toString(),"");
				} catch (MalformedURLException e) {
					ServiceLog.e(e);
				}
			}
		}
		intent.putExtra(
				"com.garnotec.android.sdk.app.EXTRA_CALLBACK_URI_BUNLDE", bundle);
		present(intent);
	}
}
