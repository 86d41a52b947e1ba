package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.Tenant;

/**
 * An request object to perform Registration on a {@code WirelaneAccountService}.
 */
public class RegisterRequest extends AccountServiceRequest {

    public final String userName;
    public final String userPass;
    public final Tenant tenant;

    /**
     * Same fields as LoginRequest, but this class is not final.
     */
    public RegisterRequest(String userName, String userPass, Tenant tenant) {
        this.userName = userName;
        this.userPass = userPass;
        this.tenant = tenant;
    }

}
