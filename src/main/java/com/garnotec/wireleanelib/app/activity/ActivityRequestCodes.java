/*
 * Gives activities a shared list of request codes, each code being the ordinal of its constant.
 */
package com.garnotec.wireleanelib.app.activity;

public enum ActivityRequestCodes {

    FILTER_ACTIVITY_SEARCH,
    SEARCH_ADDRESS,

    CC_ACTIVITY_REGISTER,
    CAMERA_PERMISSION,
    LIST_NEW_LOCATION,
    TENANT_SELECT_LOGIN,
    TENANT_SELECT_RESET,
    ACCOUNT_LOGIN,
    ACCEPT_TAC,
    PASSWORD_RESET,
    APPROVE_SESSION,
    ;

    /**
     * Because the value is the ordinal, inserting or reordering constants shifts every code after
     * that point. For example, FILTER_ACTIVITY_SEARCH is 0 and SEARCH_ADDRESS is 1.
     */
    public static final int of(ActivityRequestCodes code) {
        return code.ordinal();
    }

    public static final ActivityRequestCodes of(int requestCode) {
        for (ActivityRequestCodes code : ActivityRequestCodes.values()) {
            if (code.ordinal() == requestCode)
                return code;
        }

        throw new RuntimeException("Invalid request code");
    }

}
