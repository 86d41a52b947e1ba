package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.WirelaneAccount;

/**
 * A request object to modify the account server data.
 */
public final class PutAccountDataRequest extends AccountServiceRequest {
    public final WirelaneAccount account;

    /**
     * The caller's account object is referenced, not copied.
     */
    public PutAccountDataRequest(WirelaneAccount account) {
        this.account = account;
    }
}
