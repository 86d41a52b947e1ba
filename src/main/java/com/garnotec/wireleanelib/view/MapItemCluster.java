/*
 * Renders a map cluster marker: the number of features as text, plus a colour scheme chosen by how
 * the cluster's cpos list classifies for roaming. Without an external roaming resolver the
 * classification stays UNDEFINED, which takes the default branch.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.data.geojson.GeoJSONFeature;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIRelativeLayout;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.android.sdk.widget.MapCluster;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.poi.CpoListRoamingClassification;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

/**
 * Map item showing a cluster of features
 */
public final class MapItemCluster extends RecyclingViewWrapper {
    private CITextView countView;
    private CIRelativeLayout background;
    private CIImageView item_map_roaming;

    /**
     * Constructor takes a {@link MapCluster} of {@link GeoJSONFeature}s
     *
     * @param cluster the {@link MapCluster} represented by this map item
     */
    public MapItemCluster(MapCluster<GeoJSONFeature> cluster, Context context, View view) {
        super(context, view);
        this.countView.setText(Integer.toString(cluster.getCount()));

        // This is the default when no resolver is registered. The resolver's classifyCpoList
        // result must not be null, since switching on a null enum throws NullPointerException.
        CpoListRoamingClassification classification = CpoListRoamingClassification.UNDEFINED;
        if (WirelaneChargingPoint.getExternalRoamingResolver() != null) {
            classification = WirelaneChargingPoint.getExternalRoamingResolver().classifyCpoList(cluster.cpos);
        }
        switch (classification) {
            // All roaming: the whole bubble takes the roaming colour, so the separate badge would
            // add nothing and is hidden.
            case ROAMING:
                background.setCiBackgroundTint("app_cluster_color_roaming");
                item_map_roaming.setVisibility(View.GONE);
                break;
            // Mixed: the bubble keeps the normal colour and gets a roaming-tinted badge.
            case MIXED:
                background.setCiBackgroundTint("app_cluster_color");
                item_map_roaming.setVisibility(View.VISIBLE);
                item_map_roaming.setCiGlyphTint("app_cluster_color_roaming");
                break;
            // UNDEFINED and any other classification fall back to the plain cluster look with no
            // badge.
            default:
                background.setCiBackgroundTint("app_cluster_color");
                item_map_roaming.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_map_cluster;
    }

    @Override
    protected void initMemberViews() {
        this.countView = findOrBindView(R.id.item_map_cluster_text);
        this.background = findOrBindView(R.id.item_map_cluster_background);
        this.item_map_roaming = findOrBindView(R.id.item_map_roaming);
    }
}
