package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;

import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

/**
 * Map item showing a single charging point as a pin
 */
public final class MapItemPin extends RecyclingViewWrapper {
    /**
     * This shares the item_map_pin layout with MapItemClusterPin but binds only the image and
     * icon.
     */
    private CIImageView pinView;
    public CIImageView pinIcon;

    /**
     * Constructor takes a {@link WirelaneChargingPoint}
     *
     * @param point the {@link WirelaneChargingPoint} represented by this map item
     */
    public MapItemPin(WirelaneChargingPoint point, Context context, View view) {
        super(context, view);
        // SRC_IN replaces the pin's colours with the status colour and keeps its alpha, so only
        // the pin shape is painted. getStatus() must be non-null.
        pinView.setColorFilter(point.getStatus().getColor(), PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_map_pin;
    }

    @Override
    protected void initMemberViews() {
        this.pinView = findOrBindView(R.id.item_map_pin_image);
        this.pinIcon = findOrBindView(R.id.item_map_pin_icon);
    }
}
