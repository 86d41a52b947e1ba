/*
 * Shows the account settings list and keeps it in step with the server copy of the account. Each
 * onResume issues a PullAccountDataRequest for the current account. When an AccountDataResponse
 * arrives, setAccount stores it and installs a fresh SettingsAdapter, which flattens
 * SettingsSection and SettingsItem into headers, rows and spacers whose text reads the stored
 * account. Taps go to onItemClick, which opens sub-screens or, for RFID actions, first checks
 * account state and may show a message instead. Sub-screen results can carry a message extra that
 * is shown on return.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.app.EMCWebContentPresenter;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.AccountDataResponse;
import com.garnotec.wireleanelib.app.account.PullAccountDataRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;
import com.garnotec.wireleanelib.data.config.InfoLink;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Main account activity. Displays a {@link ListView} with all account action groups and
 * their actions.
 */
public final class ActivityAccountSettings extends ActivityAccountCriticalBase implements AdapterView.OnItemClickListener {
    /**
     * Marker object for the gap row after each section. The adapter compares against this one
     * instance, so spacers are recognised by identity rather than by content.
     */
    static final Object ITEM_SPACER = new Object();
    @AutoView(resourceIdName = "toolbar_loader")
    CIProgressBar loader;

    @AutoView(resourceIdName = "activity_account_settings_list")
    ListView activity_account_settings_list;

    @AutoView(resourceIdName = "toolbar_button_back")
    CIImageView toolbar_button_back;

    /**
     * Null until the first AccountDataResponse arrives. The adapter and onItemClick read it, and
     * rows only exist once setAccount has installed an adapter.
     */
    WirelaneAccount account = null;

    private void setAccount(WirelaneAccount account) {
        this.account = account;
        // A new adapter is created on every response rather than updating the old one, so every
        // row re-reads its title and subtitle from the new account.
        activity_account_settings_list.setAdapter(new SettingsAdapter(this));
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.activity_account_settings;
    }

    @Override
    protected void onRequestBegin() {
        super.onRequestBegin();
        // The toolbar loader is also the list's empty view. It is shown for the span of any
        // request and hidden again in onRequestEnd.
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRequestEnd() {
        super.onRequestEnd();
        loader.setVisibility(View.GONE);
    }

    @Override
    protected final void onCreateAfterAccountValidation(Bundle savedInstanceState) {
        loader.setVisibility(View.GONE);
        // With the loader as the empty view, the list shows the loader in its place while it has
        // no adapter or no rows. This covers the time before the first account data arrives.
        activity_account_settings_list.setEmptyView(loader);
        activity_account_settings_list.setOnItemClickListener(this);
        // In right-to-left text the back button uses the logout glyph instead of its default.
        if (ResourceUtils.isRTLText()) {
            toolbar_button_back.setCiGlyph("logout");
        }
        toolbar_button_back.setVisibility(View.VISIBLE);
        toolbar_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation. Returning from the profile, password or RFID
        // screens therefore refreshes the account and rebuilds the list.
        executeEMCRequest(WirelaneAccountService.shared(), new PullAccountDataRequest(WirelaneAccountService.shared().getCurrentAccount()));
    }

    @Override
    public final void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
        super.handleFinishedRequestOnMainThread(request, response);
        // Other response types only get the base class handling; the list changes only for account
        // data.
        if (response instanceof AccountDataResponse) {
            final AccountDataResponse accountDataResponse = (AccountDataResponse) response;
            setAccount(accountDataResponse.account);
        }
    }

    @Override
    public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException failure) {
        super.handleFailedRequestOnMainThread(request, failure);
        showCommonCommunicationError(failure);
    }

    private void showBlockedAccountMessage() {
        View.OnClickListener onClickListener = null;

        // The help-desk link is optional: when the config has none, the message is shown with a
        // null listener. When a link exists, the listener looks the links up again at tap time and
        // opens the first one in a custom tab.
        if (!WirelaneAccountService.shared().getConfig().getInfoLinksWithTag("help_desk").isEmpty()) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfoLink infoLink = WirelaneAccountService.shared().getConfig().getInfoLinksWithTag("help_desk").get(0);
                    EMCWebContentPresenter.presentCustomTab(ActivityAccountSettings.this, infoLink.getUri());
                }
            };
        }

        showMessage(ResourceUtils.getLocalizedString("account_text_rfid_blocked_account"), onClickListener);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are read from the adapter, so the position counts section headers and spacers too.
        // With the current sections, position 1 is CONTACT_INFORMATION and position 3 is a spacer;
        // a spacer fails the instanceof check and does nothing.
        final Object itemAtPosition = parent.getItemAtPosition(position);
        if (itemAtPosition instanceof SettingsItem) {
            final SettingsItem item = (SettingsItem) itemAtPosition;
            switch (item) {
                case CONTACT_INFORMATION:
                    startActivity(new Intent(this, ActivityAccountEditProfile.class));
                    break;
                case CHANGE_PASSWORD:
                    // Request codes are enum ordinals: this uses 0, ordering uses 1 and activation
                    // uses 2. onActivityResult treats them all alike.
                    startActivityForResult(new Intent(this, ActivityAccountChangePassword.class), RequestCodes.REQUEST_CODE_PASSWORD.ordinal());
                    break;
                case MANAGE_PAYMENT:
                    // The external payment page opens in the in-app ActivityGenericWebView, and
                    // the URL builder is given this activity's class.
                    final Uri uri = Uri.parse(M2CApiUrlBuilder.getExternalPaymentManagementUrl(ActivityAccountSettings.class));
                    new EMCWebContentPresenter(this, uri).present(ActivityGenericWebView.class);
                    break;
                case MANAGE_RFID_CARDS:
                    // Inactive accounts cannot manage cards. They see the blocked message instead,
                    // with a help-desk link when one is configured.
                    if (!account.isActive()) {
                        showBlockedAccountMessage();
                    } else {
                        startActivity(new Intent(this, ActivityRFIDManagement.class));
                    }
                    break;
                case ACTIVATE_RFID_CARD:
                    if (!account.isActive()) {
                        showBlockedAccountMessage();
                    } else if (!CollectionsUtils.isEmpty(account.getActiveRFIDCards()) && account.getRFIDOrderLimit() <= 0) {
                        showMessage(ResourceUtils.getLocalizedString("account_text_rfid_max_reached"));
                    } else {
                        startActivityForResult(new Intent(this, ActivityRFIDCardEdit.class), RequestCodes.REQUEST_CODE_ACTIVATE_RFID_CARD.ordinal());
                    }
                    break;
                case ORDER_RFID_CARD:
                    if (!account.isActive()) {
                        showBlockedAccountMessage();
                    } else if (CollectionsUtils.isEmpty(account.getPaymentMethods())) {
                        showMessage(ResourceUtils.getLocalizedString("account_text_rfid_missing_payment"));
                    } else if (!CollectionsUtils.isEmpty(account.getActiveRFIDCards()) && account.getRFIDOrderLimit() <= 0) {
                        showMessage(ResourceUtils.getLocalizedString("account_text_rfid_max_reached"));
                    } else {
                        startActivityForResult(new Intent(this, ActivityRFIDCardOrder.class), RequestCodes.REQUEST_CODE_ORDER_RFID_CARD.ordinal());
                    }
                    break;
                case ORDER_HISTORY:
                    startActivity(new Intent(this, ActivityRFIDOrderList.class));
                    break;
                case SHOW_RECEIPTS:
                    startActivity(new Intent(this, ActivityReceiptsList.class));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result code. A message is shown only when the returned
        // intent carries a non-empty EXTRA_DISPLAY_MESSAGE.
        final String stringExtra = IntentUtils.getIntentStringExtra(data, ActivityExtras.EXTRA_DISPLAY_MESSAGE);
        if (!TextUtils.isEmpty(stringExtra)) {
            showMessage(stringExtra);
        }
    }

    /**
     * Flattens the two enums into one list of mixed objects. For each section, in declaration
     * order, it adds a SettingsSection header, then its SettingsItem rows, then ITEM_SPACER. With
     * the current enums that is 4 headers, 8 rows and 4 spacers, 16 positions in all.
     */
    private static final class SettingsAdapter extends BaseAdapter {

        final ActivityAccountSettings activity;
        final ArrayList<Object> items;

        SettingsAdapter(ActivityAccountSettings activity) {
            this.activity = activity;
            this.items = new ArrayList<>();
            for (SettingsSection section : SettingsSection.values()) {
                items.add(section);
                items.addAll(Arrays.asList(section.getSubItems()));
                items.add(ITEM_SPACER);
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three values returned by getItemViewType, so that ListView only hands
            // back a convertView of the same kind. The spacer branch relies on this when it reuses
            // convertView unchanged.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            final Object item = getItem(position);
            if (item instanceof SettingsSection) {
                return 0;
            } else if (item instanceof SettingsItem) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Section headers are not clickable. Rows and spacers are enabled, and spacer taps are
            // ignored in onItemClick.
            return !(items.get(position) instanceof SettingsSection);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            if (item instanceof SettingsSection) {
                final SectionViewItem sectionViewItem = new SectionViewItem(activity, convertView);
                sectionViewItem.getTitle().setText(((SettingsSection) item).getTitle(activity.account));
                return sectionViewItem.getView();
            } else if (item instanceof SettingsItem) {
                final SettingViewItem settingViewItem = new SettingViewItem(activity, convertView);
                settingViewItem.getTitle().setText(((SettingsItem) item).getTitle(activity.account));
                // An empty subtitle hides the subtitle view. A non-empty one must make it visible
                // again explicitly, because a recycled row may still have it gone.
                if (!TextUtils.isEmpty(((SettingsItem) item).getSubTitle(activity.account))) {
                    settingViewItem.getSubTitle().setVisibility(View.VISIBLE);
                    settingViewItem.getSubTitle().setText(((SettingsItem) item).getSubTitle(activity.account));
                } else {
                    settingViewItem.getSubTitle().setVisibility(View.GONE);
                }
                View view = settingViewItem.getView();
                // Layout params are replaced on each bind: full width, wrapped height and a start
                // margin of 10 pixels. The start margin sits on the right in right-to-left
                // layouts.
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMarginStart(10);
                view.setLayoutParams(layoutParams);
                return view;
            } else if (ITEM_SPACER.equals(item)) {
                if (convertView == null) {
                    convertView = new View(activity);
                    // Height is half the small list icon dimension, cast to int before halving;
                    // for example 25.0 becomes 25 and then 12 pixels. Only a newly created spacer
                    // gets these params, while a recycled one keeps its own.
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ResourceUtils.getDimension(R.dimen.dimen_list_icon_size_small) / 2));
                }
                return convertView;
            } else {
                // Reached only if items holds something other than the three kinds added in the
                // constructor.
                throw new RuntimeException("Invalid adapter data");
            }
        }
    }

    enum SettingsSection {
        PROFILE,
        RFID_CARDS,
        PAYMENT_DATA,
        RECEIPTS;

        String getTitle(WirelaneAccount wirelaneAccount) {
            switch (this) {
                case PROFILE:
                    return ResourceUtils.getLocalizedString("account_text_profile");
                case RFID_CARDS:
                    return ResourceUtils.getLocalizedString("account_text_rfid_cards");
                case PAYMENT_DATA:
                    return ResourceUtils.getLocalizedString("account_text_payment_data");
                case RECEIPTS:
                    return ResourceUtils.getLocalizedString("account_text_receipts");
                default:
                    return "";
            }
        }

        /**
         * Defines both which rows follow each header and their order in the list. A SettingsItem
         * not returned here never appears.
         */
        SettingsItem[] getSubItems() {
            switch (this) {
                case PROFILE:
                    return new SettingsItem[]{SettingsItem.CONTACT_INFORMATION, SettingsItem.CHANGE_PASSWORD};
                case RFID_CARDS:
                    return new SettingsItem[]{SettingsItem.MANAGE_RFID_CARDS, SettingsItem.ACTIVATE_RFID_CARD, SettingsItem.ORDER_RFID_CARD, SettingsItem.ORDER_HISTORY};
                case PAYMENT_DATA:
                    return new SettingsItem[]{SettingsItem.MANAGE_PAYMENT};
                case RECEIPTS:
                    return new SettingsItem[]{SettingsItem.SHOW_RECEIPTS};
                default:
                    return new SettingsItem[0];
            }
        }
    }

    enum SettingsItem {
        CONTACT_INFORMATION,
        CHANGE_PASSWORD,
        MANAGE_RFID_CARDS,
        ACTIVATE_RFID_CARD,
        ORDER_RFID_CARD,
        ORDER_HISTORY,
        MANAGE_PAYMENT,
        SHOW_RECEIPTS;

        String getTitle(WirelaneAccount wirelaneAccount) {
            switch (this) {
                case CONTACT_INFORMATION:
                    return ResourceUtils.getLocalizedString("account_text_contact_information");
                case CHANGE_PASSWORD:
                    return ResourceUtils.getLocalizedString("account_text_change_password");
                case MANAGE_PAYMENT:
                    return ResourceUtils.getLocalizedString("account_text_payment_change");
                case MANAGE_RFID_CARDS:
                    return ResourceUtils.getLocalizedString("account_text_rfid_cards_manage");
                case ACTIVATE_RFID_CARD:
                    return ResourceUtils.getLocalizedString("account_text_rfid_activate_card");
                case ORDER_RFID_CARD:
                    return ResourceUtils.getLocalizedString("account_text_rfid_order_card");
                case ORDER_HISTORY:
                    return ResourceUtils.getLocalizedString("account_text_rfid_card_order_history");
                case SHOW_RECEIPTS:
                    return ResourceUtils.getLocalizedString("account_text_receipts_show");
                default:
                    return "";
            }
        }

        /**
         * Only two items have a subtitle, and both are warnings: MANAGE_PAYMENT when the account
         * has no payment methods, and MANAGE_RFID_CARDS when it has no active cards. Every other
         * case returns the empty string, which the adapter treats as "hide the subtitle".
         */
        String getSubTitle(WirelaneAccount wirelaneAccount) {
            switch (this) {
                case MANAGE_PAYMENT:
                    if (CollectionsUtils.isEmpty(wirelaneAccount.getPaymentMethods())) {
                        return ResourceUtils.getLocalizedString("account_text_payment_no_payment_method");
                    }
                    break;
                case MANAGE_RFID_CARDS:
                    if (CollectionsUtils.isEmpty(wirelaneAccount.getActiveRFIDCards())) {
                        return ResourceUtils.getLocalizedString("account_text_rfid_no_cards");
                    }
                    break;
                default:
                    break;
            }
            return "";
        }
    }

    final static class SettingViewItem extends RecyclingViewWrapper {
        CITextView item_list_navigation_item_title;
        CIImageView item_list_navigation_item_disclosure;
        CITextView item_list_navigation_item_subtitle;

        /**
         * The disclosure view is read right after the super constructor, so the fields assigned in
         * initMemberViews must already be set by then. In right-to-left text the arrow glyph is
         * switched to point left.
         */
        SettingViewItem(Context context, View convertView) {
            super(context, convertView);
            if (ResourceUtils.isRTLText()) {
                this.item_list_navigation_item_disclosure.setCiGlyph("disclosure_left");
            }
        }

        CITextView getTitle() {
            return item_list_navigation_item_title;
        }

        CITextView getSubTitle() {
            return item_list_navigation_item_subtitle;
        }

        @Override
        protected int getMainLayoutId() {
            return R.layout.item_list_navigation_item;
        }

        @Override
        protected void initMemberViews() {
            // The three fields bound here are the only handles getView uses to fill a settings
            // row.
            item_list_navigation_item_title = (CITextView) findOrBindView(R.id.item_list_navigation_item_title);
            item_list_navigation_item_subtitle = (CITextView) findOrBindView(R.id.item_list_navigation_item_subtitle);
            item_list_navigation_item_disclosure = (CIImageView) findOrBindView(R.id.item_list_navigation_item_disclosure);
        }
    }

    final static class SectionViewItem extends RecyclingViewWrapper {
        CITextView item_list_category_title_text;

        SectionViewItem(Context context, View convertView) {
            super(context, convertView);
        }

        CITextView getTitle() {
            return item_list_category_title_text;
        }

        @Override
        protected int getMainLayoutId() {
            return R.layout.item_list_category_title;
        }

        @Override
        protected void initMemberViews() {
            item_list_category_title_text = (CITextView) findOrBindView(R.id.item_list_category_title_text);
        }
    }

    /**
     * The ordinals are used as startActivityForResult codes, so reordering the constants changes
     * the numeric codes.
     */
    private enum RequestCodes {REQUEST_CODE_PASSWORD, REQUEST_CODE_ORDER_RFID_CARD, REQUEST_CODE_ACTIVATE_RFID_CARD}
}
