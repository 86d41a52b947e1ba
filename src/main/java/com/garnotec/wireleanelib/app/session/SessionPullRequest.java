/*
 * Asks the session manager for one session, identified by its id.
 */
package com.garnotec.wireleanelib.app.session;

public class SessionPullRequest extends SessionManagerRequest {
	public final String sessionId;

	public SessionPullRequest(final String sessionId) {
		this.sessionId = sessionId;
	}
}
