package com.garnotec.wireleanelib.app.account;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.wireleanelib.data.account.Receipt;

/**
 * A request to asynchronously download a file from the Receipt API.
 */
public final class DownloadReceiptRequest extends RuntimeObjectBase implements EMCServiceRequest {
    public final Receipt receipt;

    /**
     * This class is not an AccountServiceRequest; it implements EMCServiceRequest directly.
     */
    public DownloadReceiptRequest(Receipt receipt) {
        this.receipt = receipt;
    }
}
