/*
 * Binds one charging session to a list row and, while the session is active, pulses the status
 * strip by fading it out and back in without end. The two runnables pass control to each other as
 * end actions, and the shared animateStatus flag is the only brake: clearing it lets the current
 * fade finish but starts no next one. The attach listener clears the flag on detach and restarts
 * the loop on reattach, and recycle clears it, removes the listener and shows the strip fully
 * again.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;

import java.text.SimpleDateFormat;

/**
 * List item for charging sessions
 */
public class ListItemSession extends RecyclingViewWrapper {
    private static final long STATUS_ANIMATION_DURATION = 500;

    ImageView logo;
    CITextView point_id;
    CITextView session_id;
    CITextView address;
    View status;
    CITextView date;
    CITextView duration;
    CITextView price;
    CITextView kwh;

    /**
     * Read by both runnables; setting it false stops the loop after the fade that is in progress.
     */
    boolean animateStatus = false;
    /**
     * Cached from the session so the attach listener can tell whether to restart the pulse.
     */
    private final boolean active;

    private final Runnable blendIn = new Runnable() {
        @Override
        public void run() {
            if (animateStatus) {
                AnimationUtils.blendIn(status, 1.0f, STATUS_ANIMATION_DURATION, blendOut);
            }
        }
    };

    private final Runnable blendOut = new Runnable() {
        @Override
        public void run() {
            if (animateStatus) {
                AnimationUtils.blendOut(status, View.INVISIBLE, STATUS_ANIMATION_DURATION, blendIn);
            }
        }
    };

    /**
     * Detaching the row, as when its screen closes, ends the pulse loop; attaching it again
     * starts the loop again for an active session.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // The guard prevents a second loop when the constructor already started one before the
            // row was first attached.
            if (active && !animateStatus) {
                animateStatus = true;
                blendOut.run();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            animateStatus = false;
        }
    };

    public ListItemSession(Context ctx, View view, WirelaneChargingSession session, boolean extended_version) {
        super(ctx, view);
        active = session.isActive();
        // recycle removes this listener again, so a reused view does not keep a listener tied to
        // an earlier item.
        status.addOnAttachStateChangeListener(attachListener);

        if (session.getLogo() != null) {
            // Clearing the tint lets the session bitmap show its own colours; the fallback glyph
            // is tinted dark grey instead.
            logo.setImageTintList(null);
            logo.setImageDrawable(new BitmapDrawable(ctx.getResources(), session.getLogo()));
        } else {
            logo.setImageTintList(ColorStateList.valueOf(CustomColorSet.cached(ctx).getColor("app_dark_grey")));
            logo.setImageDrawable(CustomGlyphSet.cached(ctx).getGlyphDrawable("default_logo"));
        }

        point_id.setText(session.getEvseid());
        session_id.setText(session.getFormattedSessionId());
        address.setText(session.getAddress().getFirstLineFormatted().toUpperCase() + " " + session.getAddress().getSecondLineFormatted());

        status.setBackgroundColor(session.getStatusColor());
        if (session.isActive()) {
            animateStatus = true;
            // Starts with a fade-out, then blendIn brings the strip back to alpha 1.0, so one full
            // cycle takes 500 + 500 = 1000 ms while animateStatus holds.
            AnimationUtils.blendOut(status, View.INVISIBLE, STATUS_ANIMATION_DURATION, blendIn);
        }

        final SimpleDateFormat date_format = new SimpleDateFormat("dd.MM.yyyy", ResourceUtils.getCurrentLocale());
        // The pattern is day, month and four-digit year in the current locale; a missing creation
        // date shows as a dash.
        final String formatted_date = session.getCreation_date() != null ? date_format.format(session.getCreation_date()) : "-";

        date.setText(formatted_date);
        // The parts are joined as given, so hours "1" and minutes "05" read "1:05"; any padding
        // comes from the getters.
        duration.setText(session.getFormattedDurationHours() + ":" + session.getFormattedDurationMinutes());
        price.setText(session.getFormattedPrice());
        kwh.setText(session.getFormattedKwh());
    }

    @Override
    protected void recycle() {
        super.recycle();
        animateStatus = false;
        status.removeOnAttachStateChangeListener(attachListener);
        // Undoes what a cut-off fade may have left, an alpha below 1 or INVISIBLE, so the next
        // session's strip starts fully shown.
        status.setAlpha(1.0f);
        status.setVisibility(View.VISIBLE);
    }

    public View getStatusView() {
        return status;
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_session;
    }

    @Override
    protected void initMemberViews() {
        logo = findOrBindView(R.id.item_list_session_logo);
        point_id = findOrBindView(R.id.item_list_session_point_id);
        session_id = findOrBindView(R.id.item_list_session_id);
        address = findOrBindView(R.id.item_list_session_address);
        status = findOrBindView(R.id.item_list_session_status);
        date = findOrBindView(R.id.item_list_session_date);
        duration = findOrBindView(R.id.item_list_session_duration);
        price = findOrBindView(R.id.item_list_session_price);
        kwh = findOrBindView(R.id.item_list_session_kwh);
    }
}
