/*
 * Abstract base for account requests, joining RuntimeObjectBase with EMCServiceRequest; its
 * protected constructor lets only subclasses or package code create instances.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public abstract class AccountServiceRequest extends RuntimeObjectBase implements EMCServiceRequest {
    protected AccountServiceRequest() {
    }
}
