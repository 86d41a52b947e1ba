/*
 * Drives each kind of charging start from the map's station detail under Robolectric, using the
 * backend store to seed users and payment methods and to check what the server recorded. Most
 * tests follow one path: log in where needed, start the app, open a point's detail, tap the
 * session button, act on the dialog that appears, then build the activity the map started from its
 * intent with opened or started. Web pages are fetched with the web helper, and each page's
 * Location redirect is handed to the web view's shouldOverrideUrlLoading, which plays the part of
 * the page returning into the app.
 */
package com.garnotec.wireleanelib.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.garnotec.android.sdk.app.EMCWebViewActivity;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityCharging;
import com.garnotec.wireleanelib.app.activity.ActivityGenericWebView;
import com.garnotec.wireleanelib.app.activity.ActivityLogin;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessionActivate;
import com.garnotec.wireleanelib.app.activity.ActivityWebCancel;
import com.garnotec.wireleanelib.http.AppUrlApiBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * Charging started from the station detail: comfort, direct and external charging, and the
 * login, payment and web authorization steps a start may need.
 */
public class ChargingStartTest extends ChargingTestBase {

    /**
     * Point with a comfort tariff; the tests expect its price of 0.39 EUR/kWh and its charging
     * point id CP-1001-1 on the server.
     */
    private static final String COMFORT_POINT = "DE*EMO*E1001*1";
    /**
     * Point whose session button offers direct charging; its authorization page shows 0.49 EUR/kWh
     * paid by card.
     */
    private static final String DIRECT_POINT = "DE*EMO*E1003*1";

    @Test
    public void comfortChargingStartsAfterTheDialogAndOpensTheChargingScreen() throws Exception {
        logIn("anna@example.com", "Anna-2024!");
        ActivityMap map = startApp();
        openPoint(map, COMFORT_POINT);
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();
        Dialog dialog = dialog(map);
        assertTrue(shownTexts(dialog.getWindow().getDecorView()).contains(
                "Start charging at DE*EMO*E1001*1 with the tariff 0.39 EUR/KWH?"));
        click(dialog, R.id.dialog_comfort_charging_start_button);

        // opened waits until the map starts ActivityCharging, skipping other started intents, and
        // builds the screen from that intent so it reads its session extra.
        Activity charging = opened(map, ActivityCharging.class).get();
        assertTrue(shown(charging), shownTexts(charging.getWindow().getDecorView()).containsAll(
                Arrays.asList("Charging", COMFORT_POINT, "ALEXANDERPLATZ 1 Berlin", "0.39 EUR/kWh", "Stop charging")));
        // The id comes from the charging screen's session extra, and the store's record of it
        // shows the start reached the server under the logged-in customer C1001.
        JSONObject session = backend.getStore().getSession(sessionId(charging));
        assertEquals("C1001", session.getString("_owner"));
        assertEquals("CP-1001-1", session.getString("charging_point_id"));
        assertEquals("STARTED", session.getString("status"));
    }

    @Test
    public void comfortChargingWithoutLoginAsksToLogInOrRegister() {
        ActivityMap map = startApp();
        openPoint(map, COMFORT_POINT);
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();
        // Without a login, the start is still tried from the comfort dialog, and the login prompt
        // appears only after that tap.
        click(dialog(map), R.id.dialog_comfort_charging_start_button);

        Dialog prompt = dialog(map);
        assertTrue(shownTexts(prompt.getWindow().getDecorView()).containsAll(
                Arrays.asList("Start charging", "Please log in to start charging.", "Log in", "Register")));
        // Yes is the "Log in" button; started only checks that an ActivityLogin intent was issued
        // and does not build that activity.
        click(prompt, R.id.dialog_yesno_button_yes);
        started(map, ActivityLogin.class);
    }

    @Test
    public void theRunningSessionAtAPointIsOfferedForViewing() {
        logIn("anna@example.com", "Anna-2024!");
        ActivityMap map = startApp();
        // startComfortCharging leaves this point's detail open on the map, so the session button
        // below belongs to the same point.
        ActivityController<ActivityCharging> first = startComfortCharging(map, COMFORT_POINT);
        String session = sessionId(first.get());
        // Destroying the first charging screen does not stop its session on the server, so the
        // next tap finds an active session.
        first.pause().stop().destroy();

        map.findViewById(R.id.layout_poi_detail_session_button).performClick();
        Dialog prompt = dialog(map);
        assertTrue(shownTexts(prompt.getWindow().getDecorView()).containsAll(
                Arrays.asList("Start charging", "You have an active charging session.", "View session", "Start new session")));
        // Yes here is "View session", so the opened screen must carry the same session id and not
        // a new one.
        click(prompt, R.id.dialog_yesno_button_yes);
        assertEquals(session, sessionId(opened(map, ActivityCharging.class).get()));
    }

    /**
     * A start without a payment method opens the payment page; the page's return goes through
     * the web view's callback URLs, which must recognise intent:// URLs.
     */
    @Test
    public void aStartRefusedForWantOfAPaymentMethodOpensThePaymentPage() throws Exception {
        // This user has no payment method in the store, so the server refuses the start and the
        // app opens the payment page.
        logIn("ben@example.com", "Ben-2024!");
        ActivityMap map = startApp();
        openPoint(map, COMFORT_POINT);
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();
        click(dialog(map), R.id.dialog_comfort_charging_start_button);

        ActivityGenericWebView page = opened(map, ActivityGenericWebView.class).get();
        // The refusal message is read from the map's window, not from the web page.
        assertTrue(shown(map), shown(map).contains("Please add a payment method first."));
        // The loaded URL's query carries the email, tenant and return_url that the page needs.
        Uri url = Uri.parse(shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("/web/payment-methods", url.getPath());
        assertEquals("ben@example.com", url.getQueryParameter("email"));
        // Only the prefix of the web view's Authorization header is checked, not the token.
        assertTrue(shadowOf(webView(page)).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));

        // The user enters an IBAN on the page and saves it.
        assertTrue(web(url.toString(), null).body.contains("Account ben@example.com"));
        // The form is posted to the same path without a query and repeats return_url, tenant and
        // email as fields; the response's Location header is where the page would send the
        // browser.
        Response saved = web(url.buildUpon().clearQuery().toString(), "return_url=" + enc(url.getQueryParameter("return_url"))
                + "&tenant=" + enc(url.getQueryParameter("tenant")) + "&email=" + enc(url.getQueryParameter("email"))
                + "&first_name=Ben&last_name=Kurz&iban=DE02120300000000202051");
        // One stored payment method shows that the save reached the backend.
        assertEquals(1, backend.getStore().getUser("ben@example.com").getJSONArray("_payment_methods").length());

        // Returning true means the web view handled the redirect itself, and the page finishes.
        assertTrue(page.shouldOverrideUrlLoading(webView(page), saved.location));
        assertTrue(page.isFinishing());
        // The page starts the app's own commit_payment URL with state success.
        Uri back = shadowOf(page).getNextStartedActivity().getData();
        assertEquals("wireleanelib", back.getScheme());
        assertEquals("commit_payment", back.getHost());
        assertEquals("success", back.getQueryParameter("state"));
    }

    /** Direct charging opens the price authorization page; in the web view, its cancel link closes it and returns to the map. */
    @Test
    public void directChargingOpensThePriceAuthorizationPage() throws Exception {
        // No login is needed for direct charging.
        ActivityMap map = startApp();
        openPoint(map, DIRECT_POINT);
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();
        Dialog choice = dialog(map);
        click(choice, R.id.dialog_direct_charging_start_direct_charging);

        ActivitySessionActivate page = opened(map, ActivitySessionActivate.class).get();
        Uri url = Uri.parse(shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("/web/authorize", url.getPath());
        assertEquals(DIRECT_POINT, url.getQueryParameter("evseid"));
        // Both return and cancel URLs are the app-internal URLs built for ActivityMap, so either
        // way the page leads back to the map.
        assertEquals(AppUrlApiBuilder.getAppInternalSessionUrl(ActivityMap.class), url.getQueryParameter("return_url"));
        assertEquals(AppUrlApiBuilder.getAppInternalCancelOperationUrl(ActivityMap.class), url.getQueryParameter("cancel_url"));
        String body = web(url.toString(), null).body;
        assertTrue(body, body.contains("Charge point " + DIRECT_POINT) && body.contains("0.49 EUR/kWh, paid by card"));

        // The cancel URL is taken over by the web view: the page finishes and starts the intent
        // parsed from it.
        assertTrue(page.shouldOverrideUrlLoading(webView(page), url.getQueryParameter("cancel_url")));
        assertTrue(page.isFinishing());
        Intent back = shadowOf(page).getNextStartedActivity();
        // That intent resolves to ActivityWebCancel, which starts the map in turn.
        assertEquals(ActivityWebCancel.class.getName(), app().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        Activity cancel = Robolectric.buildActivity(ActivityWebCancel.class, back).setup().get();
        assertEquals(ActivityMap.class.getName(), shadowOf(cancel).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A comfort start that the card must authorize on the web; the page returns to the web
     * view, which hands the session back to the map.
     */
    @Test
    public void aSessionAuthorizedInTheWebViewOpensTheChargingScreen() throws Exception {
        // An active card payment method makes the comfort start need web authorization instead of
        // starting at once.
        backend.getStore().getUser("anna@example.com").put("_payment_methods", new JSONArray().put(new JSONObject()
                .put("id", "PM-9").put("status", "active").put("credit_card", new JSONObject().put("last_digits", "4242"))));
        logIn("anna@example.com", "Anna-2024!");
        ActivityMap map = startApp();
        openPoint(map, COMFORT_POINT);
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();
        click(dialog(map), R.id.dialog_comfort_charging_start_button);

        // started only returns the intent; the page is built here so the same intent can carry the
        // result back below.
        Intent shown = started(map, ActivitySessionActivate.class);
        ActivitySessionActivate page = Robolectric.buildActivity(ActivitySessionActivate.class, shown).setup().get();
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(web(url, null).body.contains("Comfort AC: 0.39 EUR/kWh"));
        // The page's form posts back its own query as form fields; the Location of the response
        // carries the new session_id.
        Response authorized = web(Uri.parse(url).buildUpon().clearQuery().toString(), Uri.parse(url).getEncodedQuery());

        assertTrue(page.shouldOverrideUrlLoading(webView(page), authorized.location));
        assertTrue(page.isFinishing());
        // The page's result code and intent are handed to the map by hand, and the map then opens
        // the charging screen for that session.
        shadowOf(map).receiveResult(shown, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Activity charging = opened(map, ActivityCharging.class).get();
        String session = Uri.parse(authorized.location).getQueryParameter("session_id");
        assertEquals(session, sessionId(charging));
        assertEquals("C1001", backend.getStore().getSession(session).getString("_owner"));
        assertTrue(shown(charging), shown(charging).contains("Stop charging"));
    }

    @Test
    public void externalChargingOpensTheTariffsAuthorizationUrl() {
        ActivityMap map = startApp();
        // This point's tariff is external charging, so the session button starts a view intent for
        // its URL and shows no dialog.
        openPoint(map, "DE*VWK*E3001*1");
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();

        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("/web/external", view.getData().getPath());
        assertEquals("external-voltwerk", view.getData().getQueryParameter("tariff"));
    }

    /**
     * The authorization page in a browser tab ends on the session activation link, which
     * Android hands to the map.
     */
    @Test
    public void theSessionActivationLinkOpensTheChargingScreen() throws Exception {
        ActivityMap map = startApp();
        // Posts to the backend's authorize page as a browser tab would and returns the redirect,
        // an app-internal link holding the session_id.
        String link = authorizeDirectCharging(DIRECT_POINT);
        // The link is parsed as an intent: URI and delivered to the running map.
        follow(map, link);

        Activity charging = opened(map, ActivityCharging.class).get();
        assertEquals(Uri.parse(link).getQueryParameter("session_id"), sessionId(charging));
        assertTrue(shown(charging), shown(charging).contains(DIRECT_POINT));
    }

    @Test
    public void theWebCancelLinkReturnsToTheActivityItNames() throws URISyntaxException {
        // The cancel URL is an intent: URI naming its target; parsing it with URI_INTENT_SCHEME
        // gives the intent Android would fire.
        Intent link = Intent.parseUri(AppUrlApiBuilder.getAppInternalCancelOperationUrl(ActivityMap.class), Intent.URI_INTENT_SCHEME);
        assertEquals(ActivityWebCancel.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Activity cancel = Robolectric.buildActivity(ActivityWebCancel.class, link).setup().get();
        assertTrue(cancel.isFinishing());
        assertEquals(ActivityMap.class.getName(), shadowOf(cancel).getNextStartedActivity().getComponent().getClassName());

        // A screen that the app does not export is not opened from a link.
        Intent internal = Intent.parseUri(AppUrlApiBuilder.getAppInternalCancelOperationUrl(ActivityCharging.class), Intent.URI_INTENT_SCHEME);
        // ActivityCharging is named as the target here, so ActivityWebCancel finishes without
        // starting it.
        Activity refused = Robolectric.buildActivity(ActivityWebCancel.class, internal).setup().get();
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    /**
     * The web view's id comes from the SDK's R, not the app's, because the layout belongs to the
     * SDK's web view activity.
     */
    private static WebView webView(EMCWebViewActivity activity) {
        return activity.findViewById(com.garnotec.android.sdk.R.id.emc_id_activity_webview);
    }
}
