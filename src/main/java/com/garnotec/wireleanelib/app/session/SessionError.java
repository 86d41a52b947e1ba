/*
 * Holds shared IOException instances for session failures; each is one static object, so callers
 * can compare by identity.
 */
package com.garnotec.wireleanelib.app.session;

import java.io.IOException;

public final class SessionError {
	private SessionError() {}

	public static final IOException NO_PAYMENT_METHOD = new IOException("no_payment_method");
	public static final IOException LOGIN_REQUIRED = new IOException("login_required");
}
