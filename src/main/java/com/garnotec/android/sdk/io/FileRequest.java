package com.garnotec.android.sdk.io;

import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.rest.DataRequest;

/**
 * Base of the file requests that FileExecutor runs; path names the file to read or write.
 */
public abstract class FileRequest extends RuntimeObjectBase implements DataRequest {

    protected final String path;

    protected FileRequest(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + uuid() + ")";
    }
}
