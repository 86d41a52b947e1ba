/*
 * Rewrites tariff JSON for charging points with an external tariff, and only in non-account apps.
 * createEmptyObject supplies an empty object for such points. decorateObject turns the object into
 * an external-charging product with the point's payment URL, the price marker "external" and a
 * price description. That description comes from the account config's domain mapping for the URL's
 * host, or from a localized default.
 */
package com.garnotec.wireleanelib.app.poi;

import android.net.Uri;

import com.garnotec.android.sdk.app.EMCDataDecorator;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.poi.ExternalTariffDomainMapping;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalTariffDecorator extends RuntimeObjectBase implements EMCDataDecorator {
    @Override
    public void decorateObject(JSONObject obj, EMCServiceRequest req) {
        if(!WirelaneApp.isNonAccountApp())
            return;

        try {
            if(req instanceof TariffRequest) {
                TariffRequest tariffRequest = (TariffRequest) req;
                // A missing product_type is read as an empty string before it is mapped to a type.
                WirelaneChargingTariff.ProductType productType = WirelaneChargingTariff.ProductType.typeOfServerValue(obj.optString("product_type", ""));

                // Direct-charging tariffs are left as they are; every other product type at an
                // external-tariff point is rewritten.
                if(tariffRequest.point.isExternalTariff() && productType != WirelaneChargingTariff.ProductType.DIRECT_CHARGING) {
                    obj.put("product_type", WirelaneChargingTariff.ProductType.EXTERNAL_CHARGING.toString());
                    obj.put("price_authorization_url", tariffRequest.point.getPayment_url());
                    obj.put("price", "external");

                    try {
                        Uri url = Uri.parse(tariffRequest.point.getPayment_url());
                        // The mapping is chosen by host alone, so the path and query of the
                        // payment URL make no difference.
                        ExternalTariffDomainMapping mapping = WirelaneAccountService.shared().getConfig().getExternalTariffDomainMappingsByDomain(url.getHost());

                        if(mapping != null) {
                            obj.put("price_description", mapping.getPrice_description());
                        } else {
                            obj.put("price_description", ResourceUtils.getLocalizedString("charging_text_external_tariff_default_price_description"));
                        }
                    } catch (Exception ignore) {
                        ServiceLog.e(ignore);
                        obj.put("price_description", ResourceUtils.getLocalizedString("charging_text_external_tariff_default_price_description"));
                    }
                }
            }
        } catch (JSONException e) {
            ServiceLog.e(e);
        }
    }

    @Override
    public JSONObject createEmptyObject(EMCServiceRequest req) {
        // Returns null for account apps and for every request that is not an external-tariff
        // TariffRequest.
        if(!WirelaneApp.isNonAccountApp())
            return null;

        if(req instanceof TariffRequest) {
            TariffRequest tariffRequest = (TariffRequest) req;

            if(tariffRequest.point.isExternalTariff())
                return new JSONObject();
        }

        return null;
    }
}
