package com.garnotec.wireleanelib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.activity.ActivityGenericWebView;
import com.garnotec.wireleanelib.app.activity.ActivityMap;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PaymentTest extends AccountScreens {

    /**
     * Manage payment opens the payment page in the web view with the user's headers; the
     * page's return link brings the map back, which refreshes the account, so the drawer no longer
     * marks it.
     */
    @Test
    public void paymentPageAddsMethodAndItsReturnLinkRefreshesTheAccount() throws Exception {
        backend.getStore().getUser("anna@example.com").put("_payment_methods", new JSONArray());
        ActivityAccountSettings settings = openAccountSettings("anna@example.com", "Anna-2024!");
        assertEquals(View.VISIBLE, accountBadge(map));

        clickRow(settings.findViewById(R.id.activity_account_settings_list), "Manage payment methods");
        ActivityGenericWebView web = next(settings);
        WebView webView = web.findViewById(com.garnotec.android.sdk.R.id.emc_id_activity_webview);
        ShadowWebView page = shadowOf(webView);
        Uri url = Uri.parse(page.getLastLoadedUrl());
        String pageUrl = url.buildUpon().clearQuery().build().toString();
        assertEquals(StageConfig.shared().get("payment_management_webview"), pageUrl);
        assertEquals("emobility", url.getQueryParameter("tenant"));
        assertEquals("anna@example.com", url.getQueryParameter("email"));
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        assertEquals("en", headers.get("Accept-Language"));
        assertEquals("Bearer " + WirelaneAccountService.shared().getCurrentAccount().getAuthKey(),
                headers.get("Authorization"));

        // What the web view's browser does: load the page, send its form, follow the redirect.
        HttpURLConnection get = (HttpURLConnection) new URL(url.toString()).openConnection();
        headers.forEach(get::setRequestProperty);
        assertTrue(read(get).contains("Account anna@example.com"));
        String form = "return_url=" + URLEncoder.encode(url.getQueryParameter("return_url"), "UTF-8")
                + "&tenant=emobility&email=anna%40example.com&first_name=Anna&last_name=Becker&iban=DE02120300000000202051";
        HttpURLConnection post = (HttpURLConnection) new URL(pageUrl).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // The callback the page redirects to takes the user back to the app.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, post.getHeaderField("Location")));
        assertTrue(web.isFinishing());

        // Android hands the app link to the map, which is already running.
        Intent link = shadowOf(web).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(map, link);
        waitUntil("the refreshed account", () -> accountBadge(map) == View.GONE);
        assertEquals(1, WirelaneAccountService.shared().getCurrentAccount().getPaymentMethods().length);
        assertEquals("DE02120300000000202051", backend.getStore().getUser("anna@example.com")
                .getJSONArray("_payment_methods").getJSONObject(0).getJSONObject("direct_debit").getString("iban"));
    }

    /**
     * The mark the drawer's Account row carries while payment method or cards are missing; -1 while
     * the row is not laid out (the list gets a new adapter as each account request ends).
     */
    private static int accountBadge(ActivityMap map) {
        ListView drawer = map.findViewById(R.id.layout_drawer_main_info_list);
        View row = row(drawer, "Account");
        return row == null ? -1 : row.findViewById(R.id.list_item_info_small_badge).getVisibility();
    }
}
