/*
 * Drives the charging-station map screen: a Google map shows clustered charging points, a
 * right-hand drawer swaps between filter, list and favorites panels, and a detail panel covers one
 * selected point with its tariff, reservation and session actions. Camera idle events fetch POI
 * clusters for the visible region. A GeoJSONClusterProvider groups the returned features on the
 * executor thread and then calls back so cluster and pin views are placed on the map. The
 * mapIdleSource field records what caused the latest camera move, so onCameraIdle knows whether to
 * fetch clusters, shift the view for a selected point, open the list, or do nothing. Charging and
 * reservation work goes through a ChargingActivator, which is active between onResume and onPause
 * and whose callbacks open dialogs, web flows and the charging screen; a 401 on a POI request
 * triggers an account refresh and one retry.
 */
package com.garnotec.wireleanelib.app.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.app.EMCApplicationActivity;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.app.EMCWebContentPresenter;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.data.geojson.GeoJSONFeature;
import com.garnotec.android.sdk.data.location.MapLocation;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.graphics.GlyphDrawable;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.math.MathExtensions;
import com.garnotec.android.sdk.math.MathUtils;
import com.garnotec.android.sdk.math.WGS84Region;
import com.garnotec.android.sdk.util.Constructor;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.util.ObjectConstructor;
import com.garnotec.android.sdk.util.PermissionUtils;
import com.garnotec.android.sdk.util.SafeValue;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.ClusterProvider;
import com.garnotec.android.sdk.widget.GeoJSONClusterProvider;
import com.garnotec.android.sdk.widget.MapCluster;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.AccountError;
import com.garnotec.wireleanelib.app.account.AccountRefreshRequest;
import com.garnotec.wireleanelib.app.account.AccountServiceResponse;
import com.garnotec.wireleanelib.app.account.SaveConfigRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.dialog.DialogComfortChargingStart;
import com.garnotec.wireleanelib.app.dialog.DialogDirectChargingStart;
import com.garnotec.wireleanelib.app.dialog.InfoDialog;
import com.garnotec.wireleanelib.app.dialog.YesNoDialog;
import com.garnotec.wireleanelib.app.location.LocationSearchRequest;
import com.garnotec.wireleanelib.app.location.LocationSearchResponse;
import com.garnotec.wireleanelib.app.location.WirelaneLocationService;
import com.garnotec.wireleanelib.app.poi.POIClusterRequest;
import com.garnotec.wireleanelib.app.poi.POIClusterResponse;
import com.garnotec.wireleanelib.app.poi.POIRequest;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.app.poi.POIServiceRequest;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.app.reservation.POIReservationResponse;
import com.garnotec.wireleanelib.app.session.SessionStartRequest;
import com.garnotec.wireleanelib.app.session.WirelaneSessionService;
import com.garnotec.wireleanelib.core.ChargingActivator;
import com.garnotec.wireleanelib.core.WirelaneRequestError;
import com.garnotec.wireleanelib.data.poi.CpoListRoamingClassification;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.data.session.WirelaneSessionAuthorization;
import com.garnotec.wireleanelib.http.AppUrlApiBuilder;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;
import com.garnotec.wireleanelib.view.FilterView;
import com.garnotec.wireleanelib.view.ListItemPoi;
import com.garnotec.wireleanelib.view.MapItemCluster;
import com.garnotec.wireleanelib.view.MapItemClusterPin;
import com.garnotec.wireleanelib.view.MapSearchView;
import com.garnotec.wireleanelib.view.POIDetailView;
import com.garnotec.wireleanelib.view.POIFavoritesView;
import com.garnotec.wireleanelib.view.POIListView;
import com.garnotec.wireleanelib.view.POIListViewCallbacks;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registers itself as the listener for the map, the cluster provider, the search view, the detail
 * panel, the list and the ChargingActivator, so most behavior enters through the interface methods
 * below rather than through direct calls.
 */
public class ActivityMap extends ActivityDrawerMenuBase implements View.OnClickListener,
        FilterView.OnWarningListener,
        OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.InfoWindowAdapter,
        ClusterProvider.OnClusteringListener,
        ClusterProvider.Adapter<GeoJSONFeature>,
        POIListViewCallbacks,
        POIDetailView.Callbacks,
        MapSearchView.MapSearchViewCallbacks,
        ChargingActivator.ChargingActivatorCallbacks
{
    /**
     * Request codes for startActivityForResult; onActivityResult matches on them, so each must
     * stay distinct from the others.
     */
    private final static int REQUEST_CODE_SESSION_AUTHORIZATION = 2;
    private final static int REQUEST_CODE_USER_PAYMENT = 1;
    private final static int REQUEST_CODE_SCAN_EVSEID = 3;

    /**
     * Permission codes live apart from the request codes above, since they come back through
     * onRequestPermissionsResult rather than onActivityResult, so sharing the value 1 with a
     * request code does no harm.
     */
    private final static int PERMISSION_REQUEST_CODE_CAMERA = 1;
    private final static int PERMISSION_REQUEST_CODE_LOCATION = 2;

    @AutoView(resourceIdName = "activity_station_map_localize_button")
    CIImageView activity_station_map_localize_button;

    @AutoView(resourceIdName = "toolbar_button_drawer")
    View toolbar_button_drawer;

    @AutoView(resourceIdName = "toolbar_button_list")
    View toolbar_button_list;

    @AutoView(resourceIdName = "toolbar_button_filter")
    CIImageView toolbar_button_filter;

    @AutoView(resourceIdName = "toolbar_button_favorite")
    CIImageView toolbar_button_favorite;

    @AutoView(resourceIdName = "toolbar_button_qrcode")
    View toolbar_button_qrcode;

    @AutoView(resourceIdName = "toolbar_loader")
    CIProgressBar toolbar_loader;

    @AutoView(resourceIdName = "activity_station_map_scale")
    MapScaleView activity_station_map_scale;

    /**
     * Created in onCreate; setActive follows the activity's resumed state and is also switched on
     * in onActivityResult and for session deep links.
     */
    ChargingActivator chargingActivator;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_map;
    }

    /**
     * Hosts the map; each matching activity lifecycle callback forwards to it, as MapView
     * requires.
     */
    @AutoView(resourceIdName = "activity_station_map_view_map")
    MapView activity_station_map_view_map;

    @AutoView(resourceIdName = "activity_map_poi_detail")
    POIDetailView poi_detail_view;

    @AutoView(resourceIdName = "activity_station_map_search_view")
    MapSearchView mapSearchView;

    /**
     * Null until onMapReady stores it; onCameraIdle, onDrawerOpened, onMarkerClick and
     * onPOISelected rely on it having been set.
     */
    GoogleMap googleMap = null;

    /**
     * Receives features from cluster responses on the executor thread and reports back through
     * onClusteringFinished when grouping is done.
     */
    GeoJSONClusterProvider clusterProvider;

    /**
     * Recycle containers handed to MapItemCluster and MapItemClusterPin each time a cluster or pin
     * view is built.
     */
    View clusterRecycle = null;
    View pinRecycle = null;

    /**
     * Right-hand drawer holding the filter, list and favorites views added in onCreate; the
     * setRight* methods keep only one of them visible.
     */
    ViewGroup right_drawer;

    /**
     * Which panel the right drawer shows; only the setRight* methods set it, and it is read when
     * the drawer opens or closes.
     */
    private enum RightContent {
        NONE, FILTER, LIST, FAVORITES;
    };

    /**
     * Why the camera last moved. FIRST_RUN and IGNORE swallow one idle event, POINT_SELECT
     * triggers the offset shift for a selected pin, and USER, CLUSTER_CLICK and
     * CLUSTER_CLICK_OPEN_LIST fetch clusters, the last one also opening the list.
     */
    private enum MapIdleSource {
        FIRST_RUN, USER, CLUSTER_CLICK, POINT_SELECT, IGNORE, CLUSTER_CLICK_OPEN_LIST;
    }

    /**
     * Starts as LIST, matching onCreate leaving poi_list as the only visible panel until a toolbar
     * button picks another.
     */
    RightContent rightContent = RightContent.LIST;
    FilterView filter_view;
    POIListView poi_list;
    POIFavoritesView favoritesView;
    /**
     * Starts as FIRST_RUN so the map's first idle fetches nothing and onMapSet may auto-locate;
     * every onCameraIdle leaves it at USER or IGNORE.
     */
    MapIdleSource mapIdleSource = MapIdleSource.FIRST_RUN;

    /**
     * Wires every listener before the map exists; getMapAsync calls onMapReady later, and camera
     * idle events only start after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chargingActivator = new ChargingActivator();
        chargingActivator.addCallbacks(this);

        mapSearchView.setCallbacks(this);

        // The scale shows metric units only, colored from the cached app color set.
        activity_station_map_scale.metersOnly();
        activity_station_map_scale.setColor(CustomColorSet.cached(this).getColor("app_black"));

        clusterRecycle = ViewGetter.get(this, R.id.activity_map_cluster_recycle);
        pinRecycle = ViewGetter.get(this, R.id.activity_map_pin_recycle);

        // The activity is both the provider's adapter, supplying ids and views for clusters and
        // points, and its listener for finished clustering.
        clusterProvider = new GeoJSONClusterProvider();
        clusterProvider.setAdapter(this);
        clusterProvider.addOnClusteringListener(this);

        toolbar_button_drawer.setOnClickListener(this);
        toolbar_button_filter.setOnClickListener(this);
        toolbar_button_list.setOnClickListener(this);
        activity_station_map_localize_button.setOnClickListener(this);
        // The QR button only gets a listener when QR search is enabled; otherwise it is removed
        // from the layout, and the blendIn and blendOut calls elsewhere skip it under the same
        // check.
        if (!WirelaneAccountService.shared().getConfig().qrSearchEnabled()) {
            toolbar_button_qrcode.setVisibility(View.GONE);
        } else {
            toolbar_button_qrcode.setOnClickListener(this);
        }

        // The panels go into the drawer in the order filter, list, favorites; their visibility,
        // not their order, decides which one shows.
        right_drawer = (ViewGroup)ViewGetter.get(this, R.id.drawer_right_layout);
        filter_view = new FilterView(this);
        filter_view.setOnWarningListener(this);
        right_drawer.addView(filter_view);
        filter_view.setVisibility(View.GONE);
        poi_list = new POIListView(this);
        poi_list.setCallbacks(this);
        right_drawer.addView(poi_list);


        // The loader stays hidden until onRequestBegin swaps it in for the drawer button.
        toolbar_loader.setVisibility(View.INVISIBLE);

        // MapView needs the saved state forwarded before getMapAsync, which later delivers the map
        // to onMapReady on this activity.
        activity_station_map_view_map.onCreate(savedInstanceState);
        activity_station_map_view_map.getMapAsync(this);

        poi_detail_view.setCallbacks(this);
        // The detail panel starts hidden without animation, with this activity as its callbacks.
        poi_detail_view.hide(false);

        toolbar_button_favorite.setOnClickListener(this);
        favoritesView = new POIFavoritesView(this);
        favoritesView.setPoiSelectedListener(this);
        right_drawer.addView(favoritesView);
        favoritesView.setVisibility(View.INVISIBLE);
    }

    /**
     * True once onMapReady has stored the map.
     */
    private boolean isMapReady() {
        return googleMap != null;
    }

    /**
     * Stores the map and then tries the first-run auto-location.
     */
    public void setGoogleMap(GoogleMap map) {
        this.googleMap = map;
        onMapSet();
    }

    /**
     * Runs from setGoogleMap and onResume but acts only while no camera idle has happened yet
     * (FIRST_RUN), the map exists and the location service reports zero issues. It then schedules
     * one location search through executeOnMainThreadOnce with a delay of 1000. The
     * LocationSearchResponse zooms to the user in handleFinishedRequestOnMainThread.
     */
    private void onMapSet() {
        if (mapIdleSource == MapIdleSource.FIRST_RUN && isMapReady() && WirelaneLocationService.shared().getCurrentIssues() == 0) {
            WirelaneApp.executeOnMainThreadOnce(1000, new Runnable() {
                @Override
                public void run() {
                    executeEMCRequest(WirelaneLocationService.shared(), new LocationSearchRequest());
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activity_station_map_view_map.onStart();

    }

    /**
     * Refreshes the filter badge, resumes the map, retries the first-run location and reactivates
     * the activator. If a point's detail is open, it requests that point again; the response goes
     * through assignChargingPoint, which updates the open panel instead of selecting the point
     * anew.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateFilterBadge();
        activity_station_map_view_map.onResume();
        
        onMapSet();

        chargingActivator.setActive(true);

        if (poi_detail_view.isShown()) {
            executeEMCRequest(WirelanePOIService.shared(), new POIRequest(poi_detail_view.getChargingPoint().getEvseid()));
        }
    }

    /**
     * Deactivates the activator and cancels any pending reservation poll, so no reservation update
     * runs while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activity_station_map_view_map.onPause();

        chargingActivator.setActive(false);
        EMCApplication.cancelFutureCallback(reservationUpdateRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activity_station_map_view_map.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity_station_map_view_map.onDestroy();
    }

    /**
     * Swaps the drawer button for the loader while a request runs, except when the left drawer is
     * open.
     */
    @Override
    protected void onRequestBegin() {
        super.onRequestBegin();
        if (!isDrawerOpen(GravityCompat.START)) {
            toolbar_button_drawer.setVisibility(View.INVISIBLE);
            toolbar_loader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always restores the drawer button and hides the loader, whatever state onRequestBegin left.
     */
    @Override
    protected void onRequestEnd() {
        super.onRequestEnd();
        toolbar_button_drawer.setVisibility(View.VISIBLE);
        toolbar_loader.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles a new intent to the running activity. A point id selects that point, a
     * session-activation link resumes the session named by its session_id query parameter, and a
     * payment-commit link refreshes the account. Hosts come from string resources and are compared
     * case-insensitively.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra(ActivityExtras.EXTRA_POINT_ID)) {
            // Both drawers close without animation so the selected point isn't covered.
            closeDrawer(GravityCompat.START, false);
            closeDrawer(GravityCompat.END, false);
            // An open panel closes first, so onResume doesn't fetch its old point over this one.
            if (poi_detail_view.isShown()) {
                poi_detail_view.hide(false);
            }

            // IGNORE makes the next camera idle skip the cluster fetch; once the POIRequest
            // returns, onPOISelected sets POINT_SELECT for the zoom it starts.
            mapIdleSource = MapIdleSource.IGNORE;

            String pointId = intent.getStringExtra(ActivityExtras.EXTRA_POINT_ID);
            executeEMCRequest(WirelanePOIService.shared(), new POIRequest(pointId));
        } else if (intent.getData() != null &&
                getString(R.string.app_host_activate_session).equalsIgnoreCase(intent.getData().getHost())) {
            String session_id = intent.getData().getQueryParameter("session_id");

            // An empty or missing session_id does nothing.
            if (!TextUtils.isEmpty(session_id)) {
                chargingActivator.setActive(true);
                chargingActivator.updateSession(session_id);
            }
        } else if (intent.getData() != null &&
                getString(R.string.app_host_commit_payment).equalsIgnoreCase(intent.getData().getHost())) {
            // The same forced account refresh runs after a 401 and after the payment activity
            // returns.
            executeEMCRequest(WirelaneAccountService.shared(), new AccountRefreshRequest(true));
        }

        // EXTRA_CLOSE_DRAWER is checked after whichever branch above ran, and it closes only the
        // left drawer.
        if (intent.getBooleanExtra(ActivityExtras.EXTRA_CLOSE_DRAWER, false)) {
            closeDrawer(GravityCompat.START, false);
        }
    }

    /**
     * Back closes things in this order: left drawer, right drawer, detail panel, search view; it
     * leaves the screen only when none of them is open.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen(GravityCompat.START)) {
            toggleDrawerOpen(GravityCompat.START);
        } else if (isDrawerOpen(GravityCompat.END)) {
            toggleDrawerOpen(GravityCompat.END);
        } else if (poi_detail_view.getVisibility() == View.VISIBLE) {
            poi_detail_view.hide(true);
        } else if (mapSearchView.getCurrentMode() != MapSearchView.Mode.HIDDEN) {
            mapSearchView.hide(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Forces a cluster fetch for what is on screen by acting as if the user had moved the map;
     * does nothing before the map exists.
     */
    private void searchInCurrentMapRegion() {
        if (googleMap != null) {
            mapIdleSource = MapIdleSource.USER;
            onCameraIdle();
        }
    }

    /**
     * Each setRight* method shows one panel, hides the other two and records the choice in
     * rightContent, which onDrawerOpened and onDrawerClosed then act on.
     */
    private void setRightList() {
        filter_view.setVisibility(View.GONE);
        poi_list.setVisibility(View.VISIBLE);
        favoritesView.setVisibility(View.GONE);
        rightContent = RightContent.LIST;
    }

    private void setRightFilter() {
        poi_list.setVisibility(View.GONE);
        filter_view.setVisibility(View.VISIBLE);
        favoritesView.setVisibility(View.GONE);
        rightContent = RightContent.FILTER;
    }

    private void setRightFavorites(){
        filter_view.setVisibility(View.GONE);
        poi_list.setVisibility(View.GONE);
        favoritesView.setVisibility(View.VISIBLE);
        rightContent = RightContent.FAVORITES;
    }

    /**
     * Any open search view closes before a drawer toggles, and this toggle always animates, unlike
     * the two-argument calls with false elsewhere.
     */
    @Override
    protected void toggleDrawerOpen(int gravity) {
        if (mapSearchView.getCurrentMode() != MapSearchView.Mode.HIDDEN) {
            mapSearchView.hide(true);
        }
        super.toggleDrawerOpen(gravity, true);
    }

    /**
     * Dispatches toolbar and locate taps by comparing the tapped view with each bound field.
     */
    @Override
    public void onClick(View view) {
        if (toolbar_button_drawer.equals(view)) {
            toggleDrawerOpen(GravityCompat.START);
        } else if (toolbar_button_filter.equals(view)) {
            // The filter, list and favorites buttons pick the panel before toggling, so the drawer
            // opens on the right content; a tap while it is open closes it.
            setRightFilter();
            toggleDrawerOpen(GravityCompat.END);
        } else if (toolbar_button_list.equals(view)) {
            setRightList();
            toggleDrawerOpen(GravityCompat.END);
        } else if (toolbar_button_favorite.equals(view)) {
            setRightFavorites();
            toggleDrawerOpen(GravityCompat.END);
        } else if (toolbar_button_qrcode.equals(view)) {
            // Without camera permission the request goes out first, and onRequestPermissionsResult
            // opens the scanner once permission is granted.
            if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE_CAMERA);
            } else {
                startActivityForResult(new Intent(this, ActivityQrScanner.class), REQUEST_CODE_SCAN_EVSEID);
            }
        } else if (activity_station_map_localize_button.equals(view)) {
            // The locate button tries these in order: search when the location service reports no
            // issues, ask for both location permissions if either is missing, or warm up the
            // service and open location settings when GPS is off. If issues remain while
            // permissions are granted and GPS is on, the tap does nothing.
            if (WirelaneLocationService.shared().getCurrentIssues() == 0) {
                executeEMCRequest(WirelaneLocationService.shared(), new LocationSearchRequest());
            } else if (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || !PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionUtils.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE_LOCATION);
            } else if (!WirelaneLocationService.shared().isGpsEnabled()) {
                WirelaneLocationService.shared().warmUp();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
    }

    /**
     * For the right drawer, hides the search view and loads the chosen panel: the list loads POIs
     * for the visible map bounds and favorites reload through loadFavorites. The filter panel
     * needs no load.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (right_drawer.equals(drawerView)) {
            mapSearchView.setVisibility(View.INVISIBLE);
            if (rightContent == RightContent.LIST) {
                poi_list.setVisibility(View.VISIBLE);
                // Reads the projection from googleMap, so the list drawer relies on the map being
                // ready.
                poi_list.loadPois(MathUtils.latLngBoundsToRegion(googleMap.getProjection().getVisibleRegion().latLngBounds), null);
            } else if (rightContent == RightContent.FAVORITES){
                favoritesView.setVisibility(View.VISIBLE);
                favoritesView.loadFavorites();
            }
        }
    }

    /**
     * Shows a badge when getModifiedFilterCount is above zero; the single-space text gives it a
     * body without a number. With no modified filters, zero is passed for both colors.
     */
    private void updateFilterBadge() {
        if (WirelaneAccountService.shared().getConfig().getRootFilterCategory().getModifiedFilterCount() > 0) {
            toolbar_button_filter.setBadgeText(" ");
            toolbar_button_filter.setBadge(CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("filter_badge_text_color"));
        } else {
            toolbar_button_filter.setBadge(0, 0);
        }
    }

    /**
     * When the right drawer closes, the search view fades back in. Closing the filter panel saves
     * the config, and the SaveConfigRequest result calls onCameraIdle so clusters reload under the
     * new filter; closing the list or favorites marks that view closed and hides it.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if (right_drawer.equals(drawerView)) {
            AnimationUtils.blendIn(mapSearchView);
            switch (rightContent) {
                case FILTER:
                    executeEMCRequest(WirelaneAccountService.shared(), new SaveConfigRequest());
                    break;
                case LIST:
                    poi_list.setClosed();
                    poi_list.setVisibility(View.INVISIBLE);
                    break;
                case FAVORITES:
                    favoritesView.setClosed();
                    favoritesView.setVisibility(View.INVISIBLE);
                    break;
            }

            updateFilterBadge();
        }
    }

    /**
     * Runs on the executor thread: a cluster response's features are copied into a new list and
     * clustered asynchronously, so the main thread only places the result when
     * onClusteringFinished fires.
     */
    @Override
    public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request, EMCServiceResponse response) throws IOException {

        if (response instanceof POIClusterResponse) {
            POIClusterResponse clusterInfo = (POIClusterResponse) response;
            clusterProvider.buildClusterDataAsync(new ArrayList<GeoJSONFeature>(Arrays.asList(clusterInfo.clusterFeatures)), null);
        }

        return super.handleFinishedRequestOnExecutorThread(request, response);
    }

    /**
     * With the detail panel already open, swaps in the point and reloads its tariff, leaving the
     * camera and markers alone; otherwise the point is selected from scratch.
     */
    private void assignChargingPoint(WirelaneChargingPoint cp) {
        if (poi_detail_view.isShown()) {
            poi_detail_view.setChargingPoint(cp);
            chargingActivator.loadPOITariff(cp);
        } else {
            onPOISelected(cp);
        }
    }

    /**
     * Routes main-thread results. A saved config reloads clusters, a single-POI request assigns
     * its point, a location result zooms to the last location at level 18, a reservation result
     * fills the open panel, and a session start goes to the activator.
     */
    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
        super.handleFinishedRequestOnMainThread(request, response);

        if (request instanceof SaveConfigRequest) {
            onCameraIdle();
        } else if (response instanceof POISearchResponse && request instanceof POIRequest) {
            // Only the first returned point is used.
            assignChargingPoint(((POISearchResponse) response).points[0]);
        } else if (response instanceof LocationSearchResponse) {
            // USER makes the idle after this animation fetch clusters around the user's position.
            mapIdleSource = MapIdleSource.USER;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MathUtils.pointToLatLng(WirelaneLocationService.shared().getLastLocation()), 18));
        } else if (response instanceof POIReservationResponse && poi_detail_view.isShown()) {

            POIReservationResponse r = (POIReservationResponse)response;

            poi_detail_view.setReservation(r.first());
        } else if (request instanceof SessionStartRequest) {
            if (chargingActivator != null) {
                chargingActivator.handleFinishedRequestOnMainThread(request, response);
            }
        }
    }

    /**
     * On a WirelaneRequestError with code 401 for a logged-in or RFID account, refreshes the
     * account synchronously on this executor thread. If that returns an AccountServiceResponse and
     * the failed request was a POIServiceRequest, the request runs once more and its response
     * replaces the failure. Other requests, or a refresh returning anything else, fall through to
     * the default handling, and an IOException from the refresh or the retry propagates.
     */
    @Override
    public EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest request, IOException exception) throws IOException {

        if (exception instanceof WirelaneRequestError &&
                (WirelaneAccountService.shared().getCurrentAccount().isLoggedIn() ||
                        WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount())) {

            if (((WirelaneRequestError) exception).getCode() == 401) {
                EMCServiceResponse errorResponse = WirelaneAccountService.shared().executeRequest(new AccountRefreshRequest(true));
                if (errorResponse instanceof AccountServiceResponse) {
                    if (request instanceof POIServiceRequest) {
                        return WirelanePOIService.shared().executeRequest(request);
                    }
                }
            }

        }
        return super.handleFailedRequestOnExecutorThread(request, exception);
    }

    /**
     * A failed account refresh for a logged-in or RFID account opens the login screen in confirm
     * mode, with RFID mode taken from the account. A failed location search retries after 1000
     * while the map is still in FIRST_RUN and shows an error message after the first camera idle.
     * Anything else shows the common communication error.
     */
    @Override
    public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception) {
        super.handleFailedRequestOnMainThread(request, exception);

        if (AccountError.ACCOUNT_REFRESH_FAILED.equals(exception) &&
                (WirelaneAccountService.shared().getCurrentAccount().isLoggedIn() ||
                        WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount())) {
            this.startActivity(new Intent(this, ActivityLogin.class)
                    .putExtra(ActivityExtras.EXTRA_ACCOUNT_CONFIRM_MODE, true)
                    .putExtra(ActivityExtras.EXTRA_ACCOUNT_RFID_MODE, WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount())
            );
        } else if (request instanceof LocationSearchRequest) {
            if (mapIdleSource != MapIdleSource.FIRST_RUN) {
                showMessage(ResourceUtils.getLocalizedString("common_text_location_error"));
            } else {
                WirelaneApp.executeOnMainThreadOnce(1000, new Runnable() {
                    @Override
                    public void run() {
                        executeEMCRequest(WirelaneLocationService.shared(), new LocationSearchRequest());
                    }
                });
            }
        } else {
            showCommonCommunicationError(exception);
        }

    }

    /**
     * Shows the filter's warning text as a highlighted message.
     */
    @Override
    public void onFilterWarning(String filterName) {
        showMessage(filterName, CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
    }

    /**
     * Only a user gesture closes the search view; moves started by code leave it open.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            if (mapSearchView.getCurrentMode() != MapSearchView.Mode.HIDDEN) {
                mapSearchView.hide(true);
            }
        }
    }

    /**
     * Each idle first cancels this activity's pending POI requests, so an older cluster response
     * can't land after a newer one is requested. It then updates the scale from the zoom and the
     * latitude of the center.
     */
    @Override
    public void onCameraIdle() {
        WirelanePOIService.shared().cancelAllRequests(uuid());
        ServiceLog.v("Map idle " + mapIdleSource.toString());

        CameraPosition pos = googleMap.getCameraPosition();
        activity_station_map_scale.update(pos.zoom, pos.target.latitude);

        switch (mapIdleSource) {
            case FIRST_RUN:
            case IGNORE:
                mapIdleSource = MapIdleSource.USER;
                break;
            case POINT_SELECT: {
                // Moves the camera target below the selected pin by a quarter of the center's
                // screen y. Example: on a map 1600 pixels high the center is at y 800 and the new
                // target at y 1000, so after the animation the pin sits 200 pixels above center.
                Point mapCenter = googleMap.getProjection().toScreenLocation(googleMap.getCameraPosition().target);
                mapCenter.y += mapCenter.y / 4;
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(googleMap.getProjection().fromScreenLocation(mapCenter)));
                // IGNORE so the idle that ends this shift triggers neither another fetch nor
                // another shift.
                mapIdleSource = MapIdleSource.IGNORE;
                break;
            }
            case CLUSTER_CLICK_OPEN_LIST:
            case CLUSTER_CLICK:
            case USER:
                // The zoom is truncated to an int, so 14.7 is sent as 14.
                executeEMCRequest(WirelanePOIService.shared(), new POIClusterRequest(
                        MathUtils.latLngBoundsToRegion(googleMap.getProjection().getVisibleRegion().latLngBounds),
                        Float.valueOf(googleMap.getCameraPosition().zoom).intValue()
                ));
                // Small clusters zoomed into by onMarkerClick open the list only now, after the
                // camera has settled, so the list loads POIs for the new bounds.
                if (mapIdleSource == MapIdleSource.CLUSTER_CLICK_OPEN_LIST) {
                    setRightList();
                    toggleDrawerOpen(GravityCompat.END);
                }
                // Every fetching case ends at USER, so a later drag fetches again.
                mapIdleSource = MapIdleSource.USER;
                break;
        }
    }

    /**
     * Turns off the built-in controls, shows the my-location layer only when the location service
     * reports no issues, and registers for idle, marker, move-start and info-window events before
     * storing the map.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);

        if (WirelaneLocationService.shared().getCurrentIssues() == 0) {
            map.setMyLocationEnabled(true);
        }

        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setInfoWindowAdapter(this);

        setGoogleMap(map);
    }

    /**
     * Places the clustered result on the map once the provider reports that clustering is
     * finished.
     */
    @Override
    public void onClusteringFinished() {
        clusterProvider.cluster(googleMap);
    }

    /**
     * Builds a new MapItemCluster for each cluster, passing the shared recycle container.
     */
    @Override
    public View getClusterView(MapCluster<GeoJSONFeature> cluster) {
        MapItemCluster mapItem = new MapItemCluster(cluster, this, clusterRecycle);
        return mapItem.getView();
    }

    @Override
    public View getPointView(MapCluster<GeoJSONFeature> cluster) {
        MapItemClusterPin mapItem = new MapItemClusterPin(cluster, this, pinRecycle);
        return mapItem.getView();
    }

    /**
     * Keys each point by its status property converted with toString, so points with equal status
     * share an id.
     */
    @Override
    public String getPointId(GeoJSONFeature point) {
        return point.getProperty("status").toString();
    }

    /**
     * Builds the id from the cluster's count, its CPO roaming classification and its status, using
     * UNDEFINED when no external resolver is set and an empty string for a null status. Example:
     * 12 points with no resolver and no status give 12 followed by UNDEFINED's text.
     */
    @Override
    public String getClusterId(MapCluster<GeoJSONFeature> cluster) {
        CpoListRoamingClassification roaming = CpoListRoamingClassification.UNDEFINED;

        if (WirelaneChargingPoint.getExternalRoamingResolver() != null) {
            roaming = WirelaneChargingPoint.getExternalRoamingResolver().classifyCpoList(cluster.cpos);
        }

        return Integer.toString(cluster.getCount()) + roaming.toString() + SafeValue.of(cluster.status, "");
    }

    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    private static double zoom(double mapPx, double worldPx, double fraction) {
        return (Math.log(mapPx / worldPx / fraction) / Math.log(2));
    }
    /**
     * Maps a width in meters to a zoom level by halving from the equator length until the width
     * fits, then subtracting a fraction. Example with C as the equator length and a width of C/4:
     * i=1 and i=2 fail, and i=3 has meters at C/4, returning 3 - 1 - (C/4)/(C/2) = 1.5. Widths of
     * C or more return at most -0.5, and widths below C/2^19, including zero, return 20.
     */
    private static double zoomLevelForDistance(double distanceInMeters) {
        final double earthCircumferenceMeters = MapLocation.EQUATOR_LENGTH_METERS;
        double meters = earthCircumferenceMeters;
        for (int i = 1; i <= 20; i++)
        {
            if (distanceInMeters >= meters) {
                return  i - 1 - distanceInMeters / (2 * meters);
            }
            meters = meters * 0.5d;
        }
        return 20;
    }

    /**
     * Handles both marker kinds and returns true, so the map's default of centering and opening an
     * info window never runs. Markers tagged with anything else, including the
     * WirelaneChargingPoint pin from onPOISelected, are consumed without any action.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() instanceof MapCluster) {
            MapCluster<GeoJSONFeature> cluster = (MapCluster<GeoJSONFeature>) marker.getTag();
            // CLUSTER_CLICK makes the idle after the camera move fetch clusters for the new
            // region.
            mapIdleSource = MapIdleSource.CLUSTER_CLICK;

            // At zoom 17 or more the cluster isn't split further; the list opens for the current
            // view instead.
            if (googleMap.getCameraPosition().zoom >= 17) {
                setRightList();
                toggleDrawerOpen(GravityCompat.END);
            } else {
                double zoomLevel = zoomLevelForDistance(cluster.region.getWidthMeters());

                // When the cluster's width maps to zoom 15 or more, up to 5 points jump to the
                // cluster center with 100 added to its width in meters and open the list after the
                // move, while larger clusters animate to their bounds. Wider clusters animate to
                // their center at the computed zoom.
                if (zoomLevel >= 15) {
                    if (cluster.count <= 5) {
                        mapIdleSource = MapIdleSource.CLUSTER_CLICK_OPEN_LIST;
                        // moveCamera is immediate, so its idle arrives with
                        // CLUSTER_CLICK_OPEN_LIST still set.
                        googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                        new WGS84Region(cluster.region.getCenter(),
                                                cluster.region.getWidthMeters() + 100).toLatLngBounds(),
                                        0
                                )
                        );
                    } else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                cluster.region.toLatLngBounds(),
                                0
                        ));
                    }
                } else {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.builder()
                                    .target(cluster.region.getCenter().toLatLng())
                                    .zoom((float)zoomLevel)
                                    .build()
                    ));
                }
            }

        } else if (marker.getTag() instanceof MapPoint) {
            // A MapPoint marker requests the full point, and the response selects it through
            // assignChargingPoint.
            final MapPoint mapPoint = (MapPoint)marker.getTag();
            executeEMCRequest(WirelanePOIService.shared(), new POIRequest(mapPoint.chargingPoint.getEvseid()));
        }

        return true;
    }

    /**
     * Closes whichever drawer is open without animation, hides the search view and fades out every
     * toolbar control and the scale, the QR button only when QR search is enabled; showControls
     * undoes the fades.
     */
    private void hideControls() {
        if (isDrawerOpen(GravityCompat.END)) {
            toggleDrawerOpen(GravityCompat.END, false);
        } else if (isDrawerOpen(GravityCompat.START)) {
            toggleDrawerOpen(GravityCompat.START, false);
        }
        mapSearchView.hide(true);
        AnimationUtils.blendOut(mapSearchView);

        AnimationUtils.blendOut(toolbar_button_drawer);
        AnimationUtils.blendOut(toolbar_button_filter);
        AnimationUtils.blendOut(toolbar_button_list);
        AnimationUtils.blendOut(activity_station_map_localize_button);
        AnimationUtils.blendOut(toolbar_button_favorite);
        AnimationUtils.blendOut(activity_station_map_scale);

        if(WirelaneAccountService.shared().getConfig().qrSearchEnabled()){
            AnimationUtils.blendOut(toolbar_button_qrcode);
        }
    }

    /**
     * Mirrors the fades of hideControls but leaves drawers and search mode as they are.
     */
    private void showControls() {
        AnimationUtils.blendIn(mapSearchView);
        AnimationUtils.blendIn(toolbar_button_drawer);
        AnimationUtils.blendIn(toolbar_button_filter);
        AnimationUtils.blendIn(toolbar_button_list);
        AnimationUtils.blendIn(activity_station_map_localize_button);
        AnimationUtils.blendIn(toolbar_button_favorite);
        AnimationUtils.blendIn(activity_station_map_scale);
        if(WirelaneAccountService.shared().getConfig().qrSearchEnabled()){
            AnimationUtils.blendIn(toolbar_button_qrcode);
        }
    }

    /**
     * Returning null here, and from getInfoWindow for other tags, lets the map fall back to its
     * default info window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * For a marker tagged with a charging point, uses a ListItemPoi as the info window with a
     * white untinted background, the EVSE id removed and the distance hidden but still taking its
     * space.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        if (marker.getTag() instanceof WirelaneChargingPoint) {
            WirelaneChargingPoint point = (WirelaneChargingPoint)marker.getTag();
            ListItemPoi item = new ListItemPoi(this, null, point, false);
            item.getView().requestLayout();
            item.getEvseidLabel().setVisibility(View.GONE);
            item.getView().setBackground(new ColorDrawable(CustomColorSet.cached(this).getColor("app_white")));
            item.getView().setBackgroundTintList(null);
            item.getDistanceLabel().setVisibility(View.INVISIBLE);

            return item.getView();
        }
        return null;
    }

    /**
     * Selects one point. It closes the right drawer without animation, clears every marker and
     * draws a single pin tinted by the point's status, anchored at its bottom center with the info
     * window just above. The camera then animates to zoom 18, and POINT_SELECT makes the idle
     * after that apply the offset in onCameraIdle.
     */
    @Override
    public void onPOISelected(WirelaneChargingPoint cp) {
        if (isDrawerOpen(GravityCompat.END)) {
            toggleDrawerOpen(GravityCompat.END, false);
        }

        mapIdleSource = MapIdleSource.POINT_SELECT;

        // Clearing removes the cluster markers too; onDetailViewHidden fetches them again.
        googleMap.clear();
        GlyphDrawable pin = CustomGlyphSet.cached(this).getGlyphDrawable("map_pin");
        // The pin is sized to the list icon dimension and tinted with the status color before it
        // becomes a bitmap.
        pin.setBounds(0,0, (int)ResourceUtils.getDimension(R.dimen.dimen_list_icon_size), (int)ResourceUtils.getDimension(R.dimen.dimen_list_icon_size));
        pin.setTint(cp.getStatus().getColor());
        Marker m = googleMap.addMarker(new MarkerOptions()
                .position(MathUtils.pointToLatLng(cp.getLocation()))
                .icon(BitmapDescriptorFactory.fromBitmap(pin.toBitmap()))
                .anchor(0.5f, 1f)
                .infoWindowAnchor(0.5f, -0.2f));
        // The tag lets getInfoWindow render this point.
        m.setTag(cp);
        m.showInfoWindow();

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MathUtils.pointToLatLng(cp.getLocation()), 18));

        poi_detail_view.setChargingPoint(cp);
        poi_detail_view.show(true);

        // A pending reservation starts the update cycle right away.
        if (cp.getCurrentReservation() != null && cp.getCurrentReservation().isPending()) {
            chargingActivator.updateReservation(cp.getCurrentReservation());
        }
    }

    @Override
    public void showDialog(DialogFragment dialog) {
        doShowDialog(dialog);
    }

    /**
     * Restoring the controls and fetching clusters again is needed because onPOISelected cleared
     * the map.
     */
    @Override
    public void onDetailViewHidden(POIDetailView view) {
        showControls();

        searchInCurrentMapRegion();
    }

    /**
     * Hides the controls and loads the tariff; onTariffLoadFinish fills the panel only if it is
     * still shown.
     */
    @Override
    public void onDetailViewShown(POIDetailView view) {
        hideControls();

        if (view.getChargingPoint() != null) {
            chargingActivator.loadPOITariff(view.getChargingPoint());
        }
    }

    /**
     * Needs both point and tariff and ignores the tap without either. If the session service maps
     * an existing session to this EVSE id, the user picks between viewing it (updateSession) and
     * starting a new one; otherwise it tries to start right away.
     */
    @Override
    public void onSessionButtonClick(final POIDetailView poiDetailView) {

        if (poiDetailView.getChargingPoint() == null || poiDetailView.getTariff() == null) {
            return;
        }

        String session_id = WirelaneSessionService.shared().getMappedSession(poiDetailView.getChargingPoint().getEvseid());
        if (!TextUtils.isEmpty(session_id)) {
            //show info continue
            final String session = session_id;
            doShowDialog(YesNoDialog.newInstance(
                    ResourceUtils.getLocalizedString("charging_start"),
                    ResourceUtils.getLocalizedString("charging_text_active_session"),
                    ResourceUtils.getLocalizedString("charging_text_view"),
                    ResourceUtils.getLocalizedString("charging_text_start_new"),
                    new YesNoDialog.YesNoListener() {
                        @Override
                        public void onYesClicked() {
                            chargingActivator.updateSession(session);
                        }

                        @Override
                        public void onNoClicked() {
                            chargingActivator.tryStartSession(
                                    poiDetailView.getChargingPoint(),
                                    poiDetailView.getTariff()
                            );
                        }
                    }));
        } else {
            chargingActivator.tryStartSession(
                    poiDetailView.getChargingPoint(),
                    poiDetailView.getTariff()
            );
        }
    }

    /**
     * Needs both point and tariff. Non-reservable points get an info dialog. With no reservation
     * or a next action of START, logged-in users confirm the start and others are offered the
     * login screen. A next action of CANCEL cancels without asking, and any other action does
     * nothing.
     */
    @Override
    public void onReservationButtonClick(final POIDetailView poiDetailView) {
        if (poiDetailView.getChargingPoint() == null || poiDetailView.getTariff() == null) {
            return;
        }

        if (!poiDetailView.getChargingPoint().isReservable()) {
            doShowDialog(InfoDialog.newInstance(
                    ResourceUtils.getLocalizedString("reservation_title"),
                    ResourceUtils.getLocalizedString("reservation_not_supported")
            ));
        } else if (poiDetailView.getChargingPoint().getCurrentReservation() == null ||
                poiDetailView.getChargingPoint().getCurrentReservation().nextAction() == WirelanePOIReservation.Action.START) {
            if (WirelaneAccountService.shared().getCurrentAccount().isLoggedIn()) {
                doShowDialog(YesNoDialog.newInstance(ResourceUtils.getLocalizedString("reservation_title"),
                        ResourceUtils.getLocalizedString("reservation_start_message"),
                        new YesNoDialog.YesNoListener() {
                            @Override
                            public void onYesClicked() {
                                chargingActivator.startReservation(
                                        poiDetailView.getChargingPoint(),
                                        poiDetailView.getTariff()
                                );
                            }

                            @Override
                            public void onNoClicked() {
                            }
                        }));
            } else {
                doShowDialog(YesNoDialog.newInstance(ResourceUtils.getLocalizedString("reservation_title"),
                        ResourceUtils.getLocalizedString("reservation_login_message"),
                        ResourceUtils.getLocalizedString("login_login_button"),
                        ResourceUtils.getLocalizedString("common_text_cancel"),
                        new YesNoDialog.YesNoListener() {
                            @Override
                            public void onYesClicked() {
                                startActivity(new Intent(ActivityMap.this, ActivityLogin.class));
                            }

                            @Override
                            public void onNoClicked() {
                            }
                        }));
            }
        } else if (poiDetailView.getChargingPoint().getCurrentReservation() != null && poiDetailView.getChargingPoint().getCurrentReservation().nextAction() == WirelanePOIReservation.Action.CANCEL) {
            chargingActivator.cancelReservation(poiDetailView.getChargingPoint().getCurrentReservation());
        }
    }

    /**
     * Polls the reservation of the point in the open detail panel; onReservationUpdate schedules
     * it and onPause cancels it.
     */
    final Runnable reservationUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (poi_detail_view.isShown() && poi_detail_view.getChargingPoint().getCurrentReservation() != null) {
                chargingActivator.updateReservation(poi_detail_view.getChargingPoint().getCurrentReservation());
            }
        }
    };

    @Override
    public void onSessionStopped(ChargingActivator activator, WirelaneChargingSession session) {

    }

    /**
     * Reactivates the activator, which onPause switched off while the other screen was on top. It
     * then acts only on RESULT_OK: after payment it refreshes the account, after session
     * authorization it opens the returned session, and after a scan it requests the point; the
     * last two also need a non-empty id extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        chargingActivator.setActive(true);

        if (requestCode == REQUEST_CODE_USER_PAYMENT && resultCode == RESULT_OK) {
            executeEMCRequest(WirelaneAccountService.shared(), new AccountRefreshRequest(true));
        } else if (requestCode == REQUEST_CODE_SESSION_AUTHORIZATION && resultCode == RESULT_OK &&
            data != null && !TextUtils.isEmpty(data.getStringExtra(ActivityExtras.EXTRA_SESSION_ID))) {
            chargingActivator.setActive(true);
            chargingActivator.updateSession(data.getStringExtra(ActivityExtras.EXTRA_SESSION_ID));
        } else if (requestCode == REQUEST_CODE_SCAN_EVSEID && resultCode == RESULT_OK
                && data != null && !TextUtils.isEmpty(data.getStringExtra(ActivityExtras.EXTRA_POINT_ID))) {
            executeEMCRequest(WirelanePOIService.shared(), new POIRequest(data.getStringExtra(ActivityExtras.EXTRA_POINT_ID)));
        }
    }

    /**
     * While the search view is in any mode other than HIDDEN, the locate and QR buttons are faded
     * out; they return when it hides.
     */
    @Override
    public void onModeChanged(MapSearchView.Mode mode) {

        switch (mode) {
            case HIDDEN:
                AnimationUtils.blendIn(activity_station_map_localize_button);
                if(WirelaneAccountService.shared().getConfig().qrSearchEnabled()){
                    AnimationUtils.blendIn(toolbar_button_qrcode);
                }
                break;
            default:
                AnimationUtils.blendOut(activity_station_map_localize_button);
                if(WirelaneAccountService.shared().getConfig().qrSearchEnabled()){
                    AnimationUtils.blendOut(toolbar_button_qrcode);
                }
                break;
        }
    }

    /**
     * Closes the search, marks the move as USER so its idle fetches clusters, and animates to the
     * region's bounds with no padding.
     */
    @Override
    public void onRegionSelected(WGS84Region region) {
        mapSearchView.hide(true);
        mapIdleSource = MapIdleSource.USER;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(MathExtensions.regionToLatLng(region), 0));
    }

    /**
     * A camera result checks the permission again on the main thread: if it is denied, a message
     * offers this app's settings page, and if it is granted, the scanner opens. A location result
     * acts only when either location permission is still missing and offers the same settings
     * action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            WirelaneApp.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
                        showMessage(ResourceUtils.getLocalizedString("common_text_camera_permission"), CustomColorSet.cached(ActivityMap.this).getColor("app_highlight"), CustomColorSet.cached(ActivityMap.this).getColor("app_text_colored_button"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null)));
                            }
                        });
                    } else {
                        startActivityForResult(new Intent(ActivityMap.this, ActivityQrScanner.class), REQUEST_CODE_SCAN_EVSEID);
                    }
                }
            });
        } else if (requestCode == PERMISSION_REQUEST_CODE_LOCATION &&
                (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        || !PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
            WirelaneApp.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(ResourceUtils.getLocalizedString("common_text_location_permission"),
                            CustomColorSet.cached(ActivityMap.this).getColor("app_highlight"),
                            CustomColorSet.cached(ActivityMap.this).getColor("app_text_colored_button"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null)));
                                }
                            });
                }
            });
        }
    }

    /**
     * Loads done by the activator reuse the toolbar loader through onRequestBegin and
     * onRequestEnd.
     */
    @Override
    public void onLoadStart(ChargingActivator activator) {
        onRequestBegin();
    }

    @Override
    public void onLoadFinish(ChargingActivator activator) {
        onRequestEnd();
    }

    /**
     * An empty tariff list or a failed tariff load marks the tariff in the detail panel, and a
     * missing RFID card gets its own message; other errors show the common communication error.
     */
    @Override
    public void onLoadError(ChargingActivator activator, WirelaneRequestError exception) {

        switch (ChargingActivator.Error.valueOf(exception)) {
            case TARIFF_LIST_IS_EMPTY:
            case TARIFF_LOAD_ERROR:
                poi_detail_view.setTariffError();
                break;
            case MISSING_RFID_CARD:
                showCommonCommunicationError(ResourceUtils.getLocalizedString("reservation_no_rfid_card_message"), exception);
                break;
            default:
                showCommonCommunicationError(exception);
                break;
        }
    }

    /**
     * Drops the tariff if the panel was hidden in the meantime.
     */
    @Override
    public void onTariffLoadFinish(ChargingActivator activator, WirelaneChargingTariff tariff) {
        if (poi_detail_view.isShown()) {
            poi_detail_view.setTariff(tariff);
        }
    }

    /**
     * Opens the charging screen with the session serialized as JSON into EXTRA_SESSION; a
     * serialization failure is rethrown as a RuntimeException.
     */
    @Override
    public void onSessionStarted(ChargingActivator activator, WirelaneChargingSession session) {

        try {
            startActivity(IntentUtils.serializeJSONExtra(
                    new Intent(this, ActivityCharging.class), ActivityExtras.EXTRA_SESSION, session, MergeClassConverter.SHARED
            ));
        } catch (SerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An updated session opens the same charging screen as a new one.
     */
    @Override
    public void onSessionUpdate(ChargingActivator activator, WirelaneChargingSession session) {
        onSessionStarted(activator, session);
    }

    /**
     * When starting a charge needs an account, offers login (yes) or registration (no).
     */
    @Override
    public void onUserLogin(ChargingActivator activator) {
        doShowDialog(YesNoDialog.newInstance(
                ResourceUtils.getLocalizedString("charging_start"),
                ResourceUtils.getLocalizedString("charging_text_login_message"),
                ResourceUtils.getLocalizedString("login_login_button"),
                ResourceUtils.getLocalizedString("account_text_register_title"),
                new YesNoDialog.YesNoListener() {
                    @Override
                    public void onYesClicked() {
                        startActivity(new Intent(ActivityMap.this, ActivityLogin.class));
                    }

                    @Override
                    public void onNoClicked() {
                        startActivity(new Intent(ActivityMap.this, ActivityRegister.class));
                    }
                }
        ));
    }

    /**
     * Acts only for logged-in users: it reports that no payment method exists and opens the
     * external payment management page in the generic web view activity.
     */
    @Override
    public void onPaymentRegister(ChargingActivator activator) {
        if (!WirelaneAccountService.shared().getCurrentAccount().isLoggedIn()) {
            return;
        }

        //ask to register payment
        showMessage(ResourceUtils.getLocalizedString("account_text_payment_no_payment_method"));
        new EMCWebContentPresenter(this,
                Uri.parse(M2CApiUrlBuilder.getExternalPaymentManagementUrl(ActivityMap.class))
        ).present(ActivityGenericWebView.class);
    }

    /**
     * Opens the session activation web screen for the authorization's first link, passing callback
     * URLs for the session and for cancelling, each mapped to an empty string. Its result returns
     * to onActivityResult as REQUEST_CODE_SESSION_AUTHORIZATION. A null link does nothing.
     */
    @Override
    public void onSessionAuthorize(ChargingActivator activator, WirelaneSessionAuthorization auth) {
        final Uri url = auth.getFirstLink();

        if (url != null) {
            new EMCWebContentPresenter(
                    this, url
            ).present(
                    new Intent(this, ActivitySessionActivate.class)
                            .putExtra(ActivityExtras.EXTRA_WEB_URL, url.toString())
                            .putExtra("com.garnotec.android.sdk.app.EXTRA_CALLBACK_URI_BUNLDE", ObjectConstructor.construct(new Bundle(), new Constructor<Bundle>() {
                                @Override
                                public Bundle construct(Bundle bundle) {
                                    bundle.putString(AppUrlApiBuilder.getAppInternalSessionUrl(ActivityMap.class), "");
                                    bundle.putString(AppUrlApiBuilder.getAppInternalCancelOperationUrl(ActivityMap.class), "");
                                    return bundle;
                                }
                            })), REQUEST_CODE_SESSION_AUTHORIZATION);
        }
    }

    /**
     * Non-account apps go straight to authorization with the tariff's price-authorization URL,
     * while account apps first ask whether to charge directly, log in or register. Without an
     * authorization URL, direct charging does nothing.
     */
    @Override
    public void onDirectCharging(final WirelaneChargingTariff tariff) {
        if (WirelaneApp.isNonAccountApp()) {
            if (tariff.get_price_authorization_url() != null) {
                onSessionAuthorize(chargingActivator, new WirelaneSessionAuthorization(M2CApiUrlBuilder.getExternalSessionsStartUrl(tariff.get_price_authorization_url(), ActivityMap.class)));
            }
        } else {
            doShowDialog(DialogDirectChargingStart.newInstance(new DialogDirectChargingStart.SelectionListener() {
                @Override
                public void onDirectChargingSelected() {
                    if (tariff.get_price_authorization_url() != null) {
                        onSessionAuthorize(chargingActivator, new WirelaneSessionAuthorization(M2CApiUrlBuilder.getExternalSessionsStartUrl(tariff.get_price_authorization_url(), ActivityMap.class)));
                    }
                }

                @Override
                public void onLoginSelected() {
                    startActivity(new Intent(ActivityMap.this, ActivityLogin.class));
                }

                @Override
                public void onRegisterSelected() {
                    startActivity(new Intent(ActivityMap.this, ActivityRegister.class));
                }
            }));
        }
    }

    /**
     * Comfort charging needs an account app, where the user confirms and the activator starts the
     * session; a non-account app only logs a warning.
     */
    @Override
    public void onComfortCharging(final WirelaneChargingPoint point, final WirelaneChargingTariff tariff) {
        if (!WirelaneApp.isNonAccountApp()) {
            doShowDialog(DialogComfortChargingStart.newInstance(point, tariff, new YesNoDialog.YesNoListener() {
                @Override
                public void onYesClicked() {
                    chargingActivator.startSession(point, tariff);
                }

                @Override
                public void onNoClicked() {

                }
            }));
        } else {
            ServiceLog.w("START", "Trying comfort start with non account app");
        }
    }

    /**
     * Hands the tariff's authorization URL to whichever app handles ACTION_VIEW.
     */
    @Override
    public void onExternalCharging(final WirelaneChargingPoint point, final WirelaneChargingTariff tariff) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(tariff.get_price_authorization_url()));
    }

    /**
     * Shows the reservation in the open panel. While the reservation is pending, or its status
     * asks for a pop-up and the next action isn't START, it schedules reservationUpdateRunnable
     * again after 5000, keeping the poll going. Nothing happens once the panel is hidden.
     */
    @Override
    public void onReservationUpdate(WirelanePOIReservation reservation) {
        if (poi_detail_view.isShown()) {
            poi_detail_view.setReservation(reservation);

            if (reservation.isPending() || (reservation.getStatusDescriptor().popUp && reservation.nextAction() != WirelanePOIReservation.Action.START)) {
                EMCApplication.executeOnMainThreadOnce(5000, reservationUpdateRunnable);
            }
        }
    }

    /**
     * Map point that carries its charging point; onMarkerClick reads chargingPoint from markers
     * tagged with one and requests the point by EVSE id.
     */
    public final static class MapPoint extends com.garnotec.android.sdk.math.Point {
        final WirelaneChargingPoint chargingPoint;

        /**
         * Takes its coordinates from the charging point's location.
         */
        MapPoint(WirelaneChargingPoint chargingPoint) {
            super(chargingPoint.getLocation().toPoint());
            this.chargingPoint = chargingPoint;
        }
    }

    /**
     * Returns this activity for callers typed against the EMC activity base.
     */
    @Override
    public EMCApplicationActivity getActivity() {
        return this;
    }
}
