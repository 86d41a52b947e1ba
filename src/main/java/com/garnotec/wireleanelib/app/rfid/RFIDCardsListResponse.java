/*
 * Wraps a card array as an ObjectListResponse that always reports page 1 of 1; getObjects returns
 * the stored array itself, not a copy.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.wireleanelib.app.ObjectListResponse;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;

public final class RFIDCardsListResponse extends RFIDServiceResponse implements ObjectListResponse<RFIDCard> {

    public final RFIDCard[] cards;

    public RFIDCardsListResponse(RFIDCard[] cards) {
        super();
        this.cards = cards;
    }

    @Override
    public int getPage() {
        return 1;
    }

    @Override
    public int getTotalPageCount() {
        return 1;
    }

    @Override
    public RFIDCard[] getObjects() {
        return cards;
    }
}
