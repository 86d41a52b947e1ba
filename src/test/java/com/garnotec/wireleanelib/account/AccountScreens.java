package com.garnotec.wireleanelib.account;

import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.activity.ActivityMap;

/**
 * The way into the account area as the user takes it: the map, its drawer, the Account row.
 */
abstract class AccountScreens extends AppTestBase {

    ActivityMap map;

    /** Logs the seeded user in, starts the app and opens Account settings from the drawer. */
    ActivityAccountSettings openAccountSettings(String email, String password) {
        logIn(email, password);
        map = startApp();
        map.findViewById(R.id.toolbar_button_drawer).performClick();
        idle();
        click(map.findViewById(R.id.layout_drawer_main_info_list), "Account");
        ActivityAccountSettings settings = next(map);
        ListView list = settings.findViewById(R.id.activity_account_settings_list);
        waitUntil("the account overview", () -> list.getAdapter() != null);
        return settings;
    }

    /** The row of the list that shows text, scrolled into view. */
    static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (shownTexts(adapter.getView(i, null, list)).contains(text)) {
                list.setSelection(i);
                idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        fail("no row shows " + text);
        return null;
    }

    static void click(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The texts of all rows, drawn as the list draws them. */
    static String rowTexts(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(shownTexts(adapter.getView(i, null, list))).append('\n');
        }
        return out.toString();
    }
}
