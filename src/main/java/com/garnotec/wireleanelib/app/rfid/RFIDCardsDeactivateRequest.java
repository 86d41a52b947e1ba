/*
 * Carries cards to deactivate; the one-card constructor builds a one-element array, so a null card
 * gives an array containing null, not a null array.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;

public final class RFIDCardsDeactivateRequest extends RuntimeObjectBase implements EMCServiceRequest {

    public final RFIDCard[] cards;

    public RFIDCardsDeactivateRequest(RFIDCard[] cards) {
        super();
        this.cards = cards;
    }

    public RFIDCardsDeactivateRequest(RFIDCard card) {
        this(new RFIDCard[] { card });
    }
}
