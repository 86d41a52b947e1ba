/*
 * Wraps the bytes from a file operation as a DataResponse that always reports success, with
 * response code 0.
 */
package com.garnotec.android.sdk.io;

import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.rest.DataResponse;

import java.nio.charset.Charset;

public class FileResponse extends RuntimeObjectBase implements DataResponse {

    protected byte[] data;
    public FileResponse(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] data() {
        return data;
    }

    @Override
    public boolean successful() {
        return true;
    }

    @Override
    public int responseCode() {
        return 0;
    }
    
    @Override
    public String getLog() {
        // The log decodes the bytes as UTF-8, so binary content shows up as replacement
        // characters.
        return new String(data, Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return "FileResponse (" + uuid() + ")";
    }
}
