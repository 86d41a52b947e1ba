package com.garnotec.wireleanelib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.wireleanelib.app.account.LoginRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySplashScreen;
import com.garnotec.wireleanelib.data.account.Tenant;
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    @After
    public void stopBackend() {
        backend.stop();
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
