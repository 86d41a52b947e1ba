/*
 * Tests the receipts screen, which is opened from Account settings by openReceipts after the first
 * page has been laid out. One test scrolls the list to trigger loading of the next page and checks
 * that every receipt arrives. The other taps a receipt and follows the PDF from the viewer intent,
 * through the file provider's content URI, to the downloaded file in the external cache.
 */
package com.garnotec.wireleanelib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityAccountSettings;
import com.garnotec.wireleanelib.app.activity.ActivityReceiptsList;
import com.garnotec.wireleanelib.widget.ObjectListViewAdapter;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ReceiptsTest extends AccountScreens {

    /** The list shows the receipts page by page, newest first, down to the last page. */
    @Test
    public void receiptsListLoadsEveryPage() {
        // The first child is the newest receipt; in its shown texts, index 0 is the amount and
        // index 2 is the receipt number.
        ListView list = openReceipts().findViewById(R.id.activity_receipt_list_list);
        List<String> first = shownTexts(list.getChildAt(0));
        // The amount is shown with a decimal comma and the currency code.
        assertEquals("Amount: 12,48 EUR", first.get(0));
        assertEquals("RC-2024-0001", first.get(2));

        // Anna has 22 receipts: the first page holds 20, scrolling to its end fetches the second.
        list.setSelection(19);
        // Selecting row 19, the last of the first 20, fetches the rest: 20 plus 2 makes 22
        // receipts, while the adapter's count of 23 shows one extra row beyond the data.
        waitUntil("the second page", () -> list.getAdapter().getCount() == 23);
        // Scrolling down to position 21 gets the last receipt laid out, so it can be read.
        list.setSelection(21);
        idle();
        // getDataCount counts receipts only, without the extra row.
        assertEquals(22, ((ObjectListViewAdapter<?>) list.getAdapter()).getDataCount());
        // A ListView holds children only for its visible rows, so the child index is the position
        // minus the first visible position; for example, a first visible position of 15 gives
        // child 6.
        assertEquals("RC-2024-0022", shownTexts(list.getChildAt(21 - list.getFirstVisiblePosition())).get(2));
    }

    /** A tapped receipt is fetched as PDF and handed to a viewer through the receipt file provider. */
    @Test
    public void tappedReceiptOpensAsPdfInAViewer() throws Exception {
        ActivityReceiptsList receipts = openReceipts();
        ListView list = receipts.findViewById(R.id.activity_receipt_list_list);
        clickRow(list, "RC-2024-0002");

        // Peeking does not take the intent off the queue, so the wait can check it repeatedly
        // until the viewer's ACTION_VIEW is next.
        waitUntil("the viewer", () -> Intent.ACTION_VIEW.equals(shadowOf(receipts).peekNextStartedActivity().getAction()));
        Intent viewer = shadowOf(receipts).getNextStartedActivity();
        assertEquals("content://com.garnotec.wireleanelib.app.ReceiptFileProvider/receipts/receipt.pdf", viewer.getDataString());
        // Masking with the flag checks that read permission is granted, whatever other flags are
        // set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type is carried in the EXTRA_MIME_TYPES string extra.
        assertEquals("application/pdf", viewer.getStringExtra(Intent.EXTRA_MIME_TYPES));
        // What the viewer finds behind the URI: the downloaded PDF.
        File file = new File(app().getExternalCacheDir(), "receipts/receipt.pdf");
        // Queries the content URI through the content resolver as a viewer would, and its size
        // must match the file in the external cache.
        try (Cursor cursor = app().getContentResolver().query(viewer.getData(), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("receipt.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // ISO-8859-1 maps each byte to exactly one char, so the PDF's binary bytes survive for the
        // text checks.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF-1.4") && pdf.contains("(Receipt RC-2024-0002)") && pdf.endsWith("%%EOF\n"));
    }

    private ActivityReceiptsList openReceipts() {
        ActivityAccountSettings settings = openAccountSettings("anna@example.com", "Anna-2024!");
        clickRow(settings.findViewById(R.id.activity_account_settings_list), "Show receipts");
        ActivityReceiptsList receipts = next(settings);
        ListView list = receipts.findViewById(R.id.activity_receipt_list_list);
        // Waits for more than one adapter row and more than one laid-out child, so the first page
        // is loaded and drawn before the tests read it.
        waitUntil("the first page", () -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
        return receipts;
    }
}
