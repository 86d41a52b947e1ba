package com.garnotec.wireleanelib.app.account;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

/**
 * A request for changing the password.
 * <p>
 * The request carries both the old and the new password.
 */
public class ChangePasswordRequest extends RuntimeObjectBase implements EMCServiceRequest {

    /**
     * The fields are package-private, so only this package reads the passwords. They are held as
     * plain Strings.
     */
    final String oldPass;
    final String newPass;

    /**
     * Creates a password changing request.
     *
     * @param oldPass the current password
     * @param newPass the new password set by the user
     */
    public ChangePasswordRequest(String oldPass, String newPass) {
        this.oldPass = oldPass;
        this.newPass = newPass;
    }
    
}
