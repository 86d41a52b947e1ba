package com.garnotec.wireleanelib.rfid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnotec.android.sdk.app.DialogHandlerActivity;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.LoginRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.data.account.Tenant;

import java.io.IOException;
import java.util.Collections;

/**
 * The way to the card screens as the user takes it: the app started with the user logged in, the
 * map's drawer, its Account row, then the rows of Account settings.
 */
abstract class RfidScreens extends AppTestBase {

    static final String ANNA = "anna@example.com";
    static final String ANNA_PASSWORD = "Anna-2024!";

    /** Clara of the CityCharge tenant, whose account is blocked, logged in as the login screen does it. */
    static void logInClara() {
        try {
            WirelaneAccountService.shared().executeRequest(
                    new LoginRequest("clara@example.com", "Clara-2024!", new Tenant("CityCharge", "citycharge")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the app of the logged-in user and opens Account settings from the drawer. */
    ActivityAccountSettings openAccountSettings() {
        ActivityAccountSettings settings = openAccountSettings(startApp());
        // The screens started on the way here are done with; a test looks at those started later.
        while (shadowOf(settings).getNextStartedActivity() != null) {
        }
        return settings;
    }

    /** Taps the row of Account settings titled by the localization key. */
    static void tap(ActivityAccountSettings settings, String key) {
        clickRow(settings.findViewById(R.id.activity_account_settings_list), text(key));
    }

    static String text(String key) {
        return ResourceUtils.getLocalizedString(key);
    }

    /** Types value into the edit field of the row titled title. */
    static void enter(ListView list, String title, String value) {
        View row = row(list, title);
        assertNotNull("no field " + title, row);
        ((EditText) row.findViewById(R.id.item_list_edit_field_value)).setText(value);
    }

    /** Answers the open yes/no dialog with yes. */
    static void confirm(DialogHandlerActivity activity) {
        idle();
        DialogFragment dialog = activity.getCurrentDialog();
        assertNotNull("no dialog", dialog);
        dialog.requireDialog().findViewById(R.id.dialog_yesno_button_yes).performClick();
    }

    static boolean shows(Activity activity, String text) {
        return shownTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Waits until the message shows times times at once, i.e. each of as many actions showed it. */
    static void waitForMessage(Activity activity, String text, int times) {
        waitUntil(times + " x the message " + text,
                () -> Collections.frequency(shownTexts(activity.getWindow().getDecorView()), text) == times);
    }

    /** The message that shows text, which the screen lays over its content. */
    static View message(Activity activity, String text) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return child;
            }
        }
        fail("no message " + text);
        return null;
    }
}
