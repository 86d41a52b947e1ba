/*
 * Shows the app logo either as a raster drawable or as the "app_logo" glyph, depending on the
 * use_raster_logo boolean resource, and keeps it that way when later glyph and tint calls arrive.
 * While proxy mode is off, the overrides force the logo glyph and drop tints when the raster logo
 * is in use. After enableProxyMode, every such call passes straight to the base view.
 */
package com.garnotec.wireleanelib.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.wireleanelib.R;

public final class AppLogoView extends CIImageView {

    /**
     * False by default, so a new view keeps enforcing the logo until enableProxyMode is called.
     */
    private boolean proxyMode = false;

    public AppLogoView(Context context) {
        super(context);
        setUp();
    }

    public AppLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public AppLogoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    private void setUp() {
        if (ResourceUtils.getBoolean(R.bool.use_raster_logo)) {
            setImageDrawable(ResourceUtils.getDrawable(R.drawable.app_raster_logo));
        } else {
            super.setCiGlyph("app_logo");
        }

    }

    @Override
    public void setCiGlyph(String font) {
        if (!proxyMode) {
            // Any requested glyph name is replaced with the logo glyph, so neither layout
            // attributes nor code can swap the logo out.
            super.setCiGlyph("app_logo");
        } else {
            super.setCiGlyph(font);
        }
    }

    @Override
    public void setCiGlyphTint(String colorName) {
        if (!proxyMode) {
            // Tinting is skipped when the raster drawable is shown, so only the glyph form of the
            // logo ever takes a tint.
            if (!ResourceUtils.getBoolean(R.bool.use_raster_logo)) {
                super.setCiGlyphTint(colorName);
            }
        } else {
            super.setCiGlyphTint(colorName);
        }
    }

    @Override
    public void setGlyphTint(int color) {
        if (!proxyMode) {
            if (!ResourceUtils.getBoolean(R.bool.use_raster_logo)) {
                super.setGlyphTint(color);
            }
        } else {
            super.setGlyphTint(color);
        }
    }

    public void enableProxyMode() {
        proxyMode = true;
    }

    public void disableProxyMode() {
        proxyMode = false;
    }

}
