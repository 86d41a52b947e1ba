package com.garnotec.android.sdk.lang;

import java.util.UUID;

/**
 * Base implementation for {@link RuntimeObject}. It generates unique identifier per each class instance.
 *
 */
public abstract class RuntimeObjectBase implements RuntimeObject {

	/** Instance identifier */
    private final String uuid;

	/** Creates new instance of {@link RuntimeObjectBase}. */
    protected RuntimeObjectBase() {
        // Generated once per instance, so uuid() returns the same value for the object's whole
        // life. Two instances differ with overwhelming probability.
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Base implementation. Returns unique object identifier per each <code>RuntimeObjectBase</code>
	 * derived instance. This method return same identifier per each method call for same instance.
	 *
	 * @return Instance runtime identifier.
     */
    @Override
    public final String uuid() { return uuid; }
}
