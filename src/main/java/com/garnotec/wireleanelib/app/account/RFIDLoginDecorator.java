/*
 * Adds the RFID number to the outgoing JSON body of two request types and leaves every other
 * request unchanged. An RFIDLoginRequest supplies the number itself; for an AccountRefreshRequest
 * the number comes from the current account's token, and only when that account is an RFID
 * account. A JSONException is logged and swallowed, so the body is sent without the field.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.android.sdk.app.EMCDataDecorator;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.wireleanelib.data.account.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code EMCDataDecorator} to add the RFID number either to the {@code AccountRefreshRequest} and
 * {@code RFIDLoginRequest} upon POST.
 */
public final class RFIDLoginDecorator implements EMCDataDecorator {
    @Override
    public JSONObject createEmptyObject(EMCServiceRequest emcServiceRequest) {
        // Supplies no base object of its own; null is returned for every request.
        return null;
    }

    @Override
    public void decorateObject(JSONObject json, EMCServiceRequest emcServiceRequest) {
        if (emcServiceRequest instanceof RFIDLoginRequest) {
            try {
                final RFIDLoginRequest rfidLoginRequest = (RFIDLoginRequest) emcServiceRequest;
                // putOpt skips the entry when the value is null, so a request without an RFID
                // number adds nothing.
                json.putOpt(AccessToken.AccessTokenFields.RFID_NUMBER, rfidLoginRequest.rfidNumber);
            } catch (JSONException e) {
                ServiceLog.e(e);
            }
        } else if (emcServiceRequest instanceof AccountRefreshRequest) {
            // Accounts that are not RFID accounts get no RFID field on refresh.
            if (WirelaneAccountService.shared().getCurrentAccount().isRFIDAccount()) {
                try {
                    json.putOpt(AccessToken.AccessTokenFields.RFID_NUMBER, WirelaneAccountService.shared().getCurrentAccount().getToken().getRfid_number());
                } catch (JSONException e) {
                    ServiceLog.e(e);
                }
            }
        }

    }
}
