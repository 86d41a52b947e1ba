/*
 * Tests the screen that follows a charging session, built on the helpers of ChargingTestBase. Each
 * test logs a user in and starts the app. It then either starts comfort charging at POINT or opens
 * a running session from the history. From there it drives the screen's buttons and checks the
 * shown texts and the backend store. It also checks the intents the screen starts, the
 * notification that a push message raises and the Firebase topic the session subscribes to.
 */
package com.garnotec.wireleanelib.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityCharging;
import com.garnotec.wireleanelib.app.activity.ActivityExtras;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.app.activity.ActivitySplashScreen;
import com.garnotec.wireleanelib.app.notification.NotificationService;
import com.garnotec.wireleanelib.view.POIDetailView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The charging screen of a session: following it, stopping it, its point on the map, support and
 * push messages.
 */
public class ChargingScreenTest extends ChargingTestBase {

    /**
     * The EVSE id of the charge point where the sessions are started.
     */
    private static final String POINT = "DE*EMO*E1001*1";

    /** While the screen stays open it pulls the pending session again and shows it running. */
    @Test
    public void theChargingScreenFollowsTheSession() {
        // Sets the store's step time to 3000 ms, so the session is still pending when the screen
        // first shows and the Starting state can be checked.
        backend.getStore().setStepMillis(3000);
        logIn("anna@example.com", "Anna-2024!");
        Activity charging = startComfortCharging(startApp(), POINT).get();
        Button button = charging.findViewById(R.id.activity_charging_button);
        // The shown texts serve as the assertion message, so a failure prints what the screen
        // displayed.
        assertTrue(shown(charging), shown(charging).contains("Starting") && shown(charging).contains("The charge point is being started."));
        assertEquals("Please wait", button.getText().toString());
        // While the session is pending, the button waits and is disabled.
        assertFalse(button.isEnabled());

        // The screen pulls the session again by itself; the test only waits until it shows the
        // session running.
        waitUntil("the running session", () -> shown(charging).contains("Your vehicle is charging."));
        assertTrue(shown(charging), shown(charging).contains("Charging"));
        assertEquals("Stop charging", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void stopChargingStopsTheSessionAndOffersToClose() throws Exception {
        logIn("anna@example.com", "Anna-2024!");
        Activity charging = startComfortCharging(startApp(), POINT).get();
        Button button = charging.findViewById(R.id.activity_charging_button);
        // contentEquals compares the button's CharSequence directly and waits until the button
        // offers stopping.
        waitUntil("the running session", () -> "Stop charging".contentEquals(button.getText()));

        // The first click stops the session; once it has stopped, the same button becomes Close,
        // and a second click finishes the screen.
        button.performClick();
        waitUntil("the stopped session", () -> shown(charging).contains("Stopped"));
        // Reads the session id shown by the screen and checks that the backend store recorded the
        // stop.
        assertEquals("STOPPED", backend.getStore().getSession(sessionId(charging)).getString("status"));
        assertEquals("Close", button.getText().toString());
        button.performClick();
        assertTrue(charging.isFinishing());
    }

    /**
     * The running session opened from the history shows its point on the map, in place of the
     * point whose detail was open.
     */
    @Test
    public void theMapButtonShowsThePointOnTheMap() throws Exception {
        // Marks a stored session as started and charging before login, so the history lists it as
        // running.
        JSONObject running = backend.getStore().getSession("5e0c1a2b-0002-4c7e-9a10-000000000002");
        running.put("status", "STARTED").put("charging_state", "charging");
        logIn("anna@example.com", "Anna-2024!");
        ActivityMap map = startApp();
        // A different point's detail is opened first, so the test can show that the session's
        // point replaces it.
        openPoint(map, "DE*EMO*E1006*1");
        ActivitySessions sessions = openSessions(map);
        tapSession(sessions, "5e0c1a2b-0002-4c7e-9a10-000000000002");
        Activity charging = opened(sessions, ActivityCharging.class).get();

        // The map button finishes the charging screen and starts the map with the session's point
        // id as an extra.
        charging.findViewById(R.id.toolbar_button_map).performClick();
        assertTrue(charging.isFinishing());
        Intent intent = started(charging, ActivityMap.class);
        assertEquals("DE*EMO*E1002*1", intent.getStringExtra(ActivityExtras.EXTRA_POINT_ID));
        // Hands the intent to the map that is already running instead of creating a new one.
        deliver(map, intent);
        POIDetailView detail = map.findViewById(R.id.activity_map_poi_detail);
        // Waits until the detail is shown and its tariff has loaded.
        waitUntil("the point's detail", () -> detail.isShown() && detail.getTariff() != null);
        // Finishing the outstanding requests and idling means no late response can change the
        // detail after the check.
        finishRequests();
        idle();
        // The detail now shows the session's point, E1002, and no longer E1006.
        assertEquals("DE*EMO*E1002*1", detail.getChargingPoint().getEvseid());
    }

    @Test
    public void supportOpensTheHelpDeskLink() {
        logIn("anna@example.com", "Anna-2024!");
        Activity charging = startComfortCharging(startApp(), POINT).get();

        charging.findViewById(R.id.toolbar_button_support).performClick();
        Intent view = shadowOf(charging).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the link's path is checked.
        assertEquals("/web/contact", view.getData().getPath());
    }

    /**
     * A push message about the session shows its notification and the open charging screen
     * pulls the session it names; the pull that sees the session ended leaves its topic.
     */
    @Test
    public void aPushMessageShowsItsNotificationAndUpdatesTheChargingScreen() throws Exception {
        logIn("anna@example.com", "Anna-2024!");
        Activity charging = startComfortCharging(startApp(), POINT).get();
        String session = sessionId(charging);
        waitUntil("the running session", () -> shown(charging).contains("Stop charging"));
        // A running session subscribes the app to the topic charging_session_ followed by the
        // session id.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("charging_session_" + session));

        // The car is unplugged; the server stops the session and sends the push message.
        backend.getStore().getSession(session).put("status", "STOPPED").put("charging_state", "end_charge");
        // Builds a push message naming the receiver, session id and status, and hands it straight
        // to the notification service as a delivered message.
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("receiver", "ChargingService").addData("session_id", session).addData("status", "stopped").build());

        // The first notification posted is the one the push message raised.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Charging", shadowOf(notification).getContentTitle().toString());
        assertEquals("The charging session has stopped.", shadowOf(notification).getContentText().toString());
        // Tapping the notification starts the splash screen, the way in from the launcher.
        assertEquals(ActivitySplashScreen.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The open screen pulls the session the message names and shows it stopped, with the Close
        // button.
        waitUntil("the stopped session", () -> shown(charging).contains("Stopped") && shown(charging).contains("Close"));
        // The pull that saw the session ended has left its topic.
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("charging_session_" + session));
    }
}
