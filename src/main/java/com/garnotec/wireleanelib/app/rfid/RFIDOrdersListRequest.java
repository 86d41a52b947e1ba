package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.wireleanelib.app.ObjectListRequest;

/**
 * Requests one page of the placed card orders. The page number starts at 1.
 */
public final class RFIDOrdersListRequest extends RuntimeObjectBase implements ObjectListRequest {

    public final int page;
    public final int pageSize;

    public RFIDOrdersListRequest(int page, int pageSize) {
        super();
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }
}
