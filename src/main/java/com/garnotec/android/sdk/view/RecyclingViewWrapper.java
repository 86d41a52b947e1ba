package com.garnotec.android.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garnotec.android.sdk.R;

/**
 * RecyclingViewWrapper allows you to cache a wrapper object to a view which
 * expands upon the standard View holder pattern. The wrapper is stored in the
 * view's tag; a wrapper previously attached to the same view is recycled when
 * a new one takes its place.
 */
public abstract class RecyclingViewWrapper {

    protected final Context context;

    public final View view;

    /**
     * getMainLayoutId and initMemberViews run inside this constructor, before subclass field
     * initializers, so they must not rely on subclass fields.
     */
    protected RecyclingViewWrapper(final Context context, final View initialView) {
        this.context = context;

        if (initialView == null) {
            // Inflated without a parent, so layout params from the root element of the layout are
            // not applied.
            view = LayoutInflater.from(context).inflate(getMainLayoutId(), null, false);
        } else {
            view = initialView;
        }

        final Object currentWrapper = view.getTag(R.id.recycler_wrapper);

        // The previous owner of this view is recycled before the tag is replaced, so each view has
        // one active wrapper.
        if (currentWrapper instanceof RecyclingViewWrapper) {
            ((RecyclingViewWrapper) currentWrapper).recycle();
        }

        view.setTag(R.id.recycler_wrapper, this);

        initMemberViews();
    }

    /**
     * Caches the views by binding to the view into the View tag map.
     */
    @SuppressWarnings("unchecked")
    protected final <T extends View> T findOrBindView(final int viewId) {
        // Found views are cached in the root view's tags under their own id. A lookup that finds
        // nothing is not cached and is retried on each call.
        T result = (T) view.getTag(viewId);

        if (result == null) {
            result = (T) view.findViewById(viewId);

            if (result != null) {
                view.setTag(viewId, result);
            }
        }

        return result;
    }

    protected abstract int getMainLayoutId();

    protected abstract void initMemberViews();

    protected void recycle() {
    }

    public final Context getContext() {
        return context;
    }

    public final View getView() {
        return view;
    }

    /**
     * Returns null when the view carries no wrapper.
     */
    public static RecyclingViewWrapper getActiveWrapperFromView(final View view) {
        final Object currentWrapper = view.getTag(R.id.recycler_wrapper);

        if (currentWrapper instanceof RecyclingViewWrapper) {
            return (RecyclingViewWrapper) currentWrapper;
        }

        return null;
    }
}
