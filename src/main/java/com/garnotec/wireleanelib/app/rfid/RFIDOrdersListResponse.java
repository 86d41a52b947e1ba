/*
 * Wraps one page of placed card orders along with the page number and total page count passed in
 * by package code. The ObjectListResponse getters return these three values unchanged, unlike
 * RFIDCardsListResponse, whose paging is fixed at page 1 of 1.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.wireleanelib.app.ObjectListResponse;
import com.garnotec.wireleanelib.data.rfid.PlacedRFIDCardOrder;

public final class RFIDOrdersListResponse extends RFIDServiceResponse implements ObjectListResponse<PlacedRFIDCardOrder> {

    public final PlacedRFIDCardOrder[] orders;
    public final int page;
    public final int totalPageCount;

    RFIDOrdersListResponse(PlacedRFIDCardOrder[] orders, int page, int totalPageCount) {
        super();
        this.orders = orders;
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
    public PlacedRFIDCardOrder[] getObjects() {
        return orders;
    }
}
