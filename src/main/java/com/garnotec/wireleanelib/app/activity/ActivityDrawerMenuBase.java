/*
 * Runs a drawer menu shared by subclassing activities. It shows an account header (avatar, name,
 * login or register buttons), a list of navigation and info-link entries, and a version line.
 * onCreate wires the views and keeps both drawers locked closed. onResume and every finished
 * account request pick one of three layouts from the current account's state: logged in, RFID, or
 * logged out. Each layout edits the shared drawerListData list and installs a fresh DrawerAdapter
 * over it. The drawer listener callbacks unlock a drawer only while it is open, and opening the
 * left content triggers an account refresh whose result redraws the header.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.app.EMCWebContentPresenter;
import com.garnotec.android.sdk.content.StageConfig;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.Constructor;
import com.garnotec.android.sdk.util.ObjectConstructor;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIButton;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.AccountRefreshRequest;
import com.garnotec.wireleanelib.app.account.AccountServiceRequest;
import com.garnotec.wireleanelib.app.account.LogoutRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.dialog.YesNoDialog;
import com.garnotec.wireleanelib.data.config.InfoLink;
import com.garnotec.wireleanelib.http.AppUrlApiBuilder;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;
import com.garnotec.wireleanelib.view.ListItemInfoSmall;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ActivityDrawerMenuBase extends WirelaneApplicationActivity implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener {

    /**
     * Set in onCreate and dereferenced in onResume, onRequestBegin and the drawer helpers, so none
     * of those may run before onCreate.
     */
    protected DrawerLayout rootLayout;
    /**
     * The left drawer's content view. onDrawerOpened compares the opened view against it to decide
     * whether to refresh account data.
     */
    protected ViewGroup drawerContent;
    @AutoView(resourceIdName = "layout_drawer_main_avatar")
    protected CIImageView layout_drawer_main_avatar;
    @AutoView(resourceIdName = "layout_drawer_main_info_list")
    protected ListView layout_drawer_main_info_list;
    @AutoView(resourceIdName = "layout_drawer_main_loader")
    protected CIProgressBar layout_drawer_main_loader;
    @AutoView(resourceIdName = "layout_drawer_main_login_logout")
    protected CIButton layout_drawer_main_login_logout;
    @AutoView(resourceIdName = "layout_drawer_main_login_separator")
    protected CITextView layout_drawer_main_login_separator;
    @AutoView(resourceIdName = "layout_drawer_main_user_name")
    protected CITextView layout_drawer_main_user_name;
    @AutoView(resourceIdName = "layout_drawer_main_register")
    protected CIButton layout_drawer_register;
    @AutoView(resourceIdName = "layout_drawer_main_version")
    protected CITextView layout_drawer_main_version;
    @AutoView(resourceIdName = "layout_drawer_main_header_logo")
    View layout_drawer_main_header_logo;
    @AutoView(resourceIdName = "layout_drawer_main_account_header")
    View layout_drawer_main_account_header;

    /**
     * Static fields are initialised when the class loads, before any instance exists, so the
     * sentinels below are already non-null here despite being declared later. Order is the display
     * order. The layout methods insert ACCOUNT_SETTINGS or RFID_LOGIN at index 0, and onCreate
     * appends info links after the separator.
     */
    private final ArrayList<Object> drawerListData = new ArrayList<>(Arrays.asList(LIST_ITEM_MAP, LIST_ITEM_SESSIONS, LIST_ITEM_SEPARATOR));

    /**
     * Plain Object sentinels compared with equals, which for Object is identity, so each one
     * matches only itself and never an InfoLink.
     */
    private static final Object LIST_ITEM_ACCOUNT_SETTINGS = new Object();
    private static final Object LIST_ITEM_MAP = new Object();
    private static final Object LIST_ITEM_SESSIONS = new Object();
    private static final Object LIST_ITEM_SEPARATOR = new Object();
    private static final Object LIST_ITEM_RFID_LOGIN = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Account-less apps show a logo instead of the login, register and name header.
        if(WirelaneApp.isNonAccountApp()){
            layout_drawer_main_account_header.setVisibility(View.GONE);
            layout_drawer_main_header_logo.setVisibility(View.VISIBLE);
        } else {
            layout_drawer_main_account_header.setVisibility(View.VISIBLE);
            layout_drawer_main_header_logo.setVisibility(View.GONE);
        }
        // Info links come from the account service config and land after the separator. They are
        // added once per onCreate, and the layout methods never remove them.
        this.drawerListData.addAll(Arrays.asList(WirelaneAccountService.shared().getConfig().getInfoLinks()));
        layout_drawer_main_info_list.setOnItemClickListener(this);
        rootLayout = (DrawerLayout) ViewGetter.get(this, R.id.drawer_root_layout);
        if (rootLayout == null) {
            throw new RuntimeException("ActivityDrawerMenuBase layout xml must have id(drawer_root_layout) as root element");
        }
        // Locking both sides closed stops swipe gestures from opening a drawer. Only code calling
        // toggleDrawerOpen can open one, and onDrawerOpened then unlocks it.
        rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        rootLayout.addDrawerListener(this);
        drawerContent = (ViewGroup) ViewGetter.get(this, R.id.drawer_left_layout);
        if (drawerContent == null) {
            throw new RuntimeException("ActivityDrawerMenuBase layout xml must have id(drawer_left_layout) defined");
        }
        // Keeps focus away from the drawer's children, so key or focus navigation does not land
        // inside the drawer.
        drawerContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        layout_drawer_main_loader.setVisibility(View.INVISIBLE);
        layout_drawer_main_login_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button doubles as logout and login. A USER or RFID token asks for logout
                // confirmation; any other token type opens the login screen.
                switch (WirelaneAccountService.shared().getCurrentAccount().getToken().getTokenType()) {
                    case USER:
                    case RFID:
                        showLogoutDialog();
                        break;
                    default:
                        startActivity(new Intent(ActivityDrawerMenuBase.this, ActivityLogin.class));
                }
            }
        });

        layout_drawer_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or missing external_registration stage value keeps the native register
                // screen. Any value switches to a web flow built from M2CApiUrlBuilder.
                String register  = StageConfig.shared().get("external_registration");
                if(TextUtils.isEmpty(register)){
                    startActivity((new Intent(ActivityDrawerMenuBase.this, ActivityRegister.class)));
                } else {
                    new EMCWebContentPresenter(ActivityDrawerMenuBase.this, Uri.parse(M2CApiUrlBuilder.getExternalRegistrationUrl(ActivityMap.class)))
                            .present(new Intent(ActivityDrawerMenuBase.this, ActivityGenericWebView.class)

                                .putExtra(ActivityExtras.EXTRA_WEB_URL, M2CApiUrlBuilder.getExternalRegistrationUrl(ActivityMap.class))
                                .putExtra("com.garnotec.android.sdk.app.EXTRA_CALLBACK_URI_BUNLDE",
                                    ObjectConstructor.construct(new Bundle(), new Constructor<Bundle>() {
                                        // The callback bundle's keys are the app-internal
                                        // registration and cancel-operation URLs with empty string
                                        // values. The keys alone are the payload for the web
                                        // presenter.
                                        @Override
                                        public Bundle construct(Bundle value) {
                                            value.putString(AppUrlApiBuilder.getAppInternalRegistrationUrl(null), "");
                                            value.putString(AppUrlApiBuilder.getAppInternalCancelOperationUrl(ActivityMap.class), "");
                                            return value;
                                        }
                                    })));
                }
            }
        });

        // Shows version name and stage on the first line and the app id on the second, e.g. "2.1
        // prod" then the id.
        layout_drawer_main_version.setText(EMCApplication.appVersionName()+" "+EMCApplication.currentStage()+"\n"+ WirelaneAccountService.shared().getConfig().getApp_id());
        layout_drawer_main_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // getSystemService may return null, so the copy is skipped silently in that case.
               ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Only the app id is copied, not the version or stage text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("", WirelaneAccountService.shared().getConfig().getApp_id()));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged-in is checked before RFID, so an account reporting both gets the logged-in
        // layout.
        if (WirelaneAccountService.shared().getCurrentAccount().isLoggedIn()) {
            setLoggedInLayout();
            // Refreshes only when the drawer is already open on return. A closed drawer refreshes
            // later, in onDrawerOpened.
            if (rootLayout.isDrawerOpen(Gravity.START)) {
                refreshAccountData();
            }
        } else if (WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount()) {
            setRFIDLayout();
        } else {
            setNonLoggedInLayout();
        }
    }


    @Override
    protected void onRequestBegin() {
        super.onRequestBegin();
        // The spinner appears only when the left drawer is visible; requests started while it is
        // closed show nothing here.
        if (rootLayout.isDrawerOpen(Gravity.START)) layout_drawer_main_loader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRequestEnd() {
        super.onRequestEnd();
        // Hidden unconditionally, so a spinner shown for one request disappears when any request
        // ends.
        layout_drawer_main_loader.setVisibility(View.INVISIBLE);
    }

    /**
     * side is a Gravity value such as Gravity.START; animate is passed straight to DrawerLayout.
     */
    protected void toggleDrawerOpen(final int side, final boolean animate) {
        if (rootLayout.isDrawerOpen(side)) rootLayout.closeDrawer(side, animate);
        else rootLayout.openDrawer(side, animate);
    }
    /**
     * Closes only when open, so calling it on a closed drawer does nothing.
     */
    protected void closeDrawer(final int side, final boolean animate) {
        if (rootLayout.isDrawerOpen(side)) rootLayout.closeDrawer(side, animate);
    }
    protected boolean isDrawerOpen(final int side) {
        return rootLayout.isDrawerOpen(side);
    }

    /**
     * Convenience overload that always animates.
     */
    protected void toggleDrawerOpen(final int side) {
        toggleDrawerOpen(side, true);
    }

    private void showLogoutDialog() {
        doShowDialog(YesNoDialog.newInstance(ResourceUtils.getLocalizedString("login_logout_button"),
                ResourceUtils.getLocalizedString("login_logout_message"), new YesNoDialog.YesNoListener() {
                    @Override
                    public void onYesClicked() {
                        // On confirmation a LogoutRequest goes to the account service. The layout
                        // switches later, in handleFinishedRequestOnMainThread, not here.
                        ActivityDrawerMenuBase.this.executeEMCRequest(WirelaneAccountService.shared(), new LogoutRequest());
                    }

                    @Override
                    public void onNoClicked() {
                    }
                }));
    }

    /**
     * Used for accounts that are neither logged in nor RFID. The list edits run even for
     * account-less apps, where the header is hidden instead.
     */
    private void setNonLoggedInLayout() {
        if(WirelaneApp.isNonAccountApp()){
            layout_drawer_main_account_header.setVisibility(View.GONE);
        } else {
            layout_drawer_main_login_logout.setText(ResourceUtils.getLocalizedString("login_login_button"));
            layout_drawer_main_login_separator.setVisibility(View.VISIBLE);
            layout_drawer_register.setVisibility(View.VISIBLE);
            layout_drawer_main_user_name.setText("");
            layout_drawer_main_user_name.setVisibility(View.GONE);
            setAvatar(null);
        }

        // Looked up by identity. Removing only when found keeps repeated calls harmless.
        int index = drawerListData.indexOf(LIST_ITEM_ACCOUNT_SETTINGS);
        if (index >= 0) drawerListData.remove(index);

        if (WirelaneAccountService.shared().getConfig().isCard_login_enabled()) {
            // The contains check stops duplicates across repeated onResume calls. Example:
            // [ACCOUNT_SETTINGS, MAP, SESSIONS, SEPARATOR, links] becomes [RFID_LOGIN, MAP,
            // SESSIONS, SEPARATOR, links] with card login enabled.
            if (!drawerListData.contains(LIST_ITEM_RFID_LOGIN)) drawerListData.add(0, LIST_ITEM_RFID_LOGIN);
        }
        // The adapter wraps the same list object rather than a copy, so later edits show after
        // notifyDataSetChanged or the next setAdapter.
        layout_drawer_main_info_list.setAdapter(new DrawerAdapter(this, drawerListData));
    }

    /**
     * Shows the logout label, hides the register button, and puts ACCOUNT_SETTINGS first in the
     * list.
     */
    private void setLoggedInLayout() {

        layout_drawer_main_login_logout.setText(ResourceUtils.getLocalizedString("login_logout_button"));
        // INVISIBLE keeps the register button and separator taking up space, unlike GONE, so the
        // header height does not change between states.
        layout_drawer_main_login_separator.setVisibility(View.INVISIBLE);
        layout_drawer_register.setVisibility(View.INVISIBLE);
        layout_drawer_main_user_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
        layout_drawer_main_user_name.setVisibility(View.VISIBLE);
        // The contains check keeps ACCOUNT_SETTINGS single across repeated calls.
        if (!drawerListData.contains(LIST_ITEM_ACCOUNT_SETTINGS)) drawerListData.add(0, LIST_ITEM_ACCOUNT_SETTINGS);
        if (WirelaneAccountService.shared().getConfig().isCard_login_enabled()) {
            // RFID_LOGIN is only ever added when card login is enabled, so removing it under the
            // same condition clears any copy that was added.
            drawerListData.remove(LIST_ITEM_RFID_LOGIN);
        }
        layout_drawer_main_info_list.setAdapter(new DrawerAdapter(this, drawerListData));
        setAvatar(WirelaneAccountService.shared().getCurrentAccount().getAvatar());

    }

    /**
     * RFID accounts get the logout header but neither account settings nor the RFID login entry.
     * The avatar is always the glyph, picked as "rfid" inside setAvatar.
     */
    private void setRFIDLayout() {
        layout_drawer_main_login_logout.setText(ResourceUtils.getLocalizedString("login_logout_button"));
        layout_drawer_main_login_separator.setVisibility(View.INVISIBLE);
        layout_drawer_register.setVisibility(View.INVISIBLE);
        layout_drawer_main_user_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
        layout_drawer_main_user_name.setVisibility(View.VISIBLE);
        drawerListData.remove(LIST_ITEM_ACCOUNT_SETTINGS);
        drawerListData.remove(LIST_ITEM_RFID_LOGIN);
        layout_drawer_main_info_list.setAdapter(new DrawerAdapter(this, drawerListData));
        setAvatar(null);
    }

    /**
     * Set avatar to drawer, null will set the default glyph avatar; a bitmap is shown as a circle
     */
    private void setAvatar(Bitmap bitmapAvatar) {
        ServiceLog.v("Set avatar");
        // Only a plain BitmapDrawable passes this check. The view drops it before the bitmap is
        // recycled, so a recycled bitmap is never still drawn.
        final Drawable currentBitmap = layout_drawer_main_avatar.getDrawable();
        if (currentBitmap instanceof BitmapDrawable) {
            layout_drawer_main_avatar.setImageDrawable(null);
            if (!((BitmapDrawable) currentBitmap).getBitmap().isRecycled()) ((BitmapDrawable) currentBitmap).getBitmap().recycle();
        }
        if (bitmapAvatar == null) {
            // With no bitmap, the glyph follows the current account, "rfid" for RFID accounts and
            // "account" otherwise, not the layout that called this method.
            String glyphName = WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount() ? "rfid" : "account";
            layout_drawer_main_avatar.setImageDrawable(CustomGlyphSet.cached(this).getGlyphDrawable(glyphName));
            int avatarPadding = (int) ResourceUtils.getDimension(R.dimen.dimen_content_padding_medium);
            layout_drawer_main_avatar.setCiGlyphTint("app_dark_grey");
            layout_drawer_main_avatar.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
        } else {
            // The tint is removed so the photo shows in its own colours; the glyph branch applies
            // a tint instead.
            layout_drawer_main_avatar.setImageTintList(null);
            // Raw 5-pixel padding, not a dimension resource, unlike the glyph branch's medium
            // padding.
            layout_drawer_main_avatar.setPadding(5, 5, 5, 5);
            RoundedBitmapDrawable circularAvatar = RoundedBitmapDrawableFactory.create(getResources(), bitmapAvatar);
            circularAvatar.setCircular(true);
            layout_drawer_main_avatar.setImageDrawable(circularAvatar);
        }
    }

    private void refreshAccountData() {
        // The result arrives in handleFinishedRequestOnMainThread, which rebuilds the layout from
        // the refreshed account.
        executeEMCRequest(WirelaneAccountService.shared(), new AccountRefreshRequest()); // set updated data
    }

    @Override
    public void onDrawerOpened(View view) {
        // Unlocks each side only if it is actually open, so the user can swipe it shut;
        // onDrawerClosed locks it again.
        if (isDrawerOpen(Gravity.START)) rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        if (isDrawerOpen(Gravity.END)) rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        // Only the left content drawer triggers the refresh. notifyDataSetChanged redraws rows so
        // the badge and bold state are up to date.
        if (view.equals(drawerContent)) {
            refreshAccountData();
            ((DrawerAdapter) layout_drawer_main_info_list.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response){
        super.handleFinishedRequestOnMainThread(request, response);
        // Any AccountServiceRequest result, whether success or not, re-derives the layout from the
        // current account, using the same order as onResume.
        if(request instanceof AccountServiceRequest){
            if(WirelaneAccountService.shared().getCurrentAccount().isLoggedIn()){
                setLoggedInLayout();
            } else if(WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount()){
                setRFIDLayout();
            } else {
                setNonLoggedInLayout();
            }
        }
    }
    @Override
    public void onDrawerClosed(View view) {
        // Locks only sides that are now closed, keeping the locked-closed rule outside an open
        // drawer.
        if (!isDrawerOpen(Gravity.START))
            rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        if (!isDrawerOpen(Gravity.END))
            rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The adapter's item is the sentinel or InfoLink itself, so dispatch is by identity or
        // type rather than position.
        Object clicked = parent.getAdapter().getItem(position);
        if (LIST_ITEM_ACCOUNT_SETTINGS.equals(clicked)) {
            startActivity((new Intent(ActivityDrawerMenuBase.this, ActivityAccountSettings.class)));
        } else if (LIST_ITEM_MAP.equals(clicked)) {
            // Nothing happens when the current screen already is the map; the adapter also
            // disables that row.
            if (!(ActivityDrawerMenuBase.this instanceof ActivityMap)) {
                startActivity((new Intent(ActivityDrawerMenuBase.this, ActivityMap.class)).putExtra(ActivityExtras.EXTRA_CLOSE_DRAWER, true));
            }
        } else if (LIST_ITEM_SESSIONS.equals(clicked)) {
            if (!(ActivityDrawerMenuBase.this instanceof ActivitySessions)) {
                startActivity((new Intent(ActivityDrawerMenuBase.this, ActivitySessions.class)).putExtra(ActivityExtras.EXTRA_CLOSE_DRAWER, true));
            }
        } else if (clicked instanceof InfoLink) {
            // Info links open in a custom tab instead of an activity.
            EMCWebContentPresenter.presentCustomTab(ActivityDrawerMenuBase.this, ((InfoLink) clicked).getUri());
        } else if (LIST_ITEM_RFID_LOGIN.equals(clicked)) {
            // Reuses the login screen with the RFID-mode extra rather than a separate activity.
            startActivity((new Intent(this, ActivityLogin.class)).putExtra(ActivityExtras.EXTRA_ACCOUNT_RFID_MODE, true));
        }
    }

    /**
     * Static, so it keeps an explicit activity reference. It reads the activity's list directly
     * and never copies it.
     */
    private static final class DrawerAdapter extends BaseAdapter {
        private final ArrayList<Object> listData;
        private final ActivityDrawerMenuBase activity;

        DrawerAdapter(ActivityDrawerMenuBase activity, ArrayList<Object> listData) {
            this.activity = activity;
            this.listData = listData;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id, so ids are not stable across list edits.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 1 is the separator and type 0 everything else. ListView hands a convertView
            // only to rows of the same type, so separators and item rows never share recycled
            // views.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).equals(LIST_ITEM_SEPARATOR) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            Object itemAtPosition = getItem(position);

            if (LIST_ITEM_SEPARATOR.equals(itemAtPosition)) return false;
            // The current screen's own entry is disabled, e.g. Map inside ActivityMap, while the
            // other entry stays enabled.
            if (LIST_ITEM_MAP.equals(itemAtPosition)) return !(this.activity instanceof ActivityMap);

            // Returns false only for Sessions inside ActivitySessions. Every other entry,
            // including info links and RFID login, is enabled.
            return !(LIST_ITEM_SESSIONS.equals(itemAtPosition)) || !(this.activity instanceof ActivitySessions);
        }

        @Override
        public View getView(int position, final View convertView, final ViewGroup parent) {
            Object element = getItem(position);
            if (LIST_ITEM_SEPARATOR.equals(element)) {
                // A recycled separator is reused as is. A new one is an empty View one small-icon
                // size high, giving a blank gap.
                View itemConvertView = convertView;
                if (itemConvertView == null) {
                    itemConvertView = new View(this.activity);
                    itemConvertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ResourceUtils.getDimension(R.dimen.dimen_list_icon_size_small)));
                }
                return itemConvertView;
            } else {
                // Wraps the recycled view when one is given; all fields below are reset, so
                // nothing from the previous row survives.
                ListItemInfoSmall listItemInfo = new ListItemInfoSmall(activity, convertView);
                Drawable icon;
                String text;

                // Reset first because rows are recycled; only the account-settings row shows the
                // badge, and only when important account data is missing.
                listItemInfo.getBadge().setVisibility(View.GONE);
                if (LIST_ITEM_ACCOUNT_SETTINGS.equals(element)) {
                    icon = CustomGlyphSet.cached(this.activity).getGlyphDrawable("account");
                    text = ResourceUtils.getLocalizedString("drawer_text_account_settings");
                    if (WirelaneAccountService.shared().getCurrentAccount().isMissingImportantData()) listItemInfo.getBadge().setVisibility(View.VISIBLE);
                } else if (LIST_ITEM_MAP.equals(element)) {
                    icon = CustomGlyphSet.cached(this.activity).getGlyphDrawable("map");
                    text = ResourceUtils.getLocalizedString("drawer_text_map");
                    // Bold marks the entry for the screen currently shown.
                    listItemInfo.getTitle().setCiFont((this.activity instanceof ActivityMap) ? "bold" : "regular");
                } else if (LIST_ITEM_SESSIONS.equals(element)) {
                    icon = CustomGlyphSet.cached(this.activity).getGlyphDrawable("sessions");
                    text = ResourceUtils.getLocalizedString("drawer_text_sessions");
                    listItemInfo.getTitle().setCiFont((this.activity instanceof ActivitySessions) ? "bold" : "regular");
                } else if (element instanceof InfoLink) {
                    InfoLink infoLink = (InfoLink) element;
                    icon = infoLink.getIcon();
                    text = infoLink.getTitle();
                } else if (LIST_ITEM_RFID_LOGIN.equals(element)) {
                    icon = CustomGlyphSet.cached(this.activity).getGlyphDrawable("rfid");
                    text = ResourceUtils.getLocalizedString("account_text_rfid_card_login");
                } else {
                    // Reached only by objects that are neither known sentinels nor InfoLinks; the
                    // row shows an "unknown" glyph and empty text.
                    ServiceLog.w("Drawer", "Unknown data elements in data list");
                    icon = CustomGlyphSet.cached(this.activity).getGlyphDrawable("unknown");
                    text = "";
                }
                listItemInfo.getTitle().setText(text);
                listItemInfo.getIcon().setImageDrawable(icon);
                // Colour and tint are applied last, so every row type, info links included, gets
                // the same drawer styling.
                listItemInfo.getTitle().setCiTextColor("drawer_text");
                listItemInfo.getIcon().setCiGlyphTint("drawer_icon");
                return listItemInfo.getView();
            }
        }
    }
}
