package com.garnotec.wireleanelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.garnotec.android.sdk.app.DialogHandlerActivity;
import com.garnotec.android.sdk.app.EMCService;
import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.wireleanelib.app.account.LoginRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.activity.ActivityDrawerMenuBase;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.app.activity.ActivitySplashScreen;
import com.garnotec.wireleanelib.data.account.Tenant;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.view.POIDetailView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

/**
 * Runs the app as the device would: the stand-in backend on the port of the stage settings, the
 * launcher activity, then each activity that the code starts. Frames run only as the clock moves,
 * so endless animations can't hold the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Where the device is: by Alexanderplatz in Berlin, beside seeded points. */
    public static final double DEVICE_LAT = 52.5219;
    public static final double DEVICE_LON = 13.4132;

    private static final String[] SINGLETON_CLASSES = {
            "com.garnotec.wireleanelib.app.account.WirelaneAccountService",
            "com.garnotec.wireleanelib.app.location.WirelaneLocationService",
            "com.garnotec.wireleanelib.app.poi.WirelanePOIService",
            "com.garnotec.wireleanelib.app.reservation.WirelaneReservationService",
            "com.garnotec.wireleanelib.app.rfid.WirelaneRFIDService",
            "com.garnotec.wireleanelib.app.session.WirelaneSessionService",
            "com.garnotec.android.sdk.content.StageConfig",
            "com.google.firebase.messaging.FirebaseMessaging",
    };

    protected StubBackend backend;

    @Before
    public void startBackend() throws Exception {
        ShadowChoreographer.setPaused(true);
        // A new process: the services of an earlier test are gone.
        for (String name : SINGLETON_CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        backend = new StubBackend(Uri.parse(StageConfig.shared().get("api_host")).getPort());
        backend.start();
    }

    /**
     * The app is left as the user leaves it: requests under way end, and the screens in front
     * pause, so that nothing of this test reaches the next one's app.
     */
    @After
    public void stopBackend() throws Exception {
        finishRequests();
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        backend.stop();
    }

    /** Lets the requests under way end (a screen's answers, or writes to the preferences). */
    protected static void finishRequests() throws Exception {
        Field executor = EMCService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        for (String name : SINGLETON_CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && EMCService.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    if (field.get(null) != null) {
                        ((ExecutorService) executor.get(field.get(null))).submit(() -> { }).get(20, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main thread run for a moment of clock time and the workers for a moment of real time. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            idle();
        }
    }

    /**
     * Waits as waitUntil does, with a frame of the activity's window (layout if asked for, then
     * drawing) between the steps: drawers and other scrolled views move only while drawn, which
     * headless Robolectric leaves out.
     */
    protected static void waitShown(Activity activity, String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() > 0) {
                if (decor.isLayoutRequested()) {
                    decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
                    decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
                }
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            return condition.getAsBoolean();
        });
    }

    /** The points a list shows, by evseid, in its order. */
    protected static List<String> evseids(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WirelaneChargingPoint) {
                out.add(((WirelaneChargingPoint) adapter.getItem(i)).getEvseid());
            }
        }
        return out;
    }

    /** Taps the row of the point in the list. */
    protected static void tapRow(ListView list, String evseid) {
        int position = evseids(list).indexOf(evseid);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /**
     * The user opens the list of the points on the map and taps the point: its detail panel, once
     * the list has closed and the point's tariff (or the tariff's error) has come.
     */
    protected static POIDetailView openDetail(ActivityMap activity, String evseid) {
        activity.findViewById(R.id.toolbar_button_list).performClick();
        ListView list = activity.findViewById(R.id.layout_poi_list_view);
        waitShown(activity, evseid + " in the list", () -> evseids(list).contains(evseid));
        tapRow(list, evseid);
        DrawerLayout root = activity.findViewById(R.id.drawer_root_layout);
        POIDetailView detail = activity.findViewById(R.id.activity_map_poi_detail);
        waitShown(activity, "the detail of " + evseid, () -> !root.isDrawerOpen(Gravity.END) && detail.isShown()
                && detail.getChargingPoint() != null && evseid.equals(detail.getChargingPoint().getEvseid())
                && !detail.findViewById(R.id.layout_poi_detail_tariff_loader).isShown());
        return detail;
    }

    /** The body of a page the backend serves, as a browser reads it. */
    protected static String read(HttpURLConnection connection) throws IOException {
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The intent delivered to the running (single task) map, as Android does for a link or an
     * intent naming it; a map under other screens resumes after it.
     */
    protected static void deliver(ActivityMap map, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(map, intent);
        if (!map.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
        }
        idle();
    }

    /** The device's own part: the location fix that Android's location providers report. */
    protected static void setDeviceLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Opens the activity that from started, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity that from started, opened while from pauses, as Android does it. */
    protected static <T extends Activity> T open(Activity from) {
        assertNotNull("no activity started", shadowOf(from).peekNextStartedActivity());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return next(from);
    }

    /**
     * Back from a screen that finished: from gets its result (when it asked for one) and resumes.
     */
    protected static void returnTo(Activity from, Activity finished) {
        waitUntil(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        if (shadowOf(finished).getResultIntent() != null) {
            shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(from);
        idle();
    }

    /**
     * A screen that another app, a host or `adb shell am start` starts by an intent naming it,
     * which Android lets through only when the manifest exports the screen.
     */
    protected static <T extends Activity> T startFromOutside(Class<T> type) {
        ComponentName name = new ComponentName(app(), type);
        try {
            assertTrue(name + " is not exported", app().getPackageManager().getActivityInfo(name, 0).exported);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(type, new Intent().setComponent(name)).setup().get();
    }

    /**
     * The start as the user makes it: the launcher activity runs the config init, asks for
     * location, which the user grants, and replaces itself with the map.
     */
    protected ActivityMap startApp() {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        reached(splash);
        waitUntil("the location request", () -> shadowOf(splash).getLastRequestedPermission() != null
                || shadowOf(splash).peekNextStartedActivity() != null);
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            setDeviceLocation(DEVICE_LAT, DEVICE_LON);
            splash.onRequestPermissionsResult(0, permissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            idle();
        }
        ActivityMap map = next(splash);
        reached(map);
        return map;
    }

    /** Called with each activity that the start reaches, once it is shown. */
    protected void reached(Activity activity) {
    }

    /**
     * A seeded user logged in before the job begins, through the account service as the login
     * screen does it.
     */
    protected static void logIn(String email, String password) {
        try {
            WirelaneAccountService.shared().executeRequest(
                    new LoginRequest(email, password, new Tenant("eMobility", "emobility")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the left drawer with its toolbar button, as the user does. */
    protected static void openDrawer(ActivityDrawerMenuBase activity) {
        DrawerLayout root = activity.findViewById(R.id.drawer_root_layout);
        waitUntil("the drawn screen", root::isLaidOut);
        activity.findViewById(R.id.toolbar_button_drawer).performClick();
        waitShown(activity, "the open drawer", () -> root.isDrawerOpen(Gravity.START));
    }

    /** The drawer's Account row: the logged-in user's Account settings. */
    protected static ActivityAccountSettings openAccountSettings(ActivityMap map) {
        openDrawer(map);
        clickRow(map.findViewById(R.id.layout_drawer_main_info_list), ResourceUtils.getLocalizedString("drawer_text_account_settings"));
        ActivityAccountSettings settings = open(map);
        ListView list = settings.findViewById(R.id.activity_account_settings_list);
        waitUntil("the account overview", () -> list.getAdapter() != null);
        return settings;
    }

    /** The drawer's Charging sessions row. */
    protected static ActivitySessions openSessions(ActivityDrawerMenuBase from) {
        openDrawer(from);
        clickRow(from.findViewById(R.id.layout_drawer_main_info_list), ResourceUtils.getLocalizedString("drawer_text_sessions"));
        return open(from);
    }

    /** The row of the list that shows text, scrolled into view, or null. */
    protected static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (shownTexts(adapter.getView(i, null, list)).contains(text)) {
                list.setSelection(i);
                idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** Taps the row of the list that shows text, once it shows. */
    protected static void clickRow(ListView list, String text) {
        waitUntil("a row that shows " + text, () -> row(list, text) != null);
        View row = row(list, text);
        int position = list.getPositionForView(row);
        assertTrue("row disabled: " + text, list.getAdapter().isEnabled(position));
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The dialog the screen shows. */
    protected static Dialog dialog(DialogHandlerActivity activity) {
        waitUntil("a dialog", () -> activity.getCurrentDialog() != null && activity.getCurrentDialog().getDialog() != null);
        return activity.getCurrentDialog().getDialog();
    }

    protected static void clickInDialog(DialogHandlerActivity activity, int buttonId) {
        assertNotNull("no such button", dialog(activity).findViewById(buttonId));
        dialog(activity).findViewById(buttonId).performClick();
        idle();
    }

    /** Waits until the screen shows the message (a text sliding in over it). */
    protected static void waitForMessage(Activity activity, String message) {
        waitUntil("the message " + message, () -> shownTexts(activity.getWindow().getDecorView()).contains(message));
    }

    protected static GoogleMap map(ActivityMap activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.activity_station_map_view_map)).getMapAsync(m -> map[0] = m);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** The texts the screen shows, in view order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
