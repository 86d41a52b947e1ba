/*
 * Checks the payment registration screen, opened from outside after logging in, which loads the
 * backend's registration page in a WebView. The WebView's traffic is played by hand over HTTP, and
 * its navigation is fed to shouldOverrideUrlLoading. The app's return URL finishes the screen with
 * OK on state=success and with CANCELED on state=cancel, while backend pages load in place.
 */
package com.garnotec.wireleanelib.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityPaymentRegister;

import org.json.JSONArray;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The legacy payment registration ActivityPaymentRegister, which nothing in the app starts; it
 * is opened by an intent for its declared component.
 */
public class PaymentRegisterTest extends AppTestBase {

    /** The page loads for the logged-in user; once the method is saved the screen closes with OK. */
    @Test
    public void savedPaymentMethodClosesTheScreenWithOk() throws Exception {
        // The screen needs a logged-in user; the page later shows this account.
        logIn("ben@example.com", "Ben-2024!");
        ActivityPaymentRegister screen = open();
        WebView web = screen.findViewById(R.id.emc_id_activity_webview);
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Compared without its query, since the query carries the return URL and a bearer token.
        assertEquals("https://127.0.0.1:8443/web/payment/register", loaded.buildUpon().clearQuery().build().toString());
        assertEquals("wireleanelib://payment_register", loaded.getQueryParameter("return_url"));

        // The WebView's part: the page shows Ben's account, its form is sent, its answer is followed.
        HttpURLConnection get = (HttpURLConnection) new URL(loaded.toString()).openConnection();
        assertTrue(read(get).contains("Account ben@example.com"));
        // Redirects are not followed, so the 302 and its Location header stay readable.
        HttpURLConnection post = (HttpURLConnection) new URL("https://127.0.0.1:8443/web/payment/register").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The return URL is form-encoded again after getQueryParameter decoded it; the bearer
            // is passed on as read.
            out.write(("return_url=" + URLEncoder.encode(loaded.getQueryParameter("return_url"), "UTF-8")
                    + "&bearer=" + loaded.getQueryParameter("bearer")
                    + "&first_name=Ben&last_name=Schulz&iban=DE02120300000000202051").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String location = post.getHeaderField("Location");
        assertEquals("wireleanelib://payment_register?state=success", location);

        // True means the screen took the navigation itself instead of letting the WebView load it.
        assertTrue(screen.shouldOverrideUrlLoading(web, location));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The backend store keeps saved methods under the user; the first one holds the sent
        // direct debit IBAN.
        JSONArray methods = backend.getStore().getUser("ben@example.com").getJSONArray("_payment_methods");
        assertEquals("DE02120300000000202051", methods.getJSONObject(0).getJSONObject("direct_debit").getString("iban"));
    }

    /** Other pages load in the view; the return URL without success closes with CANCELED. */
    @Test
    public void otherPagesStayAndAReturnWithoutSuccessCancels() throws Exception {
        logIn("ben@example.com", "Ben-2024!");
        ActivityPaymentRegister screen = open();
        WebView web = screen.findViewById(R.id.emc_id_activity_webview);
        // False: the WebView loads a backend page itself and the screen stays open.
        assertFalse(screen.shouldOverrideUrlLoading(web, "https://127.0.0.1:8443/web/payment/register"));
        assertFalse(screen.isFinishing());

        // The app's return scheme with state=cancel is taken and closes the screen.
        assertTrue(screen.shouldOverrideUrlLoading(web, "wireleanelib://payment_register?state=cancel"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    private static ActivityPaymentRegister open() {
        return startFromOutside(ActivityPaymentRegister.class);
    }
}
