/*
 * Shows the tenants from the shared account config as a list and returns the one the user taps.
 * The list adapter also receives logo responses from the POI service. onResume registers it under
 * its uuid and requests one logo per tenant, and onPause unregisters it. Each logo that arrives,
 * or the default glyph when a request fails, is stored by tenant index and the list is redrawn. A
 * tap puts the tenant at that position, serialized as JSON, into the result intent and finishes
 * the activity.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garnotec.android.sdk.app.EMCReceiver;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.poi.LogoRequest;
import com.garnotec.wireleanelib.app.poi.LogoResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.account.Tenant;
import com.garnotec.wireleanelib.view.ListItemTenant;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class ActivityTenantSelect extends WirelaneApplicationActivity {

    /**
     * Result extra key. The tenant is written with IntentUtils.serializeJSONExtra using
     * MergeClassConverter.SHARED, so a reader must use the same key and a matching converter.
     */
    public static final String EXTRA_SELECTED_TENANT = "ActivityTenantSelect.EXTRA_SELECTED_TENANT";

    /**
     * The three annotated views are used right after super.onCreate, so they must be bound by the
     * time the base class's onCreate returns.
     */
    @AutoView(resourceIdName = "activity_tenant_select_list")
    ListView activity_tenant_select_list;

    @AutoView(resourceIdName = "activity_tenant_select_wirelane_powered")
    View activity_tenant_select_wirelane_powered;

    @AutoView(resourceIdName = "activity_tenant_select_back")
    View activity_tenant_select_back;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_tenant_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bool resource is unboxed with booleanValue(), so it must resolve to a non-null
        // value.
        activity_tenant_select_wirelane_powered.setVisibility(ResourceUtils.getBoolean(R.bool.wirelane_powered_app).booleanValue() ? View.VISIBLE : View.GONE);
        // The adapter is also the EMCReceiver that onResume and onPause cast it to, so it has to
        // stay a TenantAdapter.
        activity_tenant_select_list.setAdapter(new TenantAdapter(this));
        activity_tenant_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the tenants array read fresh from the config, the same array
                // the adapter reads. When serialization succeeds, the second setResult replaces
                // this one.
                setResult(RESULT_OK);
                try {
                    setResult(RESULT_OK, IntentUtils.serializeJSONExtra(new Intent(), EXTRA_SELECTED_TENANT, WirelaneAccountService.shared().getConfig().getTenants()[i], MergeClassConverter.SHARED));
                } catch (SerializationException e) {
                    // A serialization failure is rethrown unchecked, so finish() is not reached.
                    throw new RuntimeException(e);
                }
                finish();
            }
        });
        activity_tenant_select_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is attached on each resume and detached in onPause. Logos are therefore
        // requested again every time the screen comes back.
        WirelanePOIService.shared().attachReceiver((EMCReceiver) activity_tenant_select_list.getAdapter());
        // The logo dimension is cast to int and used for both the width and the height of each
        // request.
        final int itemSize = (int) ResourceUtils.getDimension(R.dimen.dimen_list_item_provider_logo);
        for (final Tenant tenant : WirelaneAccountService.shared().getConfig().getTenants()) {
            // One async LogoRequest is sent per tenant, keyed by the tenant key and addressed to
            // the adapter's uuid. Results come back through the handle* callbacks.
            WirelanePOIService.shared().executeRequestAsync(new LogoRequest(itemSize, itemSize, tenant.getKey()), ((EMCReceiver) activity_tenant_select_list.getAdapter()).uuid());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching by the same uuid stops logo callbacks while the activity is paused.
        WirelanePOIService.shared().detachReceiver(((EMCReceiver) activity_tenant_select_list.getAdapter()).uuid());
    }

    /**
     * Reads the tenants from the shared config on every call instead of keeping a copy. The logos
     * array is parallel to that tenants array by index.
     */
    private static final class TenantAdapter extends BaseAdapter implements EMCReceiver {

        private final ActivityTenantSelect activity;
        /**
         * Sized from the tenant count at construction. An entry stays null until its logo or the
         * fallback glyph arrives, and null is passed to ListItemTenant.
         */
        private final Drawable[] logos;
        /**
         * A random id, fixed for the adapter's lifetime, that the POI service uses to route
         * responses back here.
         */
        private final String uuid;

        TenantAdapter(ActivityTenantSelect activity) {
            this.activity = activity;
            uuid = UUID.randomUUID().toString();
            logos = new Drawable[WirelaneAccountService.shared().getConfig().getTenants().length];
            // Every entry starts as null, which means no logo yet.
            Arrays.fill(logos, null);
        }

        @Override
        public int getCount() {
            return WirelaneAccountService.shared().getConfig().getTenants().length;
        }

        @Override
        public Object getItem(int i) {
            return WirelaneAccountService.shared().getConfig().getTenants()[i];
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The recycled view is handed to ListItemTenant, which builds the row from the tenant
            // at i and the current logo, possibly null.
            return new ListItemTenant(activity, view, WirelaneAccountService.shared().getConfig().getTenants()[i], logos[i]).getView();
        }

        @Override
        public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest requestArgument, EMCServiceResponse responseArgument) throws IOException {
            // Does no extra work on the executor thread. Results are handled in the main-thread
            // callback below.
            return null;
        }

        @Override
        public void handleFinishedRequestOnMainThread(EMCServiceRequest requestArgument, EMCServiceResponse responseArgument) {
            // Only logo requests are handled. The response is assumed to be a LogoResponse, and
            // its bitmap is wrapped with the activity's resources. The request's emp value is
            // matched against the tenant keys.
            if (requestArgument instanceof LogoRequest) {
                setLogo(((LogoRequest) requestArgument).emp, new BitmapDrawable(activity.getResources(), ((LogoResponse) responseArgument).bitmap));
            }
        }

        @Override
        public EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest requestArgument, IOException requestException) throws IOException {
            return null;
        }

        @Override
        public void handleFailedRequestOnMainThread(EMCServiceRequest requestArgument, IOException requestException) {
            if (requestArgument instanceof LogoRequest) {
                // A failed logo request falls back to the default_logo glyph, so the row still
                // gets an image.
                setLogo(((LogoRequest) requestArgument).emp, CustomGlyphSet.cached(activity).getGlyphDrawable("default_logo"));
            }
        }

        @Override
        public String uuid() {
            return uuid;
        }

        /**
         * Matches tenant keys without regard to case. A negative result means no match, which
         * setLogo ignores.
         */
        private int indexOf(final String tenantKey) {
            return CollectionsUtils.indexOf(WirelaneAccountService.shared().getConfig().getTenants(), new CollectionsUtils.Filter<Tenant>() {
                @Override
                public boolean accept(Tenant element) {
                    return element.getKey().equalsIgnoreCase(tenantKey);
                }
            });
        }

        private void setLogo(String tenantKey, Drawable logo) {
            int index = indexOf(tenantKey);
            // Skips keys with no match and indexes past the array sized at construction. For
            // example, with 3 logo slots a match at index 4 is dropped.
            if (index >= 0 && index < logos.length) {
                logos[index] = logo;
                // Redraws the list so getView passes the new logo to the row.
                notifyDataSetChanged();
            }
        }

    }

}
