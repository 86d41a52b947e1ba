/*
 * Binds one charging point reservation to a list row, showing the title of its status descriptor
 * and the charging point id. Both texts are written anew each time the item is constructed.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;

/**
 * Reservation list item
 */
public class ListItemReservation extends RecyclingViewWrapper {

    private CITextView reservationStatus;
    private CITextView pointId;

    public ListItemReservation(Context ctx, View view, WirelanePOIReservation reservation) {
        super(ctx, view);

        // getStatusDescriptor() must not return null here, or reading title throws.
        reservationStatus.setText(reservation.getStatusDescriptor().title);
        pointId.setText(reservation.getCharging_point_id());
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_reservation;
    }

    @Override
    protected void initMemberViews() {
        reservationStatus = findOrBindView(R.id.item_list_reservaion_status);
        pointId = findOrBindView(R.id.item_list_reservaion_point);
    }
}
