/*
 * Application subclass that holds the process-wide instance and exposes static helpers through it.
 * onCreate loads the custom color, glyph, dimension and font sets and restores the selected stage
 * from plain shared preferences. It falls back to the default stage when the saved one is not
 * configured, then initializes logging and registers for activity lifecycle callbacks. The stage
 * also names the encrypted preferences file, which is created lazily and dropped on a stage
 * change. Main-thread helpers post through one lazily created Handler on the main looper.
 */
package com.garnotec.android.sdk.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnotec.android.sdk.R;
import com.garnotec.android.sdk.content.EncryptedPreferences;
import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomDimensionSet;
import com.garnotec.android.sdk.graphics.CustomFontSet;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.json.JSONStringSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.log.AdbLogger;
import com.garnotec.android.sdk.log.Logger;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.log.StackFileLogger;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EMCApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate. Most static helpers dereference it without a null check, so they need
     * onCreate to have run first; isVerboseLoggingEnabled returns false instead.
     */
    private static EMCApplication inst = null;
    private static Handler mainHandler = null;
    /**
     * Every call to getMainHandler happens under this lock, so the lazy creation and posting are
     * serialized across threads.
     */
    private static final Object mainHandlerLock = new Object();

    /**
     * Active stage name, set in onCreate and setStage.
     */
    private String curStage;

    /**
     * Cache for the current stage's encrypted preferences: null until first use, and reset by
     * setStage.
     */
    private EncryptedPreferences mainPrefs = null;

    @Override
    public void onCreate() {
        super.onCreate();
        inst = this;

        CustomColorSet.cached(this);
        CustomGlyphSet.cached(this);
        CustomDimensionSet.cached(this);
        CustomFontSet.cached(this);

        // A saved stage wins; a missing key falls back to the default stage.
        curStage = getSharedPreferences("emc_stage", Context.MODE_PRIVATE).getString("stage", getDefaultStage());
        if(!StageConfig.shared().containsStage(curStage)) {
            curStage = getDefaultStage();
        }

        ServiceLog.init(this, getLogger());
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Debug builds get two loggers and release builds an empty array; subclasses can override
     * this.
     */
    protected Logger[] getLogger() {
        if(isDebugBuild()) {
            return new Logger[] {
                    new AdbLogger(),
                    new StackFileLogger(),
            };
        } else {
            return new Logger[0];
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static EMCApplication i() {
        return inst;
    }

    public static boolean isDebugBuild() {
        return i().getResources().getBoolean(R.bool.is_debug_build);
    }

    /**
     * The instance check lets this be called before onCreate.
     */
    public static boolean isVerboseLoggingEnabled() {
        return i() != null && i().getResources().getBoolean(R.bool.verbose_logging);
    }

    public static String currentStage() {
        return i().curStage;
    }

    /**
     * Throws for a stage StageConfig does not contain. commit() writes synchronously, so the
     * choice is stored before this returns. Clearing mainPrefs makes the next sharedPreferences
     * call open the new stage's file.
     */
    public static void setStage(String stage) {
        if(!StageConfig.shared().containsStage(stage)) {
            throw new RuntimeException("Stage " + stage + " is not configured");
        }

        SharedPreferences prefs = i().getSharedPreferences("emc_stage", MODE_PRIVATE);
        i().curStage = stage;
        prefs.edit().putString("stage", stage).commit();

        i().mainPrefs = null;
    }


    /**
     * The file name is emc_pref_ followed by the current stage. Any creation failure becomes an
     * unchecked RuntimeException.
     */
    public static EncryptedPreferences sharedPreferences() {
        if(i().mainPrefs == null) {
            try {
                i().mainPrefs = new EncryptedPreferences(
                        "emc_pref_" + currentStage(), new JSONStringSerializer(), MergeClassConverter.SHARED);
            } catch (IOException|PackageManager.NameNotFoundException|GeneralSecurityException e) {
                throw new RuntimeException("Could not create shared prefs");
            }
        }
        return i().mainPrefs;
    }

    /**
     * Returns an empty string, after logging, when the package lookup fails.
     */
    public static String appVersionName() {
        try {
            PackageInfo packageInfo = i().getPackageManager().getPackageInfo(i().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            ServiceLog.e(nnfe);
            return "";
        }
    }

    /**
     * Returns 0, after logging, when the package lookup fails.
     */
    public static int appVersionCode() {
        try {
            PackageInfo packageInfo = i().getPackageManager().getPackageInfo(i().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            ServiceLog.e(nnfe);
            return 0;
        }
    }

    private static Handler getMainHandler() {
        if(mainHandler == null) {
            mainHandler = new Handler(i().getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Runs r inline when already on the UI thread. Otherwise it posts r to the main looper with
     * zero delay, so r runs after messages already queued there.
     */
    public static void executeOnMainThread(Runnable r) {
        if(isUIThread()) {
            r.run();
        } else {
            synchronized (mainHandlerLock) {
                getMainHandler().postDelayed(r, 0);
            }
        }
    }

    /**
     * Debounce: removing pending posts of this same Runnable instance first keeps only the latest
     * one. Three calls with one r within the delay run it once, delay ms after the last call. It
     * always posts, even from the UI thread.
     */
    public static void executeOnMainThreadOnce(long delay, Runnable r) {
        synchronized (mainHandlerLock) {
            getMainHandler().removeCallbacks(r);
            getMainHandler().postDelayed(r, delay);
        }
    }

    /**
     * Removes only pending posts of this Runnable instance; a run already in progress is not
     * affected.
     */
    public static void cancelFutureCallback(Runnable r) {
        synchronized (mainHandlerLock) {
            getMainHandler().removeCallbacks(r);
        }
    }

    public static boolean isUIThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Hook that returns its input unchanged; subclasses can override it.
     */
    public Throwable createTerminationException(Throwable throwable) {
        return throwable;
    }


    /**
     * Subclasses override this to choose the fallback stage used by onCreate.
     */
    protected String getDefaultStage() {
        return "";
    }

    /**
     * The lifecycle callbacks are empty; subclasses can override them.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
