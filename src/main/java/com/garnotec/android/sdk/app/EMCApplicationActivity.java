/*
 * Activity base that sends requests to EMCService instances as a receiver identified by a random
 * per-instance UUID. Executing a request attaches this activity to the service if needed and calls
 * onRequestBegin. onPause calls onRequestEnd and detaches from every service recorded here. The
 * main-thread finished and failed callbacks also call onRequestEnd.
 */
package com.garnotec.android.sdk.app;

import android.os.Bundle;

import com.garnotec.android.sdk.log.ServiceLog;

import java.io.IOException;
import java.util.HashSet;
import java.util.UUID;

public abstract class EMCApplicationActivity extends DialogHandlerActivity implements EMCReceiver {
    private final String uuid = UUID.randomUUID().toString();
    /**
     * Services to detach from in onPause; being a set, each service is recorded only once.
     */
    private final HashSet<EMCService> attachedServices = new HashSet<>();

    public void executeEMCRequest(EMCService service, EMCServiceRequest request) {
        if(!service.isAttached(EMCApplicationActivity.this)) {
            service.attachReceiver(EMCApplicationActivity.this);
            attachedServices.add(service);
        }

        onRequestBegin();
        service.executeRequestAsync(request, uuid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        onRequestEnd();

        for(EMCService service : attachedServices) {
            service.detachReceiver(uuid());
        }
        attachedServices.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ServiceLog.saveInstance();
    }

    @Override
    public EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest request, IOException exception) throws IOException {
        return null;
    }

    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
        onRequestEnd();
    }

    @Override
    public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request, EMCServiceResponse response) throws IOException {
        return null;
    }

    @Override
    public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception) {
        onRequestEnd();
    }

    @Override
    public String uuid() {
        return uuid;
    }

    /**
     * Empty hooks. onRequestEnd can run without a matching begin, because onPause also calls it.
     */
    protected void onRequestBegin() {
    }

    protected void onRequestEnd() {
    }
}
