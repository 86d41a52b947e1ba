/*
 * Carries a session authorization back from the session manager; the package-private constructor
 * limits creation to this package.
 */
package com.garnotec.wireleanelib.app.session;

import com.garnotec.wireleanelib.data.session.WirelaneSessionAuthorization;

public final class SessionAuthorizationResponse extends SessionManagerResponse {
	public final WirelaneSessionAuthorization authorization;

	SessionAuthorizationResponse(final WirelaneSessionAuthorization authorization) {
		this.authorization = authorization;
	}

}
