/*
 * Immutable request that carries an email address and a Tenant for a password reset; both values
 * are stored as given, without checks.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.Tenant;

public final class PasswordResetRequest extends AccountServiceRequest {
    public final String email;
    public final Tenant tenant;

    public PasswordResetRequest(String email, Tenant tenant) {
        this.email = email;
        this.tenant = tenant;
    }
}
