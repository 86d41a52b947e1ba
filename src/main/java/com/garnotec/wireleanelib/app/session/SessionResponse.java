/*
 * Returns charging sessions with the page number and the total page count.
 */
package com.garnotec.wireleanelib.app.session;

import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;

public final class SessionResponse extends SessionManagerResponse {
	public final WirelaneChargingSession[] sessions;
	public final int page;
	public final int totalPageCount;

	SessionResponse(final WirelaneChargingSession[] sessions, final int page, final int totalPageCount) {
		super();
		this.sessions = sessions;
		this.page = page;
		this.totalPageCount = totalPageCount;
	}

	/**
	 * Wraps one session in a one-element array, with page and total page count both 0.
	 */
	SessionResponse(final WirelaneChargingSession session) {
		this(new WirelaneChargingSession[]{session}, 0, 0);
	}

	public boolean isEmpty() {
		return CollectionsUtils.isEmpty(this.sessions);
	}

	/**
	 * Returns the first session, or null when isEmpty reports no sessions, so callers must handle
	 * null.
	 */
	public WirelaneChargingSession firstSession() {
		return (!this.isEmpty()) ? this.sessions[0] : null;
	}
}
