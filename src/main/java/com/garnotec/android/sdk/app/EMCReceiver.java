package com.garnotec.android.sdk.app;

import com.garnotec.android.sdk.lang.RuntimeObject;

import java.io.IOException;

/**
 * Receives the results of asynchronous service requests. A service delivers to the receiver
 * attached under the request's uuid, first on its executor thread and then on the main thread.
 */
public interface EMCReceiver extends RuntimeObject {

    /**
     * Runs on the executor thread. A non-null return replaces the response; a thrown exception
     * turns the result into a failure.
     */
    EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request, EMCServiceResponse response) throws IOException;

    /**
     * Runs on the executor thread. A non-null return turns the failure into a success with that
     * response; a thrown exception replaces the failure.
     */
    EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest request, IOException exception) throws IOException;

    void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response);

    void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception);
}
