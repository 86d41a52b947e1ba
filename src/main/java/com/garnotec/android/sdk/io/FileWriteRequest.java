/*
 * Requests that the given bytes be written to the file at the given path.
 */
package com.garnotec.android.sdk.io;

import java.nio.charset.Charset;

public class FileWriteRequest extends FileRequest {

    protected byte[] data;

    public FileWriteRequest(String fileName, byte[] data) {
        super(fileName);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String getLog() {
        // The log includes the full payload, decoded as UTF-8, after the path.
        return "Write file " + path + "\n" + new String(data, Charset.forName("UTF-8"));
    }

}
