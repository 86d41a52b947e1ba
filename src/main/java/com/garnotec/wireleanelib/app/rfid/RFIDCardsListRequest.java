/*
 * Lists cards as a single page: the page number is fixed at 1 and the page size at 100.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.wireleanelib.app.ObjectListRequest;

public final class RFIDCardsListRequest extends RuntimeObjectBase implements ObjectListRequest {

    @Override
    public int getPage() {
        return 1;
    }

    @Override
    public int getPageSize() {
        return 100;
    }
}
