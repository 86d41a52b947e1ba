/*
 * Holds one shared IOException instance whose stack trace is captured at class initialization.
 */
package com.garnotec.wireleanelib.app.rfid;

import java.io.IOException;

public final class RFIDError {

    public static final IOException INVALID_RFID_CARD_NUMBER = new IOException("invalid_rfid_card_number");
}
