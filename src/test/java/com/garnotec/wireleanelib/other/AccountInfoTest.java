/*
 * Checks the account info screen, opened from outside the app after a normal start. Its version
 * label copies the app id to the clipboard, and each tile of its grid starts a browser view of a
 * stage page. Each page is then fetched over HTTP to show that the backend serves it with the
 * expected title.
 */
package com.garnotec.wireleanelib.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityAccountInfo;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ActivityAccountInfo, which nothing in the app starts; it is opened by an intent for its
 * declared component.
 */
public class AccountInfoTest extends AppTestBase {

    /** Each tile opens the stage's page in the browser; the label copies the app id. */
    @Test
    public void tilesOpenTheStagesPagesAndTheLabelCopiesTheAppId() throws Exception {
        startApp();
        ActivityAccountInfo info = startFromOutside(ActivityAccountInfo.class);
        idle();

        TextView version = info.findViewById(R.id.activity_account_info_version);
        // Limit -1 keeps an empty part after the newline, so label[1] exists even when the app id
        // is empty.
        String[] label = version.getText().toString().split("\n", -1);
        assertEquals("1.0 stage", label[0]);
        version.performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(label[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        GridView grid = info.findViewById(R.id.activity_account_info_grid);
        // Each row holds the tile text, the URL its tap opens, and the served page's title, which
        // need not match the tile text.
        String[][] tiles = {
                {"Information", "https://127.0.0.1:8443/web/contact", "Contact"},
                {"Legal notice", "https://127.0.0.1:8443/web/legal", "Legal notice"},
                {"Terms and conditions", "https://127.0.0.1:8443/web/terms", "Terms and conditions"},
                {"Privacy policy", "https://127.0.0.1:8443/web/privacy", "Privacy"},
        };
        // Counts laid-out children, so all four tiles must be on screen.
        assertEquals(tiles.length, grid.getChildCount());
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(shownTexts(grid.getChildAt(i)).contains(tiles[i][0]));
            // The index serves as both position and id.
            grid.performItemClick(grid.getChildAt(i), i, i);
            // Taking the next started activity removes it, so each tile is checked against its own
            // intent.
            Intent view = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(tiles[i][1], view.getDataString());
            // The browser's part: the backend serves the page.
            assertTrue(page(tiles[i][1]).contains("<title>" + tiles[i][2] + "</title>"));
        }
    }

    private static String page(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }
}
