/*
 * Routes all logging through one static instance that fans each record out to its configured
 * loggers. Each logger is asked isEnabled for the level before log is called. On init with a
 * Context, it installs itself as the main thread's uncaught exception handler and passes crashes
 * on to the previous one. It also gathers upload files from loggers that support them and wraps
 * them in a zipped e-mail chooser intent. If logging happens before init, a lone AdbLogger is
 * created and a warning is logged.
 */
package com.garnotec.android.sdk.log;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.io.IOUtils;
import com.garnotec.android.sdk.util.SafeValue;

import java.io.File;
import java.util.ArrayList;

public final class ServiceLog implements Thread.UncaughtExceptionHandler {
    /**
     * Replaced by each init call; public entry points reach it through i().
     */
    private static ServiceLog inst;
    private final Logger[] loggers;

    private Thread.UncaughtExceptionHandler origExceptionHandler;

    /**
     * Without a Context no crash handler is installed, so origExceptionHandler stays null.
     */
    private ServiceLog(final Logger[] loggers, final Context context) {
        this.loggers = loggers;
        if (context != null) {
            this.origExceptionHandler = context.getMainLooper().getThread().getUncaughtExceptionHandler();
            context.getMainLooper().getThread().setUncaughtExceptionHandler(this);
        }
    }

    public static void init(final Context context, final Logger[] loggers) {
        inst = new ServiceLog(loggers, context);
    }

    /**
     * The fallback instance is assigned before w() is called, so that nested call finds inst set
     * and does not recurse.
     */
    private static ServiceLog i() {
        if (inst == null) {
            init(null, new Logger[]{new AdbLogger()});
            w("ServiceLog", "ServiceLog must me initialized, call init from app onceate");
        }
        return inst;
    }

    private void dolog(LogLevel level, String tag, String message, Throwable throwable) { //Dispatch the record to all enabled loggers
        for (Logger l : i().loggers) {
            if (l.isEnabled(level)) {
                l.log(level, tag, message, throwable);
            }
        }
    }

    /**
     * Returns null when no logger produces a file or zipping fails; throws for any URI that is not
     * mailto.
     */
    private Intent doCreateUploadIntent(Uri cmd, String extraSubject) {
        final ArrayList<File> files = new ArrayList<File>();

        for (Logger l : loggers) {
            // Loggers that report no upload support are skipped without calling createUploadFile,
            // whose AdbLogger version would throw.
            final File f = l.isUploadSupported() ? l.createUploadFile() : null;

            if (f != null) {
                files.add(f);
            }
        }

        if (!files.isEmpty()) {
            if (MailTo.isMailTo(cmd.toString())) {
                File zip;
                try {
                    zip = IOUtils.zipFiles(new File(EMCApplication.i().getExternalCacheDir(), "log"), files);
                } catch (Exception e) {
                    ServiceLog.printDebugThrowable(e);
                    return null;
                }

                // With version name "2.1" and subject "crash", the subject becomes "Android
                // feedback 2.1 crash", and "[DEBUG] Android feedback 2.1 crash" in debug builds.
                extraSubject = "Android feedback " + EMCApplication.appVersionName() + " " + SafeValue.of(extraSubject, "");

                if (EMCApplication.isDebugBuild()) {
                    extraSubject = "[DEBUG] " + extraSubject;
                }

                return Intent.createChooser(new Intent(Intent.ACTION_SEND, cmd).setType("message/rfc822")
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"})
                        .putExtra(Intent.EXTRA_SUBJECT, extraSubject)
                        .putExtra(Intent.EXTRA_TEXT, "LOG file")
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(EMCApplication.i(), EMCApplication.i().getPackageName() + ".content.LogFileProvider", zip)), "LOG");
            } else {
                throw new UnsupportedOperationException("Unknown log protocol");
            }
        }

        return null;
    }

    private void doSaveInstance() { //Perform work saving all logs to disk
        for (Logger l : i().loggers) {
            l.saveInstance();
        }
    }

    public static synchronized Logger getLoggerByClass(Class<?> clazz) {
        for (Logger l : i().loggers) {
            // Matches when the logger's class is the same as or a subclass of clazz. Returns the
            // first match, or null.
            if (clazz.isAssignableFrom(l.getClass())) {
                return l;
            }
        }
        return null;
    }

    /**
     * Every static entry point is synchronized on the class, so records from different threads
     * reach the loggers one at a time.
     */
    public static synchronized void log(LogLevel level, String tag, String message, Throwable throwable) {
        i().dolog(level, tag, message, throwable);
    }

    public static synchronized void i(String tag, String message) { //Information records console
        log(LogLevel.INFO, tag, message, null);
    }

    public static synchronized void w(String tag, String message, Throwable throwable) { //Warning records console
        log(LogLevel.WARNING, tag, message, throwable);
    }

    /**
     * Empty tag and message are turned into the placeholder by LoggerBase loggers.
     */
    public static synchronized void w(Throwable throwable) { //Warning records console
        log(LogLevel.WARNING, "", "", throwable);
    }

    public static synchronized void w(String tag, String message) { //Warning records console
        w(tag, message, null);
    }

    public static synchronized void e(String tag, String message, Throwable throwable) { //Error records console
        log(LogLevel.ERROR, tag, message, throwable);
    }

    public static synchronized void e(String tag, Throwable throwable) { //Error records console
        log(LogLevel.ERROR, tag, "", throwable);
    }

    public static synchronized void e(String tag, String message) { //Error records console
        log(LogLevel.ERROR, tag, message, null);
    }

    public static synchronized void e(Throwable throwable) {
        log(LogLevel.ERROR, "", "", throwable);
    }

    public static synchronized void metaI(Object o, String tag) { //Store the object as metadata and log it as information
        log(LogLevel.INFO.putMeta(o), tag, o.toString(), null);
    }

    public static synchronized void metaI(Object o) {
        metaI(o, null);
    }

    /**
     * Stores the object in ERROR's metadata and logs its toString() as the message with the
     * throwable.
     */
    public static synchronized void metaE(Object o, String tag, Throwable throwable) {
        log(LogLevel.ERROR.putMeta(o), tag, o.toString(), throwable);
    }

    public static synchronized void metaE(Object o, Throwable throwable) {
        metaE(o, null, throwable);
    }

    /**
     * Uses the fixed tag "VERBOSE"; AdbLogger passes it on only while verbose logging is enabled,
     * and StackFileLogger never records it.
     */
    public static synchronized void v(String str) { //Verbose records
        log(LogLevel.VERBOSE, "VERBOSE", str, null);
    }

    public static synchronized Intent createUploadIntent(Uri cmd, String subject) { //Create an e-mail chooser intent with the zipped log files
        return i().doCreateUploadIntent(cmd, subject);
    }

    public static synchronized Intent createUploadIntent(Uri cmd) {
        return createUploadIntent(cmd, "");
    }

    public static synchronized void saveInstance() {
        i().doSaveInstance();
    }

    /**
     * Prints only in debug builds; used to report failures inside the logging code itself.
     */
    public static synchronized void printDebugThrowable(Throwable t) {
        if (EMCApplication.isDebugBuild()) {
            t.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (new View(EMCApplication.i()).isInEditMode()) { //Edit mode (layout preview): only print the stack trace
            ex.printStackTrace();
        } else {
            // Logs the application's replacement exception when it provides one, otherwise the
            // original; the message is null.
            Throwable exToLog = EMCApplication.i().createTerminationException(ex);
            if (exToLog != null) {
                this.dolog(LogLevel.ERROR, "uncaughtException", null, exToLog);
            } else {
                this.dolog(LogLevel.ERROR, "uncaughtException", null, ex);
            }

            // Always hands the original exception, not the replacement, to the previous handler.
            if (origExceptionHandler != null) {
                origExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }
}
