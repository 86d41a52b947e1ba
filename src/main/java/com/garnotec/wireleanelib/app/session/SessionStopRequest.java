/*
 * Asks the session manager to stop the session with the given id.
 */
package com.garnotec.wireleanelib.app.session;

public class SessionStopRequest extends SessionManagerRequest {
	public final String sessionId;

	public SessionStopRequest(final String sessionId) {
		this.sessionId = sessionId;
	}
}
