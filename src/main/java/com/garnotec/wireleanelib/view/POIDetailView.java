package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CIRelativeLayout;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;

/**
 * Contains definition and instantiation code of
 *
 * <pre>
 * res/layout/layout_poi_detail.xml
 * </pre>
 *
 * , which is the detail panel of a selected {@link WirelaneChargingPoint}: the point with its
 * operator logo, info rows, its tariff, its reservation, a favorite toggle and the button that
 * starts charging. Tariff and reservation are loaded by the owner and handed in through
 * {@link #setTariff(WirelaneChargingTariff)}, {@link #setTariffError()} and
 * {@link #setReservation(WirelanePOIReservation)}.
 */
public class POIDetailView extends CIRelativeLayout implements ReservationStatusView.Callbacks, View.OnClickListener {

    public interface Callbacks {
        void onDetailViewShown(POIDetailView view);

        void onDetailViewHidden(POIDetailView view);

        void onSessionButtonClick(POIDetailView view);

        void onReservationButtonClick(POIDetailView view);
    }

    public POIDetailView(Context context) {
        super(context);
        doInflate();
    }

    public POIDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate();
    }

    public POIDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInflate();
    }

    // Views
    private View layout_poi_detail_poi_item;
    private CIImageView layout_poi_detail_close_button;
    private CIImageView layout_poi_detail_favorite_button;
    private ViewGroup layout_poi_detail_info_list;
    private View layout_poi_detail_tariff;
    private CIProgressBar layout_poi_detail_tariff_loader;
    private ReservationStatusView layout_poi_detail_reservation;
    private View layout_poi_detail_session_button;

    private Callbacks callbacks;
    private WirelaneChargingPoint point;

    /**
     * Null until the tariff of the current point is loaded; reset with every new point.
     */
    private WirelaneChargingTariff tariff;

    private void doInflate() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_poi_detail, this);

        layout_poi_detail_poi_item = ViewGetter.get(this, R.id.layout_poi_detail_poi_item);
        layout_poi_detail_close_button = (CIImageView) ViewGetter.get(this, R.id.layout_poi_detail_close_button);
        layout_poi_detail_close_button.setOnClickListener(this);
        layout_poi_detail_favorite_button = (CIImageView) ViewGetter.get(this, R.id.layout_poi_detail_favorite_button);
        layout_poi_detail_favorite_button.setOnClickListener(this);
        layout_poi_detail_info_list = (ViewGroup) ViewGetter.get(this, R.id.layout_poi_detail_info_list);
        layout_poi_detail_tariff = ViewGetter.get(this, R.id.layout_poi_detail_tariff);
        layout_poi_detail_tariff_loader = (CIProgressBar) ViewGetter.get(this, R.id.layout_poi_detail_tariff_loader);
        layout_poi_detail_reservation = (ReservationStatusView) ViewGetter.get(this, R.id.layout_poi_detail_reservation);
        layout_poi_detail_reservation.setCallbacks(this);
        layout_poi_detail_session_button = ViewGetter.get(this, R.id.layout_poi_detail_session_button);
        layout_poi_detail_session_button.setOnClickListener(this);

        // Without the reservation feature there is no reserve button at all.
        layout_poi_detail_reservation.setVisibility(WirelaneApp.reservationFeature() ? View.VISIBLE : View.GONE);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Shows the panel and reports it, so the owner can load the tariff of the current point.
     */
    public void show(boolean animated) {
        if (animated) {
            AnimationUtils.blendIn(this);
        } else {
            setAlpha(1.0f);
            setVisibility(View.VISIBLE);
        }

        if (callbacks != null) {
            callbacks.onDetailViewShown(this);
        }
    }

    /**
     * Hides the panel and reports it. The point stays set. When animated, isShown stays true until
     * the fade has finished.
     */
    public void hide(boolean animated) {
        if (animated) {
            AnimationUtils.blendOut(this, View.GONE);
        } else {
            setVisibility(View.GONE);
        }

        if (callbacks != null) {
            callbacks.onDetailViewHidden(this);
        }
    }

    /**
     * Binds the point and shows the tariff loader until setTariff or setTariffError is called.
     */
    public void setChargingPoint(WirelaneChargingPoint point) {
        this.point = point;
        this.tariff = null;

        // The list row also loads the operator logo when the point has none yet.
        ListItemPoi.attachTo(layout_poi_detail_poi_item, point, false);

        layout_poi_detail_info_list.removeAllViews();
        for (String plug_type : point.getPlug_types()) {
            ListItemInfo plugInfo = new ListItemInfo(getContext(), null, new InfoEntry("", point.findPlugTitle(plug_type)));
            plugInfo.icon.setImageDrawable(point.findPlugTypeIcon(plug_type));
            layout_poi_detail_info_list.addView(plugInfo.getView());
        }
        addInfo(new InfoEntry("power", point.getFormattedPower()));
        if (!TextUtils.isEmpty(point.getCharging_type())) {
            addInfo(new InfoEntry("charging_type", point.getCharging_type()));
        }
        if (!TextUtils.isEmpty(point.getOpening_hours())) {
            addInfo(new InfoEntry("opening_hours", point.getOpening_hours()));
        }

        updateFavoriteButton();

        layout_poi_detail_tariff.setVisibility(View.INVISIBLE);
        layout_poi_detail_tariff_loader.setVisibility(View.VISIBLE);

        // The current reservation is always null while the reservation feature is off.
        if (point.getCurrentReservation() != null) {
            layout_poi_detail_reservation.updateReservationStatus(point.getCurrentReservation());
        } else {
            layout_poi_detail_reservation.collapse(false);
        }
    }

    public WirelaneChargingPoint getChargingPoint() {
        return point;
    }

    public void setTariff(WirelaneChargingTariff tariff) {
        this.tariff = tariff;

        TariffInfoView.attachToView(layout_poi_detail_tariff, tariff, null);
        layout_poi_detail_tariff.setVisibility(View.VISIBLE);
        layout_poi_detail_tariff_loader.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the error text in place of the tariff. Without a tariff neither charging nor
     * reservation can start.
     */
    public void setTariffError() {
        this.tariff = null;

        TariffInfoView.attachToView(layout_poi_detail_tariff, ResourceUtils.getLocalizedString("charging_text_tariff_error"));
        layout_poi_detail_tariff.setVisibility(View.VISIBLE);
        layout_poi_detail_tariff_loader.setVisibility(View.INVISIBLE);
    }

    public WirelaneChargingTariff getTariff() {
        return tariff;
    }

    /**
     * Stores the reservation on the current point, where the owner looks it up again, and shows its
     * status. Null collapses the status strip.
     */
    public void setReservation(WirelanePOIReservation reservation) {
        point.setCurrentReservation(reservation);

        if (reservation != null) {
            layout_poi_detail_reservation.updateReservationStatus(reservation);
        } else {
            layout_poi_detail_reservation.collapse(true);
        }
    }

    private void addInfo(InfoEntry info) {
        layout_poi_detail_info_list.addView(new ListItemInfo(getContext(), null, info).getView());
    }

    private void updateFavoriteButton() {
        layout_poi_detail_favorite_button.setCiGlyphTint(WirelanePOIService.shared().isFavorite(point.getEvseid()) ? "app_orange" : "app_grey");
    }

    @Override
    public void onClick(View v) {
        if (v == layout_poi_detail_close_button) {
            hide(true);
        } else if (v == layout_poi_detail_favorite_button) {
            WirelanePOIService.shared().toggleFavorite(point.getEvseid());
            updateFavoriteButton();
        } else if (v == layout_poi_detail_session_button && callbacks != null) {
            callbacks.onSessionButtonClick(this);
        }
    }

    @Override
    public void onReservationButtonClick() {
        if (callbacks != null) {
            callbacks.onReservationButtonClick(this);
        }
    }

}
