package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.Tenant;

/**
 * An request object to perform Login on a {@code WirelaneAccountService}.
 */
public final class LoginRequest extends AccountServiceRequest {
    public final String userName;
    public final String userPass;
    public final Tenant tenant;

    /**
     * Credentials and tenant are stored exactly as passed; nothing is checked here.
     */
    public LoginRequest(String userName, String userPass, Tenant tenant) {
        this.userName = userName;
        this.userPass = userPass;
        this.tenant = tenant;
    }

}
