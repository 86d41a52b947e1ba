/*
 * Shares receipt files with other apps through a FileProvider and opens PDF files in an external
 * viewer.
 */
package com.garnotec.wireleanelib.app;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Provider for PDF receipts
 */
public final class ReceiptFileProvider extends FileProvider {

    /**
     * The authority is the package name plus a fixed suffix and must match this provider's
     * declared authority; the file must also lie under its configured paths or FileProvider
     * rejects it.
     */
    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(WirelaneApp.i(), WirelaneApp.i().getPackageName() + ".app.ReceiptFileProvider"
                , file);
    }

    public static void viewPDFFile(AppCompatActivity activity, File file) {
        // The read grant flag lets the receiving viewer open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, getUriForFile(file))
                .putExtra(Intent.EXTRA_MIME_TYPES, "application/pdf")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
