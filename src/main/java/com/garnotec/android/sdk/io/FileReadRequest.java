/*
 * Requests a read of the file at the given path; its log line names that path.
 */
package com.garnotec.android.sdk.io;

public class FileReadRequest extends FileRequest {

    public FileReadRequest(String fileName) {
        super(fileName);
    }

    @Override
    public String getLog() {
        return "Read file " + path;
    }

}
