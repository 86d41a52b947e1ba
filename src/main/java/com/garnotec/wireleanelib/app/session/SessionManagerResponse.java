/*
 * Base for all session-manager responses, combining RuntimeObjectBase with the service response
 * interface; only subclasses can construct it.
 */
package com.garnotec.wireleanelib.app.session;

import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;

public class SessionManagerResponse extends RuntimeObjectBase implements EMCServiceResponse {

	protected SessionManagerResponse() {
		super();
	}

}
