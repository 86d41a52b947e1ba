/*
 * Carries one page of receipts together with its page number and the total page count. The
 * ObjectListResponse getters return these fields unchanged, and only code in this package can
 * construct it.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.app.ObjectListResponse;
import com.garnotec.wireleanelib.data.account.Receipt;

/**
 * A response bundle from a {@code EMCServiceRequest response}.
 */
public final class ReceiptsListResponse extends AccountServiceResponse implements ObjectListResponse<Receipt> {
    public final Receipt[] receipts;
    public final int page;
    public final int totalPageCount;

    ReceiptsListResponse(Receipt[] receipts, int page, int totalPageCount) {
        this.receipts = receipts;
        this.page = page;
        this.totalPageCount = totalPageCount;
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public int getTotalPageCount() {
        return totalPageCount;
    }

    @Override
    public Receipt[] getObjects() {
        return receipts;
    }
}
