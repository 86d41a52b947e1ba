/*
 * Drives the RFID card order form and the order history against the test backend. The form test
 * checks the amounts offered, the refusal of an incomplete address and the order the store then
 * holds; another stops the backend so the form never loads. A further test logs in a user without
 * a payment method, and the last one scrolls the history to load its second page.
 */
package com.garnotec.wireleanelib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.activity.ActivityRFIDCardOrder;
import com.garnotec.wireleanelib.app.activity.ActivityRFIDOrderList;
import com.garnotec.wireleanelib.widget.ObjectListViewAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class RfidOrdersTest extends RfidScreens {

    /**
     * The latest order shows; the amount offers the two free seats; an emptied address field
     * stops the order, and with it filled two cards are ordered to another name and address.
     */
    @Test
    public void cardsAreOrderedWithinTheFreeSeats() throws JSONException {
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_order_card");
        ActivityRFIDCardOrder order = next(settings);
        ListView fields = order.findViewById(R.id.activity_rfid_card_order_list);
        waitUntil("the order form", () -> fields.getAdapter() != null);
        // The form opens filled from the latest order, which is the row with two cards and the
        // Torstraße address.
        assertTrue(shownTexts(row(fields, "NUMBER OF CARDS: 2")).contains("Torstraße 10, 10119 Berlin"));

        View amount = row(fields, text("account_text_rfid_card_order_amount"));
        amount.findViewById(R.id.item_list_edit_combo_value).performClick();
        idle();
        // The amount field opens a popup window whose content is a list of the choices.
        ListView amounts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        // Only 1 and 2 are offered: three seats less Anna's one active card.
        assertEquals(List.of("1", "2"), shownTexts(amounts));
        clickRow(amounts, "2");

        enter(fields, text("account_text_first_name"), "Max");
        enter(fields, text("account_text_last_name"), "Weber");
        // With the street emptied the save button opens no dialog and nothing is sent.
        enter(fields, text("account_text_street"), "");
        order.findViewById(R.id.activity_rfid_card_order_save_button).performClick();
        idle();
        assertNull(order.getCurrentDialog());

        enter(fields, text("account_text_street"), "Invalidenstraße");
        enter(fields, text("account_text_house_number"), "5");
        enter(fields, text("account_text_zipcode"), "10115");
        order.findViewById(R.id.activity_rfid_card_order_save_button).performClick();
        confirm(order);

        returnTo(settings, order);
        waitForMessage(settings, text("account_text_rfid_order_successful"));
        List<JSONObject> orders = backend.getStore().getOrders();
        // Anna had 21 orders, so the new one is the 22nd and sits last, at index 21.
        assertEquals(22, orders.size());
        JSONObject placed = orders.get(21);
        assertEquals(2, placed.getInt("amount"));
        JSONObject address = placed.getJSONObject("delivery_address");
        assertEquals("Max Weber", address.getString("first_name") + " " + address.getString("last_name"));
        // City and country stay from the loaded address; only name, street, house number and zip
        // code changed.
        assertEquals("Invalidenstraße 5, 10115 Berlin DE", address.getString("street") + " "
                + address.getString("house_number") + ", " + address.getString("zip_code") + " "
                + address.getString("city") + " " + address.getString("country"));
    }

    /** A form that could not load, the backend being out of reach, is neither saved nor reset. */
    @Test
    public void aFormThatDidNotLoadIsNeitherSavedNorReset() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_order_card");
        // The backend stops before the order screen starts, so its loading requests fail;
        // finishRequests lets them end.
        backend.stop();
        ActivityRFIDCardOrder order = next(settings);
        finishRequests();
        idle();
        View save = order.findViewById(R.id.activity_rfid_card_order_save_button);
        assertTrue(save.isEnabled());
        save.performClick();
        order.findViewById(R.id.activity_rfid_card_order_discard_button).performClick();
        // Neither button builds a form: the list still has no adapter.
        assertNull(((ListView) order.findViewById(R.id.activity_rfid_card_order_list)).getAdapter());
        // The backend is started again for the tests that follow.
        backend.start();
    }

    /** Without a payment method the order row only says so. */
    @Test
    public void orderingNeedsAPaymentMethod() {
        logIn("ben@example.com", "Ben-2024!");
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_order_card");
        waitForMessage(settings, text("account_text_rfid_missing_payment"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * The history shows the newest 20 of Anna's 21 orders, and scrolled to its end the oldest
     * from the second page, and nothing more.
     */
    @Test
    public void theOrderHistoryLoadsItsNextPageAtItsEnd() {
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_card_order_history");
        ActivityRFIDOrderList history = next(settings);
        ListView list = history.findViewById(R.id.activity_rfid_order_list_list);
        ObjectListViewAdapter<?> orders = (ObjectListViewAdapter<?>) list.getAdapter();
        // The first page holds 20 of the 21 orders.
        waitUntil("the first page", () -> orders.getDataCount() == 20);
        assertTrue(shownTexts(list).contains("NUMBER OF CARDS: 2"));

        scrollToEnd(list);
        waitUntil("the second page", () -> orders.getDataCount() == 21);
        scrollToEnd(list);
        assertTrue(shownTexts(list).contains("NUMBER OF CARDS: 4"));
        assertTrue(shownTexts(list).contains("Torstraße 10, 10119 Berlin"));
        idle();
        // After a further idle the count is still 21, so reaching the end again asked for no third
        // page.
        assertEquals(21, orders.getDataCount());
    }

    /** Swipes the list up until its last row shows. */
    static void scrollToEnd(ListView list) {
        // Each step scrolls by one list height and lets the list lay out and load, so rows added
        // by a new page are scrolled through as well.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight());
            idle();
        }
    }
}
