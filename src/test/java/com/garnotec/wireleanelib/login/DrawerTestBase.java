package com.garnotec.wireleanelib.login;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityDrawerMenuBase;
import com.garnotec.wireleanelib.app.activity.ActivityTenantSelect;
import com.garnotec.wireleanelib.data.account.Tenant;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of the drawer and login tests: the left drawer, its rows, and going to a screen and
 * back as Android does it (the screen left pauses, and resumes with the result of the one that
 * finished).
 */
abstract class DrawerTestBase extends AppTestBase {

    static ListView drawerList(ActivityDrawerMenuBase activity) {
        return activity.findViewById(R.id.layout_drawer_main_info_list);
    }

    /** The row views of the drawer list, top to bottom, as its adapter makes them. */
    static List<View> rowViews(ActivityDrawerMenuBase activity) {
        ListView list = drawerList(activity);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The titles of the drawer rows, top to bottom ("" for the separator). */
    static List<String> rows(ActivityDrawerMenuBase activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rowViews(activity)) {
            List<String> texts = shownTexts(row);
            titles.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return titles;
    }

    /** Picks the tenant of this name with the screen's tenant picker (the view selectId). */
    static void pickTenant(Activity screen, int selectId, String name) {
        screen.findViewById(selectId).performClick();
        ActivityTenantSelect select = open(screen);
        ListView list = select.findViewById(R.id.activity_tenant_select_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Tenant) adapter.getItem(i)).getName())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                returnTo(screen, select);
                return;
            }
        }
        throw new AssertionError("no tenant " + name);
    }

    /** Waits until from starts an activity of this class. */
    static void waitForStart(Activity from, Class<? extends Activity> type) {
        waitUntil("the start of " + type.getSimpleName(), () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
        });
    }

    static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }
}
