/*
 * Runs the charging flows with a Resources shadow that reports the non-account flag as set, so the
 * app behaves as a build without customer accounts. Every other boolean lookup goes through a
 * reflector to the real method. The first test goes through the map's session button; the second
 * asks the POI service for a point and its tariffs directly, changing the point's tariff list in
 * the backend store between requests to see how each is rewritten.
 */
package com.garnotec.wireleanelib.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.net.Uri;

import com.garnotec.android.sdk.app.EMCWebViewActivity;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.AccountInitRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessionActivate;
import com.garnotec.wireleanelib.app.poi.POIRequest;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.app.poi.TariffRequest;
import com.garnotec.wireleanelib.app.poi.TariffResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;

/**
 * A build with R.bool.non_account_app set (the shipped resources keep it off): direct charging
 * goes straight to the web, tariffs are asked for unregistered customers, and points with a
 * payment URL charge externally there.
 */
@Config(shadows = NonAccountBuildTest.NonAccountBuild.class)
public class NonAccountBuildTest extends ChargingTestBase {

    /**
     * The app's resources as built with non_account_app set.
     */
    @Implements(Resources.class)
    public static class NonAccountBuild extends ShadowResources {
        /**
         * Robolectric fills this in with the Resources instance the shadow belongs to.
         */
        @RealObject
        Resources real;

        /**
         * Replaces Resources.getBoolean for every call in these tests, so ids other than the flag
         * must still be answered as the real resources answer them.
         */
        @Implementation
        protected boolean getBoolean(int id) {
            // For R.bool.non_account_app the result is true with no lookup; any other id is passed
            // to the real method through the reflector.
            return id == R.bool.non_account_app || reflector(Booleans.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Booleans {
            @Direct
            boolean getBoolean(int id);
        }
    }

    /** Without accounts, direct charging opens the price authorization at once. */
    @Test
    public void directChargingGoesStraightToTheAuthorizationPage() {
        ActivityMap map = startApp();
        openPoint(map, "DE*EMO*E1003*1");
        map.findViewById(R.id.layout_poi_detail_session_button).performClick();

        // No dialog appears: the button goes to the web page without asking how to charge.
        assertNull("no dialog", map.getCurrentDialog());
        // The activity is not built, so the page URL is read from the started intent's
        // EXTRA_WEB_URL.
        Uri page = Uri.parse(started(map, ActivitySessionActivate.class).getStringExtra(EMCWebViewActivity.EXTRA_WEB_URL));
        assertEquals("/web/authorize", page.getPath());
        assertEquals("DE*EMO*E1003*1", page.getQueryParameter("evseid"));
    }

    /**
     * ExternalTariffDecorator: a point with a payment URL charges there, whatever its tariff (or
     * none), except for direct charging; comfort tariffs are not offered.
     */
    @Test
    public void tariffsOfPointsWithAPaymentUrlAreRewrittenToExternalCharging() throws Exception {
        // The account service is initialised without a login, so the tariffs below are asked for
        // as an unregistered customer.
        WirelaneAccountService.shared().executeRequest(new AccountInitRequest());
        // The point's stored payment URL, which a rewritten tariff must carry as its price
        // authorization URL.
        String paymentUrl = backend.getStore().getPoint("DE*VWK*E3001*1").optString("payment_url");

        // With comfort and external tariffs listed, the first tariff returned is external charging
        // with fixed price texts.
        backend.getStore().getPoint("DE*VWK*E3001*1").put("_tariffs", new JSONArray().put("comfort-ac").put("external-voltwerk"));
        WirelaneChargingTariff external = tariff("DE*VWK*E3001*1");
        assertEquals(WirelaneChargingTariff.ProductType.EXTERNAL_CHARGING, external.getProduct_type());
        assertEquals(paymentUrl, external.get_price_authorization_url().toString());
        assertEquals("external", external.getPrice());
        assertEquals("Price shown on the operator's payment page", external.getPrice_description());

        // An empty tariff list still gives a tariff pointing to the payment URL.
        backend.getStore().getPoint("DE*VWK*E3001*1").put("_tariffs", new JSONArray());
        assertEquals(paymentUrl, tariff("DE*VWK*E3001*1").get_price_authorization_url().toString());

        // A direct tariff stays direct charging even at a point with a payment URL.
        backend.getStore().getPoint("DE*VWK*E3001*1").put("_tariffs", new JSONArray().put("direct-ac"));
        assertEquals(WirelaneChargingTariff.ProductType.DIRECT_CHARGING, tariff("DE*VWK*E3001*1").getProduct_type());

        assertEquals(WirelaneChargingTariff.ProductType.DIRECT_CHARGING, tariff("DE*EMO*E1003*1").getProduct_type());
        // The comfort-only point gives no tariff at all when there is no account.
        assertTrue("no comfort tariff without an account", tariffs("DE*EMO*E1001*1").isEmpty());
    }

    /**
     * Searches for the point by evseid first, so the tariff request gets the point as the POI
     * search returns it and not a bare id.
     */
    private static TariffResponse tariffs(String evseid) throws IOException {
        POISearchResponse point = (POISearchResponse) WirelanePOIService.shared().executeRequest(new POIRequest(evseid));
        return (TariffResponse) WirelanePOIService.shared().executeRequest(new TariffRequest(point.points[0]));
    }

    private static WirelaneChargingTariff tariff(String evseid) throws IOException {
        return tariffs(evseid).firstTariff();
    }
}
