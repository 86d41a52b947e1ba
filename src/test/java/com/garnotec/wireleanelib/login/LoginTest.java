/*
 * Tests the login, card login, account confirmation, tenant picker, password reset and
 * registration screens against the test backend's store. Some tests start from the map and walk
 * through the drawer with open and returnTo, so each finished screen hands its result back to the
 * one below it as Android would. Others build a single screen directly with Robolectric when no
 * caller is involved. In most tests a tenant is picked with pickTenant before any field is filled,
 * and the outcome is checked on the current account, on texts the screens show and on what the
 * store recorded. Refusals are checked in two ways: a message on screen, and no change in the
 * store or account.
 */
package com.garnotec.wireleanelib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityExtras;
import com.garnotec.wireleanelib.app.activity.ActivityLogin;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivityPasswordReset;
import com.garnotec.wireleanelib.app.activity.ActivityRegister;
import com.garnotec.wireleanelib.app.activity.ActivityTenantSelect;
import com.garnotec.wireleanelib.data.account.AccessToken;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

/**
 * The login, card login, account confirmation, tenant, password reset and registration screens.
 */
public class LoginTest extends DrawerTestBase {

    private static final String ANNA = "anna@example.com";

    /**
     * Reads the current account on each call, so an assertion sees the state left after the last
     * login or logout, not an earlier account object.
     */
    private static WirelaneAccount account() {
        return WirelaneAccountService.shared().getCurrentAccount();
    }

    /**
     * Requires that inputId be an EditText on the screen; any other view type fails with a
     * ClassCastException.
     */
    private static void type(Activity screen, int inputId, String text) {
        ((EditText) screen.findViewById(inputId)).setText(text);
    }

    /**
     * Returns the view's text as a String, so equals compares content even if the view holds a
     * spanned text.
     */
    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** Log in from the drawer with e-mail and password; the drawer then shows the user. */
    @Test
    public void logInWithEmailAndPassword() {
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_login_logout).performClick();
        ActivityLogin login = open(map);

        // The tenant is picked before the credentials are typed, as in every login in this class.
        pickTenant(login, R.id.activity_login_tenant_select, "eMobility");
        type(login, R.id.activity_login_email_input, ANNA);
        type(login, R.id.activity_login_pass_input, "Anna-2024!");
        login.findViewById(R.id.activity_login_button).performClick();
        // The login screen finishing is the sign of a successful login; no result is read before
        // this.
        waitUntil("the login", login::isFinishing);

        // Handing the finished login back to the map resumes the map, which then updates its
        // drawer.
        returnTo(map, login);
        waitUntil("her name in the drawer", () -> ANNA.equals(text(map, R.id.layout_drawer_main_user_name)));
        assertEquals("Log out", text(map, R.id.layout_drawer_main_login_logout));
        assertTrue(account().isLoggedIn());
    }

    /** An empty password is refused before sending; a wrong one shows the invalid-credentials message. */
    @Test
    public void loginRefusesAnEmptyPasswordAndAWrongOne() {
        // Built alone, with no map below it, because this test only checks messages on this
        // screen.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        pickTenant(login, R.id.activity_login_tenant_select, "eMobility");
        type(login, R.id.activity_login_email_input, ANNA);
        // Only the e-mail is filled, so the empty password is refused on the device with its own
        // message.
        login.findViewById(R.id.activity_login_button).performClick();
        waitForMessage(login, "Please enter your password.");

        // This password differs from the stored one, so the server answers with status 401, which
        // the message shows.
        type(login, R.id.activity_login_pass_input, "Anna-2023!");
        login.findViewById(R.id.activity_login_button).performClick();
        waitForMessage(login, "E-mail address or password is wrong. (401)");
        // After a refused login the password field is emptied, and the screen stays open with the
        // user still logged out.
        assertEquals("", text(login, R.id.activity_login_pass_input));
        assertFalse(login.isFinishing());
        assertFalse(account().isLoggedIn());
    }

    /** A malformed e-mail address shows the screen's message and sends nothing. */
    @Test
    public void malformedEmailAddressesAreRefusedBeforeSending() throws Exception {
        // Login, registration and password reset each check the e-mail address on the device with
        // the same message.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        pickTenant(login, R.id.activity_login_tenant_select, "eMobility");
        type(login, R.id.activity_login_email_input, "anna.example.com");
        type(login, R.id.activity_login_pass_input, "Anna-2024!");
        login.findViewById(R.id.activity_login_button).performClick();
        waitForMessage(login, "Please enter a valid e-mail address.");

        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        pickTenant(register, R.id.activity_register_tenant_select, "eMobility");
        // Neither "greta at example" nor "ben@" has a valid address form, so both are refused like
        // the login's address without an @.
        type(register, R.id.activity_register_email_input, "greta at example");
        type(register, R.id.activity_register_pass_input, "Greta-2024!");
        register.findViewById(R.id.activity_register_button).performClick();
        waitForMessage(register, "Please enter a valid e-mail address.");

        ActivityPasswordReset reset = Robolectric.buildActivity(ActivityPasswordReset.class).setup().get();
        pickTenant(reset, R.id.activity_password_reset_tenant_select, "eMobility");
        type(reset, R.id.activity_password_reset_email_input, "ben@");
        reset.findViewById(R.id.activity_password_reset_button).performClick();
        waitForMessage(reset, "Please enter a valid e-mail address.");

        // Once finishRequests returns, the store is checked: no login, no user stored under the
        // malformed address and no password reset recorded.
        finishRequests();
        assertFalse(account().isLoggedIn());
        assertNull(backend.getStore().getUser("greta at example"));
        assertTrue(backend.getStore().getPasswordResets().isEmpty());
    }

    /** The domain allows card login, so the drawer offers it; a card number and PIN log in. */
    @Test
    public void cardLoginRowLogsInWithTheCardNumber() {
        ActivityMap map = startApp();
        openDrawer(map);
        // Logged out, the drawer's top row is the card login, which this domain allows.
        assertEquals("Card login", rows(map).get(0));
        clickRow(drawerList(map), "Card login");
        ActivityLogin login = open(map);
        assertEquals("Log in with charging card", text(login, R.id.title));
        // In card mode the lost-password link is hidden, unlike the e-mail login screen.
        assertEquals(View.GONE, login.findViewById(R.id.lost_password_container).getVisibility());

        pickTenant(login, R.id.activity_login_tenant_select, "eMobility");
        // The card number goes into the e-mail field and the PIN into the password field; the
        // screen's mode tells them apart.
        type(login, R.id.activity_login_email_input, "100200300401");
        type(login, R.id.activity_login_pass_input, "4711");
        login.findViewById(R.id.activity_login_button).performClick();
        waitUntil("the card login", login::isFinishing);

        returnTo(map, login);
        // A card account shows its card number as the name and has neither the Account row nor the
        // Card login row.
        assertTrue(account().isRFIDAccount());
        assertEquals("100200300401", text(map, R.id.layout_drawer_main_user_name));
        assertEquals("Log out", text(map, R.id.layout_drawer_main_login_logout));
        assertFalse(rows(map).contains("Account"));
        assertFalse(rows(map).contains("Card login"));
    }

    /**
     * The server no longer takes the refresh token, so the next account call asks the
     * user to confirm the account; Back offers to log out, and the password logs in again.
     */
    @Test
    public void failedRefreshAsksToConfirmTheAccount() {
        // The login comes before the map starts, so the map opens with a logged-in account.
        logIn(ANNA, "Anna-2024!");
        ActivityMap map = startApp();
        // Expiring the access tokens forces a refresh, and revoking the refresh tokens makes that
        // refresh fail, which leads to the confirmation screen.
        backend.getStore().expireAccessTokens();
        backend.getStore().revokeRefreshTokens();

        openDrawer(map);
        // Opening the drawer reloads the account asynchronously, so the test waits for the login
        // screen to be started.
        waitForStart(map, ActivityLogin.class);
        ActivityLogin login = open(map);
        // In confirm mode the e-mail is filled in and locked, the tenant is preset and a message
        // explains why the screen opened.
        assertTrue(login.getIntent().getBooleanExtra(ActivityExtras.EXTRA_ACCOUNT_CONFIRM_MODE, false));
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_confirm_message).getVisibility());
        assertEquals(ANNA, text(login, R.id.activity_login_email_input));
        assertFalse(login.findViewById(R.id.activity_login_email_input).isEnabled());
        assertEquals("eMobility", text(login, R.id.layout_tenant_select_text));

        // Back shows a yes/no dialog, and No keeps the confirmation screen open.
        login.onBackPressed();
        assertTrue(shownTexts(dialog(login).getWindow().getDecorView()).contains("Please log in again to confirm your account."));
        clickInDialog(login, R.id.dialog_yesno_button_no);
        assertFalse(login.isFinishing());

        // Only the password is typed, since the e-mail field is locked to the account's address.
        type(login, R.id.activity_login_pass_input, "Anna-2024!");
        login.findViewById(R.id.activity_login_button).performClick();
        waitUntil("the login", login::isFinishing);
        returnTo(map, login);
        assertTrue(account().isLoggedIn());
        // The new token is good: the drawer's refresh reads the account again.
        waitUntil("her name in the drawer", () -> ANNA.equals(text(map, R.id.layout_drawer_main_user_name)));
    }

    /** Logging out instead of confirming closes the screen with an app token. */
    @Test
    public void confirmationOffersToLogOutInstead() {
        logIn(ANNA, "Anna-2024!");
        // The confirm-mode extra is set directly on a login screen built alone, with no map or
        // expired token needed.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class,
                new Intent(app(), ActivityLogin.class).putExtra(ActivityExtras.EXTRA_ACCOUNT_CONFIRM_MODE, true)).setup().get();

        login.onBackPressed();
        // Yes logs out instead of confirming: the screen finishes and the account falls back to an
        // app token.
        clickInDialog(login, R.id.dialog_yesno_button_yes);
        waitUntil("the logout", login::isFinishing);
        assertEquals(AccessToken.TokenType.APP, account().getToken().getTokenType());
    }

    /** The tenant picker lists the config's tenants with their logos and returns the one tapped. */
    @Test
    public void tenantPickerShowsTheTenantsWithLogos() {
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_register).performClick();
        ActivityRegister register = open(map);
        register.findViewById(R.id.activity_register_tenant_select).performClick();
        ActivityTenantSelect select = open(register);

        ListView list = select.findViewById(R.id.activity_tenant_select_list);
        // The config has two tenants, so the list has exactly two rows.
        assertEquals(2, list.getAdapter().getCount());
        // Logos load asynchronously, and logo returns null until the image view is visible, so the
        // test waits for both.
        waitUntil("both logos", () -> logo(list, 0) != null && logo(list, 1) != null);
        // The logo host's image in the size the list asks for.
        int size = (int) ResourceUtils.getDimension(R.dimen.dimen_list_item_provider_logo);
        assertEquals(size, ((BitmapDrawable) logo(list, 1)).getBitmap().getWidth());
        assertEquals(Arrays.asList("CityCharge", "CityCharge mobility services"), shownTexts(list.getAdapter().getView(1, null, list)));

        // Position 1 and id 1 select the second tenant, whose name is then shown on the
        // registration screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        returnTo(register, select);
        assertEquals("CityCharge", text(register, R.id.layout_tenant_select_text));
    }

    /** The logo a tenant row shows, or null while it loads. */
    private static Drawable logo(ListView list, int position) {
        // A fresh row view is built for each call, with no view to reuse, so it shows the current
        // loading state.
        ImageView logo = list.getAdapter().getView(position, null, list).findViewById(R.id.item_list_tenant_logo);
        return logo.getVisibility() == View.VISIBLE ? logo.getDrawable() : null;
    }

    /** A forgotten password is reset from the login screen, which gets the e-mail back. */
    @Test
    public void resetAForgottenPassword() {
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_login_logout).performClick();
        ActivityLogin login = open(map);
        // The reset screen opens from the login screen, so its result goes back there and not to
        // the map.
        login.findViewById(R.id.activity_login_lost_password_button).performClick();
        ActivityPasswordReset reset = open(login);

        pickTenant(reset, R.id.activity_password_reset_tenant_select, "eMobility");
        type(reset, R.id.activity_password_reset_email_input, "ben@example.com");
        reset.findViewById(R.id.activity_password_reset_button).performClick();
        waitUntil("the reset", reset::isFinishing);

        // The store recorded exactly one reset, for the address typed.
        assertEquals(Collections.singletonList("ben@example.com"), backend.getStore().getPasswordResets());
        returnTo(login, reset);
        // The reset screen returns the e-mail, which fills the login screen's e-mail field.
        assertEquals("ben@example.com", text(login, R.id.activity_login_email_input));
    }

    /** A new account is registered from the drawer and ends logged in. */
    @Test
    public void registerANewAccount() {
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_register).performClick();
        ActivityRegister register = open(map);

        pickTenant(register, R.id.activity_register_tenant_select, "eMobility");
        type(register, R.id.activity_register_email_input, "dora@example.com");
        type(register, R.id.activity_register_pass_input, "Dora-2024!");
        register.findViewById(R.id.activity_register_button).performClick();
        waitUntil("the registration", register::isFinishing);

        assertNotNull(backend.getStore().getUser("dora@example.com"));
        // The store keeps the tenant as the lower-case key, not the display name the picker shows.
        assertEquals("emobility", backend.getStore().getUser("dora@example.com").optString("tenant"));
        returnTo(map, register);
        assertTrue(account().isLoggedIn());
        waitUntil("her name in the drawer", () -> "dora@example.com".equals(text(map, R.id.layout_drawer_main_user_name)));
    }

    /** The registration screen opens the terms and the privacy policy of the config. */
    @Test
    public void registrationLinksOpenTermsAndPrivacy() {
        ActivityMap map = startApp();
        openDrawer(map);
        map.findViewById(R.id.layout_drawer_main_register).performClick();
        ActivityRegister register = open(map);

        register.findViewById(R.id.activity_register_tac).performClick();
        // nextStarted takes the intent off the queue, so each click's intent is read right after
        // it and the two cannot be swapped.
        Intent terms = nextStarted(register);
        register.findViewById(R.id.activity_register_privacy).performClick();
        Intent privacy = nextStarted(register);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse("https://127.0.0.1:8443/web/terms"), terms.getData());
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("https://127.0.0.1:8443/web/privacy"), privacy.getData());
    }

    /**
     * check_email decides: registering needs a free address (a taken one shows its message),
     * a reset needs a registered one (an unknown one shows its message). Nothing else is sent.
     */
    @Test
    public void checkEmailStopsRegisteringATakenAddressAndResettingAnUnknownOne() {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        pickTenant(register, R.id.activity_register_tenant_select, "eMobility");
        type(register, R.id.activity_register_email_input, ANNA);
        type(register, R.id.activity_register_pass_input, "Other-2024!");
        register.findViewById(R.id.activity_register_button).performClick();
        waitForMessage(register, "This e-mail address is already registered.");
        // The stored password is still the original, which proves the registration with the taken
        // address was never sent.
        assertEquals("Anna-2024!", backend.getStore().getUser(ANNA).optString("_password"));
        assertFalse(account().isLoggedIn());

        ActivityPasswordReset reset = Robolectric.buildActivity(ActivityPasswordReset.class).setup().get();
        pickTenant(reset, R.id.activity_password_reset_tenant_select, "eMobility");
        type(reset, R.id.activity_password_reset_email_input, "nobody@example.com");
        reset.findViewById(R.id.activity_password_reset_button).performClick();
        waitForMessage(reset, "This e-mail address is not registered.");
        assertTrue(backend.getStore().getPasswordResets().isEmpty());
        // The refused reset does not finish the screen, so it sets no result intent.
        assertNull(shadowOf(reset).getResultIntent());
    }
}
