package com.garnotec.wireleanelib.account;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnotec.wireleanelib.AppTestBase;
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
        return openAccountSettings(map);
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
