package com.garnotec.wireleanelib.app.account;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

/**
 * A request to setup the running {@code WirelaneAccountService} by identifying the domain against
 * which to establish contact with.
 */
public final class DomainConfigRequest extends RuntimeObjectBase implements EMCServiceRequest {
    public final String domainName;

    /**
     * This class implements EMCServiceRequest directly, so an instanceof AccountServiceRequest
     * check does not match it.
     */
    public DomainConfigRequest(String domainName) {
        this.domainName = domainName;
    }
}
