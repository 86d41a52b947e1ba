package com.garnotec.wireleanelib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.activity.ActivityExtras;
import com.garnotec.wireleanelib.app.activity.ActivityGenericWebView;
import com.garnotec.wireleanelib.app.activity.ActivityLogin;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivityRegister;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.data.account.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The map's left drawer: its account header and the screens its rows open.
 */
public class DrawerTest extends DrawerTestBase {

    private static final String ANNA = "anna@example.com";

    /** Opening the drawer reloads the account: name, photo and the missing-data badge. */
    @Test
    public void openingTheDrawerRefreshesTheAccountHeader() throws Exception {
        ActivityMap map = startApp();
        logIn(ANNA, "Anna-2024!");
        // Since the login she has a photo and no payment method any more.
        JSONObject anna = backend.getStore().getUser(ANNA);
        anna.put("avatar_url", StageConfig.shared().get("logo_host") + "/logos/cloud/image/w_64/wirelane/wirelane_list_emobility.png");
        anna.put("_payment_methods", new JSONArray());

        openDrawer(map);
        TextView name = map.findViewById(R.id.layout_drawer_main_user_name);
        waitUntil("her name", () -> ANNA.contentEquals(name.getText()));
        assertTrue(((ImageView) map.findViewById(R.id.layout_drawer_main_avatar)).getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals("Account", rows(map).get(0));
        assertEquals(View.VISIBLE, rowViews(map).get(0).findViewById(R.id.list_item_info_small_badge).getVisibility());
    }

    /** Log out asks first; then the drawer is the anonymous one and the token an app token. */
    @Test
    public void logOutAfterTheConfirmation() {
        ActivityMap map = startApp();
        logIn(ANNA, "Anna-2024!");
        openDrawer(map);
        TextView button = map.findViewById(R.id.layout_drawer_main_login_logout);
        waitUntil("the logged-in drawer", () -> "Log out".contentEquals(button.getText()));

        button.performClick();
        assertTrue(shownTexts(dialog(map).getWindow().getDecorView()).contains("Do you want to log out?"));
        clickInDialog(map, R.id.dialog_yesno_button_yes);
        waitUntil("the anonymous drawer", () -> "Log in".contentEquals(button.getText()));

        assertEquals(AccessToken.TokenType.APP, WirelaneAccountService.shared().getCurrentAccount().getToken().getTokenType());
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_drawer_main_register).getVisibility());
        assertFalse(rows(map).contains("Account"));
    }

    /** The login button of the anonymous drawer opens the login screen. */
    @Test
    public void loginButtonOpensTheLoginScreen() {
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_login_logout).performClick();

        ActivityLogin login = open(map);
        assertTrue(login.findViewById(R.id.activity_login_email_input).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.lost_password_container).getVisibility());
    }

    /** With no external registration page in the stage (as in stage), register opens the registration screen. */
    @Test
    public void registerButtonOpensTheRegistrationScreen() {
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_register).performClick();

        assertEquals(ActivityRegister.class.getName(), nextStarted(map).getComponent().getClassName());
    }

    /**
     * Where the stage names an external registration page (dev does), register opens that
     * page with the app's return and cancel links.
     */
    @Test
    public void registerButtonOpensTheStagesExternalRegistrationPage() {
        WirelaneApp.setStage(WirelaneApp.ENVIRONMENT_DEV);
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_register).performClick();

        ActivityGenericWebView page = open(map);
        Uri url = Uri.parse(shadowOf((WebView) page.findViewById(com.garnotec.android.sdk.R.id.emc_id_activity_webview)).getLastLoadedUrl());
        assertEquals("https://127.0.0.1:8443/web/registration", url.buildUpon().clearQuery().build().toString());
        assertTrue(url.getQueryParameter("return_url").startsWith("intent://commit_registration"));
        assertTrue(url.getQueryParameter("cancel_url").startsWith("intent://cancel_web_operation"));
    }

    /** The Map row is off on the map; Sessions opens the sessions screen, whose Map row leads back. */
    @Test
    public void mapAndSessionsRowsSwitchScreens() {
        ActivityMap map = startApp();
        openDrawer(map);
        assertFalse(drawerList(map).getAdapter().isEnabled(rows(map).indexOf("Map")));

        clickRow(drawerList(map), "Charging sessions");
        assertTrue(shadowOf(map).peekNextStartedActivity().getBooleanExtra(ActivityExtras.EXTRA_CLOSE_DRAWER, false));
        ActivitySessions sessions = open(map);
        assertFalse(drawerList(sessions).getAdapter().isEnabled(rows(sessions).indexOf("Charging sessions")));
        clickRow(drawerList(sessions), "Map");
        assertEquals(ActivityMap.class.getName(), nextStarted(sessions).getComponent().getClassName());
    }

    /** The info links of the config are rows that open their pages. */
    @Test
    public void infoLinkRowsOpenTheirPages() {
        ActivityMap map = startApp();
        openDrawer(map);
        List<String> rows = rows(map);
        assertEquals(Arrays.asList("Help desk", "Legal notice", "Terms and conditions", "Privacy policy"),
                rows.subList(rows.indexOf("") + 1, rows.size()));

        clickRow(drawerList(map), "Legal notice");
        Intent intent = nextStarted(map);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://127.0.0.1:8443/web/legal"), intent.getData());
    }

    /** Logged in, the top row opens the account settings. */
    @Test
    public void accountRowOpensTheSettings() {
        ActivityMap map = startApp();
        logIn(ANNA, "Anna-2024!");
        openDrawer(map);
        waitUntil("the account row", () -> "Account".equals(rows(map).get(0)));

        clickRow(drawerList(map), "Account");
        assertEquals(ActivityAccountSettings.class.getName(), nextStarted(map).getComponent().getClassName());
    }

    /** Tapping the version label copies the app id the server gave, shown below the version. */
    @Test
    public void versionLabelCopiesTheAppId() {
        ActivityMap map = startApp();
        openDrawer(map);
        TextView version = map.findViewById(R.id.layout_drawer_main_version);
        String appId = version.getText().toString().split("\n")[1];

        version.performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(appId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(WirelaneAccountService.shared().getConfig().getApp_id(), appId);
        assertFalse(appId.isEmpty());
    }
}
