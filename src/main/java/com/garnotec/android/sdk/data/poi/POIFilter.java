package com.garnotec.android.sdk.data.poi;

import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;

/**
 * Base class for filters retrieving points of interest
 */
public abstract class POIFilter extends RuntimeObjectBase
        implements SerializableObject {
    /**
     * Protected, so only subclasses can create instances.
     */
    protected POIFilter() {}
}
