/*
 * Base for account responses, joining RuntimeObjectBase with EMCServiceResponse; the protected
 * constructor limits creation to subclasses and code in this package.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public class AccountServiceResponse extends RuntimeObjectBase implements EMCServiceResponse {
    protected AccountServiceResponse() {
    }
}
