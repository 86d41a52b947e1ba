/*
 * Drives the RFID card screens reached from account settings against the test backend, checking
 * what each screen shows and then the card records the backend store holds afterwards. Each test
 * logs in, opens account settings, taps a row to start the next screen, acts on it, and reads the
 * store to confirm the change or its absence. Some tests first edit the store's cards or
 * subscription so the screens start from a chosen state. The helpers at the end read the card list
 * by its row texts, so they depend on each card row starting with the upper-cased number label.
 */
package com.garnotec.wireleanelib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.activity.ActivityRFIDCardEdit;
import com.garnotec.wireleanelib.app.activity.ActivityRFIDManagement;
import com.garnotec.wireleanelib.widget.ObjectListViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RfidCardsTest extends RfidScreens {

    /**
     * The spare card of the inactive tab is activated after the confirmation, the car key of
     * the active tab deactivated, and each time the count shows.
     */
    @Test
    public void selectedCardsAreActivatedAndDeactivated() throws JSONException {
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_cards_manage");
        ActivityRFIDManagement screen = next(settings);
        // Anna starts with one active card on a subscription of three seats, so the message offers
        // 3 - 1 = 2 more.
        assertEquals(List.of("100200300401"), cards(screen));
        assertTrue(shows(screen, "You have 1 of 3 active cards. You can ORDER or ACTIVATE 2 more cards."));

        // The inactive tab lists only the spare card, which is the one ticked next.
        screen.findViewById(R.id.activity_rfid_management_mode_inactive).performClick();
        assertEquals(List.of("100200300402"), cards(screen));
        select(screen, "100200300402");
        screen.findViewById(R.id.activity_rfid_management_save_button).performClick();
        // Activation asks for a confirmation before anything is sent; without confirm the store
        // would keep the card inactive.
        confirm(screen);
        // The success message is preceded by the number of cards changed, here 1 for the single
        // ticked card.
        waitForMessage(screen, "1 " + text("account_text_rfid_activate_successful"));
        assertEquals("active", backend.getStore().getCard("100200300402").getString("state"));

        screen.findViewById(R.id.activity_rfid_management_mode_active).performClick();
        // After the activation both cards are in the active tab, in this order.
        assertEquals(List.of("100200300401", "100200300402"), cards(screen));
        select(screen, "100200300401");
        screen.findViewById(R.id.activity_rfid_management_save_button).performClick();
        // Deactivation goes through without a confirmation step, unlike the activation above.
        waitForMessage(screen, "1 " + text("account_text_rfid_deactivate_successful"));
        assertEquals("inactive", backend.getStore().getCard("100200300401").getString("state"));
    }

    /** A new card activated by its number, with its short and long reference. */
    @Test
    public void aNewCardIsActivatedByItsNumberWithItsReferences() throws JSONException {
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_activate_card");
        ActivityRFIDCardEdit edit = next(settings);
        ListView fields = edit.findViewById(R.id.activity_rfid_card_edit_list);
        // Fields are found by their label text, so a changed label resource moves the test to
        // another row.
        enter(fields, text("account_text_rfid_number"), "100200300501");
        enter(fields, text("account_text_rfid_short_reference"), "Van");
        enter(fields, text("account_text_rfid_card_long_reference"), "Delivery van");
        edit.findViewById(R.id.activity_rfid_card_edit_save_button).performClick();
        confirm(edit);

        // The edit screen closes and control returns to settings, which shows the result message.
        returnTo(settings, edit);
        waitForMessage(settings, text("account_text_rfid_activate_successful"));
        JSONObject card = backend.getStore().getCard("100200300501");
        assertEquals("active", card.getString("state"));
        // The activated card is bound to the logged-in customer, C1001.
        assertEquals("C1001", card.getString("_owner"));
        assertEquals("Van", card.getString("short_reference"));
        assertEquals("Delivery van", card.getString("long_reference"));
    }

    /** No number asks for nothing; an active card's number and an unknown number get their messages. */
    @Test
    public void activationRefusesAMissingAnActiveAndAnUnknownNumber() throws JSONException {
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_activate_card");
        ActivityRFIDCardEdit edit = next(settings);
        ListView fields = edit.findViewById(R.id.activity_rfid_card_edit_list);
        enter(fields, text("account_text_rfid_short_reference"), "Van");
        // Without a number the save button sends nothing and opens no dialog, which idle followed
        // by a null dialog proves.
        edit.findViewById(R.id.activity_rfid_card_edit_save_button).performClick();
        idle();
        assertNull(edit.getCurrentDialog());

        // This number belongs to another customer's card, so the backend refuses it as already
        // activated.
        enter(fields, text("account_text_rfid_number"), "200300400601");
        edit.findViewById(R.id.activity_rfid_card_edit_save_button).performClick();
        confirm(edit);
        waitForMessage(edit, text("account_text_rfid_card_already_activated"));

        // A number the backend does not know gets the invalid-number message.
        enter(fields, text("account_text_rfid_number"), "999");
        edit.findViewById(R.id.activity_rfid_card_edit_save_button).performClick();
        confirm(edit);
        waitForMessage(edit, text("account_text_rfid_activate_invalid_number"));
        // After each refusal the edit screen stays open, so the number can be corrected there.
        assertFalse(edit.isFinishing());
        // The refused activation left the card with its owner, C1003, and did not move it to Anna.
        assertEquals("C1003", backend.getStore().getCard("200300400601").getString("_owner"));
    }

    /** A card tapped in the list gets a new short and long reference. */
    @Test
    public void aCardsReferencesAreEdited() throws JSONException {
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_cards_manage");
        ActivityRFIDManagement screen = next(settings);
        // The returned list is dropped; the call only waits until the cards have loaded before a
        // row is tapped.
        cards(screen);
        clickRow(screen.findViewById(R.id.activity_rfid_management_list), numberLabel() + "100200300401");
        ActivityRFIDCardEdit edit = next(screen);
        ListView fields = edit.findViewById(R.id.activity_rfid_card_edit_list);
        // The edit form opens filled with the card's current reference.
        assertNotNull(row(fields, "Anna's car key"));
        enter(fields, text("account_text_rfid_short_reference"), "Van");
        enter(fields, text("account_text_rfid_card_long_reference"), "Delivery van");
        edit.findViewById(R.id.activity_rfid_card_edit_save_button).performClick();

        returnTo(screen, edit);
        waitForMessage(screen, text("account_text_rfid_update_successful"));
        JSONObject card = backend.getStore().getCard("100200300401");
        assertEquals("Van", card.getString("short_reference"));
        assertEquals("Delivery van", card.getString("long_reference"));
        // Editing the references leaves the card's state as it was.
        assertEquals("active", card.getString("state"));
    }

    /** A card's state, in any case, puts it in the active or inactive tab; ordered and blocked cards are in neither. */
    @Test
    public void aCardsStatePutsItInItsTab() throws JSONException {
        // The state is matched without regard to case: ACTIVE lands in the active tab and Inactive
        // in the inactive one, while ordered and blocked cards show in neither.
        backend.getStore().getCard("100200300401").put("state", "ACTIVE");
        backend.getStore().getCard("100200300402").put("state", "ordered");
        // Two more cards are handed to Anna here so that each state is represented.
        backend.getStore().getCard("100200300501").put("_owner", "C1001").put("state", "blocked");
        backend.getStore().getCard("100200300502").put("_owner", "C1001").put("state", "Inactive");
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_cards_manage");
        ActivityRFIDManagement screen = next(settings);
        assertEquals(List.of("100200300401"), cards(screen));
        screen.findViewById(R.id.activity_rfid_management_mode_inactive).performClick();
        assertEquals(List.of("100200300502"), cards(screen));
    }

    /**
     * The subscription's seats limit the active cards: with no seat free, activating and ordering
     * are refused, and cards selected beyond the free seats are not sent.
     */
    @Test
    public void noCardIsAddedBeyondTheSeatLimit() throws JSONException {
        // One seat on the first subscription's plan, already used by Anna's active card, leaves
        // none free.
        backend.getStore().getUser(ANNA).getJSONArray("_subscriptions").getJSONObject(0)
                .getJSONObject("current_period").getJSONObject("plan").getJSONObject("properties").put("seats", 1);
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_activate_card");
        // The count rises with each refused tap, as each row adds the same message.
        waitForMessage(settings, text("account_text_rfid_max_reached"), 1);
        tap(settings, "account_text_rfid_order_card");
        waitForMessage(settings, text("account_text_rfid_max_reached"), 2);
        // No screen was started by the refused rows.
        assertNull(shadowOf(settings).getNextStartedActivity());

        tap(settings, "account_text_rfid_cards_manage");
        ActivityRFIDManagement screen = next(settings);
        cards(screen);
        // With no seat free the message stops after the count and offers nothing more.
        assertTrue(shows(screen, "You have 1 of 1 active cards."));
        screen.findViewById(R.id.activity_rfid_management_mode_inactive).performClick();
        cards(screen);
        select(screen, "100200300402");
        screen.findViewById(R.id.activity_rfid_management_save_button).performClick();
        // One ticked card against 0 free seats is refused before any request: no dialog opens and
        // the card stays inactive.
        waitForMessage(screen, "1 cards selected, but only 0 more can be active.");
        assertNull(screen.getCurrentDialog());
        assertEquals("inactive", backend.getStore().getCard("100200300402").getString("state"));
    }

    /** Without a subscription the configured default seat limit applies. */
    @Test
    public void withoutASubscriptionTheConfiguredSeatLimitApplies() throws JSONException {
        // With an empty subscription list the default limit is 5, so one active card leaves 4
        // more.
        backend.getStore().getUser(ANNA).put("_subscriptions", new JSONArray());
        logIn(ANNA, ANNA_PASSWORD);
        ActivityAccountSettings settings = openAccountSettings();
        tap(settings, "account_text_rfid_cards_manage");
        ActivityRFIDManagement screen = next(settings);
        cards(screen);
        assertTrue(shows(screen, "You have 1 of 5 active cards. You can ORDER or ACTIVATE 4 more cards."));
    }

    /** Each card row tells a blocked account so, and the message leads to the help desk. */
    @Test
    public void aBlockedAccountIsSentToTheHelpDeskByEachCardRow() {
        // Clara's account is blocked, so each of the three card rows shows the blocked message in
        // place of opening its screen.
        logInClara();
        ActivityAccountSettings settings = openAccountSettings();
        String blocked = text("account_text_rfid_blocked_account");
        tap(settings, "account_text_rfid_cards_manage");
        waitForMessage(settings, blocked, 1);
        tap(settings, "account_text_rfid_activate_card");
        waitForMessage(settings, blocked, 2);
        tap(settings, "account_text_rfid_order_card");
        waitForMessage(settings, blocked, 3);
        assertNull(shadowOf(settings).getNextStartedActivity());

        message(settings, blocked).performClick();
        // Tapping the message starts a view whose data ends in /web/contact.
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("/web/contact"));
    }

    /** The numbers of the cards the tab lists, once they have loaded. */
    static List<String> cards(ActivityRFIDManagement screen) {
        ListView list = screen.findViewById(R.id.activity_rfid_management_list);
        // The wait ends once the adapter holds data; idle then lets the rows be drawn before their
        // texts are read.
        waitUntil("the cards", () -> ((ObjectListViewAdapter<?>) list.getAdapter()).getDataCount() > 0);
        idle();
        String label = numberLabel();
        List<String> numbers = new ArrayList<>();
        for (String shown : shownTexts(list)) {
            // Only rows starting with the label count, and the label is cut off, so a row reading
            // the label followed by 100200300401 yields just 100200300401.
            if (shown.startsWith(label)) {
                numbers.add(shown.substring(label.length()));
            }
        }
        return numbers;
    }

    /** Enters edit mode and ticks the card. */
    static void select(ActivityRFIDManagement screen, String number) {
        // The check boxes belong to edit mode, so the edit button comes first and idle lets the
        // list redraw before the row is looked up.
        screen.findViewById(R.id.activity_rfid_management_edit_button).performClick();
        idle();
        View row = row(screen.findViewById(R.id.activity_rfid_management_list), numberLabel() + number);
        row.findViewById(R.id.item_list_rfid_card_check).performClick();
    }

    /** What a card row shows before the number. */
    static String numberLabel() {
        // Upper-cased in the default locale, then followed by a colon and a space.
        return text("account_text_rfid_number").toUpperCase() + ": ";
    }
}
