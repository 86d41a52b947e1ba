package com.garnotec.wireleanelib.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnotec.android.sdk.content.res.CustomLocalizationSet;
import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.activity.ActivityEnvironment;
import com.garnotec.wireleanelib.app.activity.ActivityMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

/**
 * The debug screen ActivityEnvironment, which nothing in the app starts; it is opened by an
 * intent for its declared component.
 */
public class EnvironmentTest extends AppTestBase {

    @After
    public void endInspectMode() {
        // The localization set is cached for the whole test run.
        CustomLocalizationSet.cached(app()).setInspectMode(false);
    }

    /** The picked stage is kept; the next start runs on that stage and its own store. */
    @Test
    public void pickedStageIsKeptAndTheNextStartUsesItsStore() throws Exception {
        String[] label = version(startApp());
        assertEquals("1.0 stage", label[0]);
        ActivityEnvironment environment = environment();
        assertTrue(radio(environment, R.id.activity_environment_radio_stage).isChecked());
        radio(environment, R.id.activity_environment_radio_dev).performClick();

        restart();
        String[] devLabel = version(startAgain());
        assertEquals("1.0 dev", devLabel[0]);
        // The dev store had no app id yet, so the backend gave a new one.
        assertFalse(devLabel[1].isEmpty());
        assertNotEquals(label[1], devLabel[1]);

        environment = environment();
        assertTrue(radio(environment, R.id.activity_environment_radio_dev).isChecked());
        radio(environment, R.id.activity_environment_radio_stage).performClick();
        restart();
        assertArrayEquals(label, version(startAgain()));
    }

    /** Production is the empty stage; a kept stage no longer configured gives way to the default. */
    @Test
    public void productionAndUnconfiguredStages() throws Exception {
        radio(environment(), R.id.activity_environment_radio_prod).performClick();
        restart();
        assertEquals("", WirelaneApp.currentStage());
        assertTrue(radio(environment(), R.id.activity_environment_radio_prod).isChecked());

        app().getSharedPreferences("emc_stage", Context.MODE_PRIVATE).edit().putString("stage", "qa").commit();
        restart();
        assertEquals("stage", WirelaneApp.currentStage());
    }

    /** Without storage permission a tap asks for it; once granted, a tap mails the zipped log. */
    @Test
    public void sendLogAsksForStorageThenMailsTheLog() throws Exception {
        String appId = version(startApp())[1];
        ActivityEnvironment environment = environment();
        environment.findViewById(R.id.activity_environment_send_log_button).performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(environment).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(environment).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        environment.findViewById(R.id.activity_environment_send_log_button).performClick();
        Intent chooser = shadowOf(environment).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[DEBUG] Android feedback 1.0 " + appId, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The log provider serves the external cache dir as "cache".
        assertEquals(Uri.parse("content://com.garnotec.wireleanelib.content.LogFileProvider/cache/log"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        String log = unzip(new File(app().getExternalCacheDir(), "log"));
        // What the app logged while it started, up to the upload mark.
        assertTrue(log.contains("GET https://127.0.0.1:8443/config/app"));
        assertTrue(log.contains("STACK_LOG - INFO - UPLOAD"));
    }

    /** Inspect mode is kept and shows translation keys from the next config init on. */
    @Test
    public void localizationInspectModeTakesEffectAtTheNextInit() throws Exception {
        startApp();
        ActivityEnvironment environment = environment();
        CheckBox inspect = environment.findViewById(R.id.activity_environment_radio_localization_inspect);
        assertFalse(inspect.isChecked());
        inspect.performClick();
        assertEquals("Close", closeText(environment()));

        startAgain();
        environment = environment();
        assertTrue(((CheckBox) environment.findViewById(R.id.activity_environment_radio_localization_inspect)).isChecked());
        assertEquals("charging_text_close", closeText(environment));
    }

    private static ActivityEnvironment environment() {
        return startFromOutside(ActivityEnvironment.class);
    }

    private static RadioButton radio(ActivityEnvironment environment, int id) {
        return environment.findViewById(id);
    }

    private static String closeText(ActivityEnvironment environment) {
        return ((TextView) environment.findViewById(R.id.activity_environment_close_button)).getText().toString();
    }

    /** The label of the map's drawer: version and stage, then the app id. */
    private static String[] version(ActivityMap map) {
        return ((TextView) map.findViewById(R.id.layout_drawer_main_version)).getText().toString().split("\n", -1);
    }

    /** The next start of the process: the services begin anew and the application reads the kept stage. */
    private void restart() throws Exception {
        stopBackend();
        startBackend();
        ((WirelaneApp) app()).onCreate();
    }

    /** The launcher once more, with the screens an earlier start opened already handled. */
    private ActivityMap startAgain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return startApp();
    }

    private static String unzip(File file) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (zip.getNextEntry() != null) {
                zip.transferTo(out);
            }
            return out.toString("UTF-8");
        }
    }
}
