/*
 * Shared exception constants for account failures: two are WirelaneRequestError instances with
 * codes 400 and 401 and a null third argument, and two are plain IOException with a message. Each
 * is created once when the class loads.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.core.WirelaneRequestError;

import java.io.IOException;

public final class AccountError {
    private AccountError() {
    }

    public static final IOException ACCOUNT_REFRESH_FAILED = new WirelaneRequestError("Token refresh failed", 400, null);
    public static final IOException INVALID_CREDENTIALS = new WirelaneRequestError("Invalid credentials", 401, null);
    public static final IOException EMAIL_NOT_REGISTERED = new IOException("Email not registered");
    public static final IOException EMAIL_NOT_VALID = new IOException("Email is not valid");
}
