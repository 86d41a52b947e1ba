package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.WirelaneAccount;

/**
 * A request object to pull the latest account data from the server.
 */
public final class PullAccountDataRequest extends AccountServiceRequest {
    public final WirelaneAccount account;

    /**
     * Keeps the same account object the caller passes in.
     */
    public PullAccountDataRequest(WirelaneAccount account) {
        this.account = account;
    }
}
