/*
 * Holds one page of T objects from a service response, with that page's number and the total page
 * count.
 */
package com.garnotec.wireleanelib.app;

import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.SerializableObject;

public interface ObjectListResponse<T extends SerializableObject> extends EMCServiceResponse {

    T[] getObjects();

    public int getPage();

    public int getTotalPageCount();
}
