/*
 * Renders a map cluster as a pin: the feature count as text, plus a roaming badge when the
 * cluster's cpos list classifies as ROAMING or MIXED. The pin colour is looked up by the cluster's
 * status in the status map of the account configuration. It uses the same pin layout as the
 * single-point pin. pinIcon is public and is bound here but not set.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.data.geojson.GeoJSONFeature;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.android.sdk.widget.MapCluster;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.poi.CpoListRoamingClassification;
import com.garnotec.wireleanelib.data.poi.POIStatus;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

/**
 * Map item showing a cluster of features as a pin
 */
public final class MapItemClusterPin extends RecyclingViewWrapper {
    private CIImageView pinView;
    public CIImageView pinIcon;
    private CITextView countView;
    private CIImageView clusterBadge;

    /**
     * Constructor takes a {@link MapCluster} of {@link GeoJSONFeature}s
     *
     * @param cluster the {@link MapCluster} represented by this map item
     */
    public MapItemClusterPin(MapCluster<GeoJSONFeature> cluster, Context context, View view) {
        super(context, view);
        this.countView.setText(Integer.toString(cluster.getCount()));
        // With no external resolver the classification stays UNDEFINED and the badge is hidden; a
        // null result from classifyCpoList would make the switch throw.
        CpoListRoamingClassification classification = CpoListRoamingClassification.UNDEFINED;
        if (WirelaneChargingPoint.getExternalRoamingResolver() != null) {
            classification = WirelaneChargingPoint.getExternalRoamingResolver().classifyCpoList(cluster.cpos);
        }
        switch (classification) {
            // Unlike MapItemCluster, the pin shows the same roaming-tinted badge for both ROAMING
            // and MIXED and leaves the pin colour to the status lookup.
            case ROAMING:
            case MIXED:
                clusterBadge.setCiGlyphTint("app_cluster_color_roaming");
                clusterBadge.setVisibility(View.VISIBLE);
                break;
            default:
                clusterBadge.setVisibility(View.GONE);
                break;
        }
        // Needs WirelaneAccountService.shared() to hold a config with a status map. When find
        // returns null, the pin falls back to the generic cluster colour.
        final POIStatus poi_status = WirelaneAccountService.shared().getConfig().getStatus_map().find(cluster.status);
        if (poi_status != null) {
            pinView.setColorFilter(poi_status.getColor());
        } else {
            pinView.setColorFilter(CustomColorSet.cached(context).getColor("app_cluster_color"));
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_map_pin;
    }

    @Override
    protected void initMemberViews() {
        this.pinView = findOrBindView(R.id.item_map_pin_image);
        this.pinIcon = findOrBindView(R.id.item_map_pin_icon);
        this.countView = findOrBindView(R.id.item_map_pin_text);
        this.clusterBadge = findOrBindView(R.id.item_map_pin_roaming);
    }
}
