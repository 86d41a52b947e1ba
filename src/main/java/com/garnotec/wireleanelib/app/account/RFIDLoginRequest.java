package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.Tenant;

/**
 * A request object to perform RFID Login on a {@code WirelaneAccountService}.
 */
public final class RFIDLoginRequest extends AccountServiceRequest {
    /**
     * The final fields are declared below the constructor, and each is assigned once here.
     */
    public RFIDLoginRequest(String rfidNumber, String password, Tenant tenant) {
        this.rfidNumber = rfidNumber;
        this.password = password;
        this.tenant = tenant;
    }

    public final String rfidNumber;

    public final String password;

    public final Tenant tenant;
}
