package com.garnotec.wireleanelib.app.account;

/**
 * An {@code EMCRequestListener} Request that asks a refresh of the account data.
 * <p>
 * The default constructor asks a non-forced refresh of the RFID cards, the payment methods and the user's avatar.
 * <p>
 * You can pull particular data or force the pull. See the flags and constructors for that.
 */
public final class AccountRefreshRequest extends AccountServiceRequest {
    /**
     * A bit mask comprising flags that code what data to refresh.
     * <p>
     * The flags are mapped in different bit positions, and if the bit is 1, it means that the specific data is going to be refreshed.
     */
    public final int flags;

    /**
     * Flag to pull the avatar
     */
    public static final int FLAG_REFRESH_AVATAR = 0x02;
    /**
     * Flag to pull the RFID cards
     */
    public static final int FLAG_REFRESH_RFID_CARDS = 0x04;
    /**
     * Flag to pull the payment methods
     */
    public static final int FLAG_REFRESH_PAYMENT_METHODS = 0x08;

    /**
     * Whether to force the refresh of the data.
     */
    public final boolean forceRefresh;

    public AccountRefreshRequest(boolean force) {
        // Requests all three kinds: 0x02 | 0x04 | 0x08 = 0x0E.
        this(force, FLAG_REFRESH_AVATAR | FLAG_REFRESH_RFID_CARDS | FLAG_REFRESH_PAYMENT_METHODS);
    }

    /**
     * @param force Whether to perform a forced pull. See {@link #forceRefresh forceRefresh} for more info.
     * @param flags A bit mask comprising a combination of FLAG_REFRESH_AVATAR, FLAG_REFRESH_RFID_CARDS and FLAG_REFRESH_PAYMENT_METHODS. See {@link #flags flags} for more info.
     */
    public AccountRefreshRequest(boolean force, int flags) {
        // The flags are stored as given and never checked, so bits outside the three flags are
        // kept too.
        this.forceRefresh = force;
        // A value of 0 selects none of the three kinds of data.
        this.flags = flags;
    }

    /**
     * Creates a non-forced request refreshing all data.
     */
    public AccountRefreshRequest() {
        // Same as new AccountRefreshRequest(false, 0x0E).
        this(false);
    }
}
