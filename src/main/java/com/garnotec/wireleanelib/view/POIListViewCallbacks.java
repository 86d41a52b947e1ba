/*
 * Receives the charging point the user taps and the dialogs the list asks to show.
 */
package com.garnotec.wireleanelib.view;

import androidx.fragment.app.DialogFragment;

import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

public interface POIListViewCallbacks {
    void onPOISelected(WirelaneChargingPoint chargingPoint);
    void showDialog(final DialogFragment dialog);
}
