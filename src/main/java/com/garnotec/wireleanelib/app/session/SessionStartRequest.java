/*
 * Requests a charging start at a point with a chosen tariff and an activation URL; the constructor
 * stores all three values unchanged.
 */
package com.garnotec.wireleanelib.app.session;

import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

public class SessionStartRequest extends SessionManagerRequest {

	public final String pointId;
	public final WirelaneChargingTariff tariff;
	public final String activationUrl;
	public SessionStartRequest(final String pointId, final WirelaneChargingTariff tariff, final String activationUrl) {
		super();
		this.pointId = pointId;
		this.tariff = tariff;
		this.activationUrl = activationUrl;
	}
}
