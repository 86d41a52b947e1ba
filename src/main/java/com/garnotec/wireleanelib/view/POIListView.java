/*
 * Shows a searchable, paged list of charging points with two tabs: points inside a map region and
 * points near the last known location. Typing, switching tabs, changing a quick filter and opening
 * the list all end in a reset of the adapter. The reset leaves a single loader row, and rendering
 * that row calls back into loadPage, which sends a search request to the POI service under this
 * view's runtime id. Results and failures come back through the receiver methods on the main
 * thread and are handed to the adapter. The host opens the list with loadPois and closes it with
 * setClosed.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.app.EMCReceiver;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.data.poi.POIFilterDefinition;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.math.WGS84Region;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIEditText;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityDrawerMenuBase;
import com.garnotec.wireleanelib.app.dialog.PoiListInfoDialog;
import com.garnotec.wireleanelib.app.location.WirelaneLocationService;
import com.garnotec.wireleanelib.app.poi.POISearchRequest;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

import java.io.IOException;
import java.util.UUID;

public final class POIListView extends RelativeLayout implements EMCReceiver, TextWatcher, AdapterView.OnItemClickListener, POIListViewAdapter.POIListViewAdapterCallbacks {

    /**
     * Per-instance id returned by uuid(); the POI service uses it to cancel or detach only this
     * view's requests.
     */
    private final String runtimeId = UUID.randomUUID().toString();
    private WGS84Region region = null;
    private String searchTerm = null;

    private CIEditText searchEdit = null;
    private View layout_poi_list_info_button = null;
    private CIImageView layout_poi_list_quick_filter_button = null;

    private CITextView layout_poi_list_button_on_map = null;
    private CITextView layout_poi_list_button_near_by = null;
    private ListView poiList = null;

    private POIListViewCallbacks callbacks = null;

    /**
     * Re-runs the search with the stored region and the search field's current text.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            clear(region, searchEdit.getText().toString());
        }
    };

    /**
     * Selects the tapped tab and then resets the adapter. The order matters: the reset makes the
     * list render a loader row, which calls loadPage, and loadPage reads the mode from the tabs'
     * selected state, so the selection must already be updated.
     */
    private final View.OnClickListener modeTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (layout_poi_list_button_on_map.equals(v)) {
                toggleSelection(layout_poi_list_button_on_map, layout_poi_list_button_near_by);
            } else if (layout_poi_list_button_near_by.equals(v)) {
                toggleSelection(layout_poi_list_button_near_by, layout_poi_list_button_on_map);
            }

            ((POIListViewAdapter)poiList.getAdapter()).reset();
        }
    };

    public POIListView(Context context) {
        super(context);
        doInflate();
    }

    public POIListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate();
    }

    public POIListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInflate();
    }

    /**
     * Wires up the child views. The on-map tab starts selected, so currentMode begins as ON_MAP.
     * The adapter's constructor resets it and takes this view as its page callback. The view
     * starts GONE, and loadPage ignores requests until the host makes it visible.
     */
    private void doInflate() {
        inflate(getContext(), R.layout.layout_poi_list, this);
        searchEdit = (CIEditText) ViewGetter.get(this, R.id.layout_poi_list_search_edit);
        searchEdit.addTextChangedListener(this);

        layout_poi_list_info_button = ViewGetter.get(this, R.id.layout_poi_list_info_button);
        layout_poi_list_info_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (callbacks != null) {
                    callbacks.showDialog(new PoiListInfoDialog());
                }
            }
        });

        layout_poi_list_quick_filter_button = (CIImageView) ViewGetter.get(this, R.id.layout_poi_list_quick_filter_button);
        layout_poi_list_quick_filter_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                showQuickFilter();
            }
        });

        layout_poi_list_button_on_map = (CITextView) ViewGetter.get(this, R.id.layout_poi_list_button_on_map);
        layout_poi_list_button_on_map.setOnClickListener(modeTabClickListener);

        layout_poi_list_button_near_by = (CITextView) ViewGetter.get(this, R.id.layout_poi_list_button_near_by);
        layout_poi_list_button_near_by.setOnClickListener(modeTabClickListener);

        toggleSelection(layout_poi_list_button_on_map, layout_poi_list_button_near_by);

        poiList = (ListView) ViewGetter.get(this, R.id.layout_poi_list_view);
        poiList.setAdapter(new POIListViewAdapter(getContext(), POIListView.this));
        poiList.setOnItemClickListener(this);

        setVisibility(GONE);
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Stores the region and term and then clicks a tab in code, which runs the tab listener and
     * its adapter reset. A non-null region selects ON_MAP and null selects NEAR_BY.
     */
    private void clear(final WGS84Region region, final String searchTerm){

        this.region = region;
        this.searchTerm = searchTerm;

        if(region != null){
            layout_poi_list_button_on_map.performClick();
        } else {
            layout_poi_list_button_near_by.performClick();
        }
    }

    /**
     * Opens the quick filter as a focusable popup anchored under the filter button, with its
     * background tinted white.
     */
    private void showQuickFilter() {
        final PopupWindow popup = new PopupWindow(getContext());
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setElevation(20f);

        final Drawable background = popup.getBackground();
        if(background != null){
            background.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }

        popup.setContentView(new QuickFilterView(getContext()).setFilterValueChangeListener(new QuickFilterView.FilterValueChangeListener() {
            @Override
            public void onFilterValueChanged(final POIFilterDefinition filter) {
                // Cancels in-flight searches first so a reply for the old filter is not appended
                // after the reset.
                WirelanePOIService.shared().cancelAllRequests(uuid());
                updateFilterBadge();

                ((POIListViewAdapter)poiList.getAdapter()).reset();
            }
        }));

        popup.showAsDropDown(layout_poi_list_quick_filter_button);
        // Resizes the popup to a share of this view's size; a 1000 by 1600 view gives a 700 by 800
        // popup.
        popup.update((int) (getWidth() * 0.7f), (int) (getHeight() * 0.5f));

        // the view holding the window layout params depends on the background wrapper and the API level
        final View popupParent;
        if (background == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupParent = (View) popup.getContentView().getParent();
            } else {
                popupParent = popup.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupParent = (View) popup.getContentView().getParent().getParent();
            } else {
                popupParent = (View) popup.getContentView().getParent();
            }
        }

        // The dim flag is added after showAsDropDown, because the window and its parent view exist
        // only once the popup is shown. The change takes effect through updateViewLayout.
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) popupParent.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;

        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
            wm.updateViewLayout(popupParent, params);
        }
    }

    /**
     * Sets a badge on the filter button when the account's root filter category reports at least
     * one modified filter, using a single space as its text. With no modified filter both badge
     * colours are passed as 0.
     */
    private void updateFilterBadge() {
        final int filterCount = WirelaneAccountService.shared().getConfig().getRootFilterCategory().getModifiedFilterCount();

        if (filterCount > 0) {
            layout_poi_list_quick_filter_button.setBadgeText(" ");
            layout_poi_list_quick_filter_button.setBadge(CustomColorSet.cached(getContext()).getColor("app_highlight"), CustomColorSet.cached(getContext()).getColor("filter_badge_text_color"));
        } else {
            layout_poi_list_quick_filter_button.setBadge(0, 0);
        }
    }

    public void setCallbacks(final POIListViewCallbacks callbacks){
        this.callbacks = callbacks;
    }

    /**
     * Attaches this view as receiver before clear, so the reply to the request that clear triggers
     * reaches it.
     */
    public void loadPois(final WGS84Region region, final String searchTerm){
        updateFilterBadge();
        WirelanePOIService.shared().attachReceiver(this);

        clear(region, searchTerm);
    }

    /**
     * Cancels the pending search runnable and detaches from the service, then leaves the adapter
     * with only its end row. The text watcher is removed while the field is emptied, so clearing
     * the text schedules no new search, and is added again afterwards.
     */
    public void setClosed(){
        hideKeyboard();

        EMCApplication.cancelFutureCallback(searchRunnable);
        WirelanePOIService.shared().detachReceiver(uuid());

        ((POIListViewAdapter)poiList.getAdapter()).setEmpty();
        this.region = null;
        this.searchTerm = null;

        searchEdit.removeTextChangedListener(this);
        searchEdit.setText("");
        searchEdit.addTextChangedListener(this);
    }

    @Override
    public void loadPage(final int page, final int pageSize) {

        if(getVisibility() != VISIBLE){
            return; // don't accept new request, if we are not visible
        }

        WirelanePOIService.shared().cancelAllRequests(uuid());

        switch (currentMode()){
            case ON_MAP:
                WirelanePOIService.shared().executeRequestAsync(new POISearchRequest(region, searchTerm, WirelaneLocationService.shared().getLastLocation(), page, pageSize, true, false), uuid());
                break;

            case NEAR_BY:
                // Near-by mode passes null for the region, so the request is built from the search
                // term and the last location alone.
                WirelanePOIService.shared().executeRequestAsync(new POISearchRequest(null, searchTerm, WirelaneLocationService.shared().getLastLocation(), page, pageSize, true, false), uuid());
                break;
        }
    }

    @Override
    public String uuid() {
        return this.runtimeId;
    }

    @Override
    public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request, EMCServiceResponse response) throws IOException {
        return null;
    }

    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
        if (response instanceof POISearchResponse) {
            ((POIListViewAdapter) poiList.getAdapter()).addResult((POISearchResponse) response);
        }
    }

    @Override
    public EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest request, IOException e) {
        return null;
    }

    @Override
    public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException e) {
        if (getContext() instanceof ActivityDrawerMenuBase) {
            ((ActivityDrawerMenuBase) getContext()).showCommonCommunicationError(e);
            ((POIListViewAdapter) poiList.getAdapter()).setRetry();
        }
    }

    private void hideKeyboard(){
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null) {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        WirelanePOIService.shared().detachReceiver(uuid());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        EMCApplication.executeOnMainThreadOnce(200, searchRunnable);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // nothing to do
    }

    /**
     * The mode is not stored in a field; it comes from which tab is selected, and anything other
     * than near-by counts as ON_MAP.
     */
    private Mode currentMode(){
        if(layout_poi_list_button_near_by.isSelected()){
            return Mode.NEAR_BY;
        }

        return Mode.ON_MAP;
    }

    /**
     * The selected tab gets a highlight bottom border and dark text. Every tab in remove gets a
     * transparent zero-width border and grey text.
     */
    private void toggleSelection(final CITextView selected, final CITextView... remove) {
        selected.setSelected(true);
        selected.setBottomBorder(CustomColorSet.cached(getContext()).getColor("app_highlight"), ResourceUtils.getDimension(R.dimen.dimen_content_padding_regular));
        selected.setTextColor(CustomColorSet.cached(getContext()).getColor("app_text_dark"));
        for (final CITextView ele : remove) {
            ele.setSelected(false);
            ele.setBottomBorder(Color.TRANSPARENT, 0f);
            ele.setTextColor(CustomColorSet.cached(getContext()).getColor("app_grey"));
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object itemValue = parent.getAdapter().getItem(position);
        if(itemValue instanceof WirelaneChargingPoint && callbacks != null){
            callbacks.onPOISelected((WirelaneChargingPoint)itemValue);
        }
    }

    private enum Mode{
        ON_MAP, NEAR_BY
    }
}
