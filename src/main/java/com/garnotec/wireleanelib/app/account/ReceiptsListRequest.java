package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.app.ObjectListRequest;

/**
 * Requests one page of the account's receipts. The page number starts at 1.
 */
public final class ReceiptsListRequest extends AccountServiceRequest implements ObjectListRequest {
    public final int page;
    public final int pageSize;

    public ReceiptsListRequest(int page, int pageSize) {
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
