/*
 * Tests the account area as a user reaches it. Each test logs a seeded user in and opens Account
 * settings through the map's drawer, using AccountScreens. It then taps rows, types into fields
 * and picks from popups. It checks both the texts the screens show and what the backend's store
 * holds afterwards. Requests run asynchronously, so results are awaited with waitUntil, and taps
 * that open popups are followed by idle. The private helpers at the end find rows by their title,
 * fill fields, open a selection field's popup and pick a choice in it.
 */
package com.garnotec.wireleanelib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityAccountChangePassword;
import com.garnotec.wireleanelib.app.activity.ActivityAccountEditProfile;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.activity.ActivityReceiptsList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountSettingsTest extends AccountScreens {

    /** The overview lists its sections, with hints for what the account still lacks. */
    @Test
    public void overviewShowsSectionsWithHintsForMissingPaymentAndCards() {
        // The expected hints show that this user has no charging cards and no payment method yet.
        ActivityAccountSettings settings = openAccountSettings("ben@example.com", "Ben-2024!");

        // Each row's shown texts appear in brackets, one row per line; an empty pair is a row that
        // shows no text, and one follows each section.
        assertEquals("[Profile]\n[Contact information]\n[Change password]\n[]\n"
                + "[Charging cards]\n[Manage charging cards, No charging cards]\n[Activate card]\n[Order charging card]\n[Card orders]\n[]\n"
                + "[Payment]\n[Manage payment methods, Please add a payment method first.]\n[]\n"
                + "[Receipts]\n[Show receipts]\n[]\n", rowTexts(settings.findViewById(R.id.activity_account_settings_list)));
    }

    /** Without a logged-in user the screens of the account area close at once. */
    @Test
    public void accountScreensCloseWithoutLoggedInUser() {
        // The raw Class array holds four screens, and each one is launched with nobody logged in.
        for (Class<? extends Activity> screen : new Class[]{ActivityAccountSettings.class, ActivityAccountEditProfile.class,
                ActivityAccountChangePassword.class, ActivityReceiptsList.class}) {
            // The screen's simple name is the assertion message, so a failure names the screen
            // that stayed open; isFinishing right after setup means the screen finished itself
            // while being created.
            assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
    }

    /** Edited contact data is saved to the backend and shown when the form opens again. */
    @Test
    public void editedContactDataIsSavedAndShownAgain() throws Exception {
        ActivityAccountSettings settings = openAccountSettings("anna@example.com", "Anna-2024!");
        ActivityAccountEditProfile profile = openProfile(settings);
        ListView list = profile.findViewById(R.id.activity_account_edit_profile_list);

        // Typing a phone number is a change, and the edit bar's VISIBLE state checked next shows
        // that the form noticed it.
        field(list, "Phone").setText("+49 30 7654321");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.activity_account_edit_profile_editbar).getVisibility());
        // The countries offered are those the domain supports.
        ListView countries = choices(list, "Country");
        // The popup's choices are listed in adapter order, so the order of the countries is also
        // checked.
        assertEquals("[Germany, Austria]", titles(countries));
        choose(countries, "Austria");
        profile.findViewById(R.id.activity_account_edit_profile_save_button).performClick();

        // The poll below reads this same object again and again, so it passes only if the save
        // changes this object in the store.
        JSONObject anna = backend.getStore().getUser("anna@example.com");
        // The save is asynchronous, and the chosen Austria is stored as the code AT.
        waitUntil("the saved profile", () -> "AT".equals(anna.optJSONObject("address").optString("country")));
        assertEquals("+49 30 7654321", anna.getString("phone_number"));
        // The last name was not edited, so its value shows that the save keeps the fields it did
        // not change.
        assertEquals("Becker", anna.getJSONObject("address").getString("last_name"));

        // The first form is finished and a new one is opened, so the check reads the data loaded
        // again and not the edits still held by the old form.
        profile.finish();
        ActivityAccountEditProfile again = openProfile(settings);
        String rows = rowTexts(again.findViewById(R.id.activity_account_edit_profile_list));
        assertTrue(rows, rows.contains("[Phone, +49 30 7654321]") && rows.contains("[Country, Austria]"));
    }

    /** Empty mandatory fields are marked, also the company fields a company salutation adds, and Save sends nothing. */
    @Test
    public void emptyMandatoryFieldsAreMarkedAndNotSaved() {
        ActivityAccountSettings settings = openAccountSettings("ben@example.com", "Ben-2024!");
        ActivityAccountEditProfile profile = openProfile(settings);
        ListView list = profile.findViewById(R.id.activity_account_edit_profile_list);
        // This user has no phone number, so the required hint shows as soon as the form opens,
        // before any save.
        assertEquals("[Phone, This field is required.]", shownTexts(row(list, "Phone")).toString());

        ListView salutations = choices(list, "Salutation");
        assertEquals("[Mr, Mrs, Company, Local authority]", titles(salutations));
        // Choosing the Company salutation adds the company name and VAT number rows, and both
        // start out marked as required.
        choose(salutations, "Company");
        assertEquals("[Company name, This field is required.]", shownTexts(row(list, "Company name")).toString());
        assertEquals("[VAT number, This field is required.]", shownTexts(row(list, "VAT number")).toString());

        // Save is pressed while mandatory fields are still empty.
        profile.findViewById(R.id.activity_account_edit_profile_save_button).performClick();
        // No request starts, so the loader stays hidden.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.toolbar_loader).getVisibility());
    }

    /** The new password works at the next login, and the overview says it was changed. */
    @Test
    public void changedPasswordWorksAtNextLogin() {
        ActivityAccountSettings settings = openAccountSettings("anna@example.com", "Anna-2024!");
        clickRow(settings.findViewById(R.id.activity_account_settings_list), "Change password");
        ActivityAccountChangePassword password = next(settings);
        ListView list = password.findViewById(R.id.activity_account_change_password_list);

        enterPasswords(list, "Anna-2024!", "Anna-2025!", "Anna-2025!");
        password.findViewById(R.id.activity_account_change_password_save_button).performClick();
        // The password screen finishes only after the backend has accepted the change, so this
        // waits for that.
        waitUntil("the password screen to close", password::isFinishing);

        // Hands the finished screen's result code and result intent to the settings screen by
        // hand, as the system would on return; the message checked next depends on this step.
        shadowOf(settings).receiveResult(password.getIntent(), shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        assertTrue(shownTexts(settings.getWindow().getDecorView()).contains("Your password has been changed."));
        // The login fails (throws) unless the backend took the new password.
        logIn("anna@example.com", "Anna-2025!");
    }

    /** A short or mismatching new password is refused before sending; a wrong current one by the backend. */
    @Test
    public void shortMismatchingOrWrongPasswordsAreRefused() {
        ActivityAccountSettings settings = openAccountSettings("anna@example.com", "Anna-2024!");
        clickRow(settings.findViewById(R.id.activity_account_settings_list), "Change password");
        ActivityAccountChangePassword password = next(settings);
        ListView list = password.findViewById(R.id.activity_account_change_password_list);
        View save = password.findViewById(R.id.activity_account_change_password_save_button);

        // A new password that is too short is flagged on its row as soon as it is entered, before
        // any save.
        enterPasswords(list, "Anna-2024!", "short", "short");
        assertTrue(shownTexts(row(list, "New password")).contains("The password must have at least 8 characters."));
        // These values replace the earlier ones, and the mismatch is reported on the repeat row.
        enterPasswords(list, "Anna-2024!", "Anna-2025!", "Anna-2026!");
        assertTrue(shownTexts(row(list, "Repeat new password")).contains("The passwords do not match."));
        // With the mismatch still in place, Save starts no request, so the loader stays INVISIBLE.
        save.performClick();
        assertEquals(View.INVISIBLE, password.findViewById(R.id.toolbar_loader).getVisibility());

        // A wrong current password passes the local checks and is sent; the backend answers 400,
        // and the screen shows the general server error with that code.
        enterPasswords(list, "Anna-2023!", "Anna-2025!", "Anna-2025!");
        save.performClick();
        waitUntil("the refusal", () -> shownTexts(password.getWindow().getDecorView())
                .contains("Server error. Please try again later. (400)"));
        // After a refusal the screen stays open.
        assertFalse(password.isFinishing());
        // The current password row shows only its title, so the refusal is not shown on the field
        // itself.
        assertEquals("[Current password]", shownTexts(row(list, "Current password")).toString());
        // The old password still holds.
        logIn("anna@example.com", "Anna-2024!");
    }

    /**
     * Waits until the list has an adapter, so callers can look up rows as soon as this returns.
     */
    private static ActivityAccountEditProfile openProfile(ActivityAccountSettings settings) {
        clickRow(settings.findViewById(R.id.activity_account_settings_list), "Contact information");
        ActivityAccountEditProfile profile = next(settings);
        ListView list = profile.findViewById(R.id.activity_account_edit_profile_list);
        waitUntil("the profile", () -> list.getAdapter() != null);
        return profile;
    }

    /**
     * Returns the value view of the row with that title; if no row matches, this throws on the
     * null row.
     */
    private static TextView field(ListView list, String title) {
        return row(list, title).findViewById(R.id.item_list_edit_field_value);
    }

    /**
     * Fills all three password fields in this order; each call overwrites whatever the earlier
     * calls typed.
     */
    private static void enterPasswords(ListView list, String old, String a, String b) {
        field(list, "Current password").setText(old);
        field(list, "New password").setText(a);
        field(list, "Repeat new password").setText(b);
    }

    /** Taps a selection field and returns the list of choices it pops up. */
    private static ListView choices(ListView list, String title) {
        // The tap opens a popup window, and idle lets it appear before the latest popup is
        // fetched.
        row(list, title).findViewById(R.id.item_list_edit_combo_value).performClick();
        idle();
        // The popup's content view may wrap the list inside other layouts, so the list is searched
        // for.
        return listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    /**
     * Searches depth-first and returns the first ListView in child order, or null if there is
     * none; a view that is not a ViewGroup ends the loop at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The choices' adapter items are MenuItems; their titles are joined in List format, for
     * example [Mr, Mrs, Company, Local authority].
     */
    private static String titles(ListView choices) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) choices.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles.toString();
    }

    /**
     * Clicks the first choice whose title matches, passing the position as both position and id,
     * then idles so the form redraws; an AssertionError follows if no title matches.
     */
    private static void choose(ListView choices, String title) {
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) choices.getAdapter().getItem(i)).getTitle().toString())) {
                choices.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no choice " + title);
    }
}
