/*
 * Adds paging input, a page number and a page size, to a service request.
 */
package com.garnotec.wireleanelib.app;

import com.garnotec.android.sdk.app.EMCServiceRequest;

/**
 * Generic paged list request.
 */
public interface ObjectListRequest extends EMCServiceRequest {

    public int getPage();

    public int getPageSize();

}
