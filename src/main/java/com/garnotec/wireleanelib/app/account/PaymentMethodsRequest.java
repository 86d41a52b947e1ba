/*
 * Request that holds one WirelaneAccount in a final field, stored as given; unlike most requests
 * here, the class is not final.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.WirelaneAccount;

public class PaymentMethodsRequest extends AccountServiceRequest {
    public final WirelaneAccount account;

    public PaymentMethodsRequest(WirelaneAccount account) {
        this.account = account;
    }

}
