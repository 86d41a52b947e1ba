/*
 * Binds one tenant to a list row, showing its short and long name. It shows either its logo or,
 * when no logo drawable is given, a loading indicator in the logo's place.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.account.Tenant;

/**
 * Tenant list item
 */
public class ListItemTenant extends RecyclingViewWrapper {
    /**
     * The tenant this row was last built with.
     */
    private Tenant tenant;

    private CIProgressBar loader;
    private CIImageView logo;
    private CITextView name;
    private CITextView long_name;

    public ListItemTenant(Context context, View view, Tenant tenant, Drawable logo) {
        super(context, view);

        // INVISIBLE rather than GONE keeps both the logo and the loader in the layout, so the row
        // keeps its shape whichever of the two is shown.
        if (logo == null) {
            this.loader.setVisibility(View.VISIBLE);
            this.logo.setVisibility(View.INVISIBLE);
        } else {
            this.loader.setVisibility(View.INVISIBLE);
            this.logo.setVisibility(View.VISIBLE);
            this.logo.setImageDrawable(logo);
        }

        this.name.setText(tenant.getName());
        this.long_name.setText(tenant.getLongName());
        getView().getTag(R.id.tenant_item_uuid);
        this.tenant = tenant;
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_tenant;
    }

    @Override
    protected void initMemberViews() {
        loader = findOrBindView(R.id.item_list_tenant_loader);
        logo = findOrBindView(R.id.item_list_tenant_logo);
        name = findOrBindView(R.id.item_list_tenant_name);
        long_name = findOrBindView(R.id.item_list_tenant_name_long);
    }
}
