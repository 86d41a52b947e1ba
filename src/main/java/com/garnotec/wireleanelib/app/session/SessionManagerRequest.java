/*
 * Base for all session-manager requests, combining RuntimeObjectBase with the service request
 * interface; only subclasses can construct it.
 */
package com.garnotec.wireleanelib.app.session;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public class SessionManagerRequest extends RuntimeObjectBase implements EMCServiceRequest {

	protected SessionManagerRequest() {
		super();
	}

}
