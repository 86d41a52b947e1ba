/*
 * Response that carries one WirelaneAccount; only code in this package can build it, through the
 * package-private constructor.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.WirelaneAccount;

public final class AccountDataResponse extends AccountServiceResponse {
    public final WirelaneAccount account;

    AccountDataResponse(WirelaneAccount account) {
        this.account = account;
    }
}
