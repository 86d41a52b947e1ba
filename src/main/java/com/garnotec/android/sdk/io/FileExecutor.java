/*
 * Runs file read and write requests behind the RequestExecutor interface. executeRequest logs the
 * request, picks executeRead or executeWrite by the request's runtime class, then logs and returns
 * the response. IO failures and unsupported request types both surface as RestException.
 * Subclasses can override the two execute methods and the log tag.
 */
package com.garnotec.android.sdk.io;

import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.rest.DataRequest;
import com.garnotec.android.sdk.rest.DataResponse;
import com.garnotec.android.sdk.rest.RequestExecutor;
import com.garnotec.android.sdk.rest.RestException;

import java.io.File;
import java.io.IOException;

public class FileExecutor implements RequestExecutor {

    @Override
    public DataResponse executeRequest(DataRequest request) throws RestException {
        // Stays null when the request is neither a read nor a write, which leads to the
        // INVALID_REQUEST exception below.
        DataResponse rval = null;
        ServiceLog.i(logName(), request.toString());        
        ServiceLog.i(logName(), request.getLog());
        try {
            if (request instanceof FileReadRequest) {
                rval = executeRead((FileReadRequest) request);
            } else if (request instanceof FileWriteRequest) {
                rval = executeWrite((FileWriteRequest) request);
            }
        } catch (IOException e) {
            // An IOException from either operation is reported as a protocol error, with the
            // original exception kept as the cause.
            throw new RestException(RestException.ErrorCode.SOURCE_PROTOCOL_ERROR, e);
        }
        if (rval != null) {
            ServiceLog.i(logName(), rval.toString());        
            ServiceLog.i(logName(), rval.getLog());
            return rval;
        }
        else
            throw new RestException(RestException.ErrorCode.INVALID_REQUEST);
    }

    protected DataResponse executeRead(FileReadRequest request) throws IOException {
        File sourceFile = new File(request.getPath());
        return new FileResponse(IOUtils.readFile(sourceFile));
    }

    protected DataResponse executeWrite(FileWriteRequest request) throws IOException {
        File targetFile = new File(request.path);
        IOUtils.writeFile(targetFile, request.data);
        // A write has no payload to return, so the response holds an empty array rather than null.
        return new FileResponse(new byte[0]);
    }

    protected String logName() {
        return "FileExecutor";
    }

}
