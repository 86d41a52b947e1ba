/*
 * Shows an account info screen with a grid of four information links and a version label. Each
 * grid tap opens a web URL read from StageConfig through an ACTION_VIEW intent. The URL is chosen
 * by matching the tapped position to InfoTags. Tapping the version label copies the app id from
 * the account service config to the clipboard. InfoAdapter renders infoEntries, so the array order
 * and the enum order must stay aligned.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.view.InfoEntry;
import com.garnotec.wireleanelib.view.ListItemInfoVertical;

public class ActivityAccountInfo extends WirelaneApplicationActivity {

    /**
     * Grid rows in display order. Position i is dispatched through InfoTags.values()[i], so entry
     * 0 opens the contact URL, entry 1 legal, entry 2 terms and entry 3 privacy. Adding, removing
     * or reordering entries here needs the same change in InfoTags, or taps open the wrong page or
     * index past the enum. Labels are resolved once, when the activity instance is constructed.
     */
    private final InfoEntry[] infoEntries = {
            new InfoEntry("unknown", "app_black", ResourceUtils.getLocalizedString("drawer_text_informations"), "app_black"),
            new InfoEntry("legal", "app_black", ResourceUtils.getLocalizedString("drawer_text_legal"), "app_black"),
            new InfoEntry("info", "app_black", ResourceUtils.getLocalizedString("drawer_text_agb"), "app_black"),
            new InfoEntry("lock", "app_black", ResourceUtils.getLocalizedString("drawer_text_privacy"), "app_black")
    };

    @AutoView(resourceIdName = "activity_account_info_back")
    View activity_account_info_back;

    @AutoView(resourceIdName = "activity_account_info_grid")
    GridView gridView;

    @AutoView(resourceIdName = "activity_account_info_version")
    CITextView activity_account_info_version;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_account_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back view behaves exactly like the system back button.
        activity_account_info_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        InfoAdapter adapter = new InfoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position comes from InfoAdapter, which uses the array index, so a tap on
                // position 2 maps to CONDITIONS and opens web_url_tac.
                switch (InfoTags.values()[position]) {
                    case CONTACT:
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(StageConfig.shared().get("web_url_contact"))));
                        break;
                    case LEGAL:
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(StageConfig.shared().get("web_url_legal"))));
                        break;
                    case CONDITIONS:
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(StageConfig.shared().get("web_url_tac"))));
                        break;
                    case PRIVACY:
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(StageConfig.shared().get("web_url_privacy"))));
                        break;
                }
            }
        });

        // The label has two lines: the version name and the stage separated by a space, then the
        // app id from the account service config on its own line.
        activity_account_info_version.setText(EMCApplication.appVersionName() + " " + EMCApplication.currentStage() + "\n" + WirelaneAccountService.shared().getConfig().getApp_id());

        activity_account_info_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSystemService can return null, in which case the copy is skipped silently.
                // The clip carries only the app id, with an empty label.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = null;
                if (clipboard != null) {
                    clip = ClipData.newPlainText("", WirelaneAccountService.shared().getConfig().getApp_id());
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    private final class InfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return infoEntries.length;
        }

        @Override
        public Object getItem(int position) {
            return infoEntries[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ListItemInfoVertical is built on every call. It is given convertView so it can
            // reuse a recycled row, and it binds the entry at this position.
            final ListItemInfoVertical infoObject = new ListItemInfoVertical(ActivityAccountInfo.this, convertView, infoEntries[position]);
            return infoObject.getView();
        }
    }

    /**
     * Declaration order matters: ordinal i corresponds to infoEntries[i] in the grid.
     */
    private enum InfoTags {CONTACT, LEGAL, CONDITIONS, PRIVACY}
}
