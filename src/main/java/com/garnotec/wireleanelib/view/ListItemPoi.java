/*
 * Binds a charging point to a list row: status colour, upper-cased EVSE id, two address lines,
 * roaming marker and formatted distance, with an optional fade-in. The logo comes from the point's
 * cached bitmap or is fetched asynchronously through the shared WirelanePOIService, with this item
 * registered as receiver under its random uuid. The main-thread handlers store the result or a
 * default glyph on the point, so later bindings can skip the request. Recycling cancels pending
 * requests and detaches the receiver.
 */
package com.garnotec.wireleanelib.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.garnotec.android.sdk.app.EMCReceiver;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.poi.LogoRequest;
import com.garnotec.wireleanelib.app.poi.LogoResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

import java.io.IOException;
import java.util.UUID;

public class ListItemPoi extends RecyclingViewWrapper implements EMCReceiver {

    /**
     * Assigned in the constructor before fetchLogo runs, because the logo request reads its EMP
     * and both result handlers write the logo back to it.
     */
    private WirelaneChargingPoint point;

    // The random UUID of this list item, used to perform request / response handling
    private final String uuid = UUID.randomUUID().toString();

    private View statusView;
    private CIProgressBar loader;
    private CIImageView logo;
    private CITextView evseid;
    private CITextView addressLine1;
    private CITextView addressLine2;
    private CITextView distance;
    private CIImageView item_list_poi_roaming;

    public ListItemPoi(Context context, View view, WirelaneChargingPoint point, boolean slide) {
        super(context, view);

        statusView.setBackground(new ColorDrawable(point.getStatus().getColor()));
        loader.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);

        evseid.setText(point.getEvseid().toUpperCase());
        addressLine1.setText(point.getLocation().getAddress().getFirstLineFormatted());
        addressLine2.setText(point.getLocation().getAddress().getSecondLineFormatted());
        item_list_poi_roaming.setVisibility(point.isRoaming() ? View.VISIBLE : View.GONE);
        item_list_poi_roaming.setCiGlyphTint("app_cluster_color_roaming");

        // Without a distance the text is set to empty, so a recycled row does not keep the
        // previous point's value.
        if(point.getDistance() != null)
            distance.setText(formatDistance(point.getDistance()));
        else
            distance.setText("");

        this.point = point;

        // Fades in from alpha 0 to 1 over 500 ms. On cancel, alpha is forced to 1 so the row is
        // not left half transparent. The listener is also removed from the view's animator, so
        // later animations on this view do not run it.
        if(slide) {
            this.view.setAlpha(0);
            this.view.animate().alpha(1).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    ListItemPoi.this.view.setAlpha(1);
                    ListItemPoi.this.view.animate().setListener(null);
                }
            }).start();
        }

        // This local shadows the logo field, so the view is reached through this.logo in this
        // block.
        Bitmap logo = point.getLogo();
        if(logo != null) {
            loader.setVisibility(View.INVISIBLE);
            this.logo.setVisibility(View.VISIBLE);
            this.logo.setImageTintList(null);
            this.logo.setImageDrawable(new BitmapDrawable(getContext().getResources(), logo));
        } else {
            // Clears any drawable from the previous binding while the loader is shown until a
            // handler sets the logo.
            this.logo.setImageDrawable(null);
            loader.setVisibility(View.VISIBLE);
            fetchLogo();
        }
    }

    /**
     * Attaches this receiver before sending the request, so the service can route the result to it
     * by uuid. Before layout the view width is 0, so the list icon dimension is used instead. The
     * request is square, width by width.
     */
    private void fetchLogo() {
        WirelanePOIService.shared().attachReceiver(this);
        int logoWidth = this.logo.getWidth();
        if(logoWidth <= 0) {
            logoWidth = (int)ResourceUtils.getDimension(R.dimen.dimen_list_icon_size);
        }
        WirelanePOIService.shared().executeRequestAsync(new LogoRequest(logoWidth, logoWidth, point.getEmp()), uuid());
    }

    /**
     * Cancelling and detaching by uuid keeps a late logo result from writing into this view after
     * it has been reused for another point.
     */
    @Override
    protected void recycle() {
        super.recycle();
        WirelanePOIService.shared().cancelAllRequests(uuid());
        WirelanePOIService.shared().detachReceiver(uuid());
    }

    /**
     * Values of 1000 and above are shown in kilometres with two decimals: 1234.5 gives "1.23 km",
     * with the locale's decimal separator. Smaller values are rounded to whole meters, so 999.6
     * gives "1000 m", because the branch is chosen before rounding.
     */
    private String formatDistance(double meters) {
        if(meters >= 1000) {
            // Kilometers case
            return String.format(ResourceUtils.getCurrentLocale(), "%.2f km", meters / 1000.0d);
        } else {
            // Meters case
            return String.format(ResourceUtils.getCurrentLocale(), "%.0f m", (double) Math.round(meters));
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_poi;
    }

    public CITextView getEvseidLabel() {
        return evseid;
    }

    public CITextView getDistanceLabel() {
        return distance;
    }

    public WirelaneChargingPoint getPoint() {
        return point;
    }

    @Override
    protected void initMemberViews() {
        statusView = findOrBindView(R.id.item_list_poi_status);
        loader = (CIProgressBar)findOrBindView(R.id.item_list_poi_loader);
        logo = (CIImageView)findOrBindView(R.id.item_list_poi_logo);
        evseid = (CITextView)findOrBindView(R.id.item_list_poi_evseid);
        addressLine1 = (CITextView)findOrBindView(R.id.item_list_poi_address_line1);
        addressLine2 = (CITextView)findOrBindView(R.id.item_list_poi_address_line2);
        item_list_poi_roaming = (CIImageView)findOrBindView(R.id.item_list_poi_roaming);
        distance = (CITextView)findOrBindView(R.id.item_list_poi_distance);
    }

    public static ListItemPoi attachTo(View view, WirelaneChargingPoint point, boolean slide) {
        return new ListItemPoi(view.getContext(), view, point, slide);
    }

    /**
     * Only a LogoRequest paired with a LogoResponse is handled. The bitmap is stored on the point
     * even when null, so a later binding with a null logo fetches again. A null bitmap shows the
     * default glyph tinted dark grey; a real bitmap clears the tint.
     */
    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
        if(request instanceof LogoRequest && response instanceof LogoResponse) {

            loader.setVisibility(View.INVISIBLE);
            logo.setVisibility(View.VISIBLE);

            // Store the logo
            point.setLogo(((LogoResponse)response).bitmap);

            if(((LogoResponse)response).bitmap != null) {
                logo.setImageTintList(null);
                logo.setImageDrawable(new BitmapDrawable(getContext().getResources(), ((LogoResponse)response).bitmap));
            } else {
                logo.setImageTintList(ColorStateList.valueOf(CustomColorSet.cached(context).getColor("app_dark_grey")));
                logo.setImageDrawable(CustomGlyphSet.cached(context).getGlyphDrawable("default_logo"));
            }

        }
    }

    /**
     * On failure the point gets a default glyph bitmap sized to the logo view, so later bindings
     * show it from the point without a request. The current row shows the glyph drawable tinted
     * dark grey.
     */
    @Override
    public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception) {

        if(request instanceof LogoRequest) {

            point.setLogo(CustomGlyphSet.cached(context).getGlyphBitmap("default_logo", logo.getWidth(), logo.getHeight()));
            loader.setVisibility(View.INVISIBLE);
            logo.setVisibility(View.VISIBLE);
            logo.setImageTintList(ColorStateList.valueOf(CustomColorSet.cached(context).getColor("app_dark_grey")));
            logo.setImageDrawable(CustomGlyphSet.cached(context).getGlyphDrawable("default_logo"));

        }
    }

    /**
     * Both executor-thread hooks do nothing and return null; all handling happens in the
     * main-thread methods.
     */
    @Override
    public EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest request, IOException exception)
            throws IOException {
        return null;
    }

    @Override
    public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request, EMCServiceResponse response)
            throws IOException {
        return null;
    }

    /**
     * Random per instance, so each row has its own key for routing results, cancelling and
     * detaching in the service.
     */
    @Override
    public String uuid() {
        return uuid;
    }

}
