/*
 * Buffers formatted records in memory and appends them to a file in internal storage. The buffer
 * is written on every twentieth record, on any ERROR, and on save, getLogFile or upload. Once the
 * file plus new data would reach 512 KiB, the file is rewritten from scratch, starting with a
 * device and app header. Upload copies the file into the external cache directory. Public entry
 * points synchronize on the instance before touching the buffer and counter.
 */
package com.garnotec.android.sdk.log;

import android.os.Build;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StackFileLogger extends LoggerBase {
    private static final String LOG_FILE = "pro.mcl";
    /**
     * 512 * 1024 = 524288 bytes.
     */
    private static final long MAX_DUMP_FILE_SIZE = 512 * 1024;
    private static final DateFormat logTsFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
    /**
     * Buffered records that trigger a write.
     */
    private static final int DUMP_TRIGGER = 20;
    private static final String UPLOAD_LOG_FILE = "st_log";
    private static final String NEW_LINE = "\n";
    private static final String INFO_SEPARATOR = " - ";
    /**
     * Built once when the class loads, so these values cannot change during the process.
     */
    private static final String[] infoLines = new String[]
            {
                    "A - " + Integer.toString(Build.VERSION.SDK_INT),
                    "M - " + Build.MANUFACTURER,
                    "D - " + Build.DEVICE,
                    "S - " + Build.DISPLAY,
                    "V - " + EMCApplication.appVersionName()
            };

    /**
     * Holds entries not yet written; count tracks how many log calls have happened since the last
     * reset.
     */
    private StringBuffer collector;
    private int count;

    public StackFileLogger() {
        resetCollector();
    }

    private void resetCollector() { //Refresh buffer
        collector = new StringBuffer(512);
        count = 0;
    }

    private String getNowTs() {
        return logTsFormat.format(new Date());
    }

    /**
     * Writes "timestamp - tag - LEVEL - message", then the throwable's description and stack trace
     * when present, and ends with a blank line between entries.
     */
    private void appendEntry(LogLevel level, String tag, String message, Throwable throwable) { //Append log entry to the buffer
        collector.append(getNowTs())
                .append(INFO_SEPARATOR)
                .append(safeString(tag))
                .append(INFO_SEPARATOR)
                .append(level.toString())
                .append(INFO_SEPARATOR)
                .append(safeString(message))
                .append(NEW_LINE);

        if (throwable != null) {
            collector.append(throwable.toString()).append(NEW_LINE);
            // Sends printStackTrace output as text straight into the buffer.
            final StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            collector.append(trace.toString());
        }

        collector.append(NEW_LINE);
    }

    /**
     * Locale and build lines are written under separate try blocks, so a locale lookup failure
     * still leaves the build lines in the file.
     */
    private void dumpSystemInfo(FileOutputStream fo) {
        try {
            final Locale locale = EMCApplication.i().getResources().getConfiguration().locale;

            if (locale != null) {
                fo.write("L - ".getBytes());
                fo.write(locale.toString().getBytes());
                fo.write(NEW_LINE.getBytes());
            }
        } catch (Exception e) {
            ServiceLog.printDebugThrowable(e);
        }

        try {
            for (String s : infoLines) {
                fo.write(s.getBytes());
                fo.write(NEW_LINE.getBytes());
            }
        } catch (Exception e) {
            ServiceLog.printDebugThrowable(e);
        }
    }

    private void dump() { //Write the buffer to the log file in internal storage, overwriting it once it gets too large
        File logFile = new File(EMCApplication.i().getFilesDir(), LOG_FILE);

        byte[] data = collector.toString().getBytes(Charset.forName("UTF-8"));
        // E.g. a 520000-byte file plus 5000 new bytes reaches 524288, so the file is truncated
        // instead of appended to.
        final boolean overwrite = data.length + logFile.length() >= MAX_DUMP_FILE_SIZE;

        try {
            final FileOutputStream fo = new FileOutputStream(logFile, !overwrite);
            try {
                // The header is written whenever the file starts over, whether truncated or newly
                // created.
                if (overwrite || logFile.length() == 0) {
                    dumpSystemInfo(fo);
                }

                fo.write(data);
                fo.flush();
            } finally {
                fo.close();
            }
        } catch (Exception e) {
            ServiceLog.printDebugThrowable(e);
        } finally {
            // Runs even when writing fails, so buffered entries that could not be written are
            // dropped.
            resetCollector();
        }
    }

    private void dump(LogLevel level, String tag, String message, Throwable throwable) {
        appendEntry(level, tag, message, throwable);
        dump();
    }

    @Override
    public synchronized void log(LogLevel level, String tag, String message, Throwable throwable) { //Buffer the record, dumping to file on trigger count or error
        // count is incremented before the test, so the 20th call since a reset writes the buffer;
        // an ERROR is written at once, together with any earlier buffered entries.
        if (++count >= DUMP_TRIGGER || level == LogLevel.ERROR) {
            dump(level, tag, message, throwable);
        } else {
            appendEntry(level, tag, message, throwable);
        }
    }

    @Override
    public boolean isEnabled(LogLevel level) { //Check to start logging in file
        switch (level) {
            case VERBOSE:
                return false;
            default:
                return true;
        }
    }

    @Override
    public synchronized File createUploadFile() throws UnsupportedOperationException {
        appendEntry(LogLevel.INFO, "STACK_LOG", "UPLOAD", null);
        dump();

        try {
            return IOUtils.copy(new File(EMCApplication.i().getFilesDir(), LOG_FILE),
                    new File(EMCApplication.i().getExternalCacheDir(), UPLOAD_LOG_FILE));
        } catch (Exception e) {
            ServiceLog.printDebugThrowable(e);
            return null;
        }
    }

    @Override
    public void saveInstance() {
        super.saveInstance();
        synchronized (this) {
            dump();
        }
    }

    @Override
    public synchronized File getLogFile() {
        dump();
        return new File(EMCApplication.i().getFilesDir(), LOG_FILE);
    }

    @Override
    public boolean isUploadSupported() {
        return true;
    }
}
