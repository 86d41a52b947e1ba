package com.garnotec.android.sdk.app;

import com.garnotec.android.sdk.log.ServiceLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs requests on its own worker threads and delivers each result to the receiver attached under
 * the request's uuid, first on the worker and then on the main thread.
 */
public abstract class EMCService {
    private final Executor executor;
    private final Map<String, EMCReceiver> receivers = new ConcurrentHashMap<>();
    /**
     * Requests not yet delivered on the main thread. Guarded by its own lock.
     */
    private final List<PendingRequest> pending = new ArrayList<>();

    /**
     * With 1 thread, requests run one at a time in the order they were sent.
     */
    protected EMCService(int threadCount) {
        executor = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r);
            // Idle workers must not keep the process alive.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Runs the request synchronously on the calling thread.
     */
    public abstract EMCServiceResponse executeRequest(EMCServiceRequest request) throws IOException;

    protected abstract String logName();

    /**
     * Returns at once. The result goes to the receiver attached under uuid when it is delivered;
     * with none attached it is dropped.
     */
    public void executeRequestAsync(EMCServiceRequest request, String uuid) {
        PendingRequest job = new PendingRequest(request, uuid);
        synchronized (pending) {
            pending.add(job);
        }
        executor.execute(job);
    }

    /**
     * Drops every request of uuid that is not yet delivered, queued or running. None of them
     * reaches a receiver afterwards. Returns their number.
     */
    public int cancelAllRequests(String uuid) {
        int count = 0;
        synchronized (pending) {
            Iterator<PendingRequest> it = pending.iterator();
            while (it.hasNext()) {
                PendingRequest job = it.next();
                if (job.uuid.equals(uuid)) {
                    job.cancelled = true;
                    it.remove();
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Replaces any receiver attached under the same uuid.
     */
    public void attachReceiver(EMCReceiver receiver) {
        receivers.put(receiver.uuid(), receiver);
    }

    /**
     * Cancels nothing: running requests still finish, but their results are dropped.
     */
    public void detachReceiver(String uuid) {
        receivers.remove(uuid);
    }

    public boolean isAttached(EMCReceiver receiver) {
        return receivers.containsKey(receiver.uuid());
    }

    private final class PendingRequest implements Runnable {
        private final EMCServiceRequest request;
        private final String uuid;
        private volatile boolean cancelled = false;

        private PendingRequest(EMCServiceRequest request, String uuid) {
            this.request = request;
            this.uuid = uuid;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            EMCServiceResponse response = null;
            IOException error = null;
            try {
                response = executeRequest(request);
            } catch (IOException e) {
                error = e;
            }

            EMCReceiver receiver = receivers.get(uuid);
            if (receiver != null && !cancelled) {
                try {
                    // A failure that the failed-hook turns into a response then goes on as a
                    // finished request.
                    if (error != null) {
                        EMCServiceResponse replaced = receiver.handleFailedRequestOnExecutorThread(request, error);
                        if (replaced != null) {
                            response = replaced;
                            error = null;
                        }
                    }
                    if (error == null) {
                        EMCServiceResponse replaced = receiver.handleFinishedRequestOnExecutorThread(request, response);
                        if (replaced != null) {
                            response = replaced;
                        }
                    }
                } catch (IOException e) {
                    response = null;
                    error = e;
                }
            }
            if (error != null) {
                ServiceLog.e(logName(), error);
            }

            final EMCServiceResponse finalResponse = response;
            final IOException finalError = error;
            EMCApplication.executeOnMainThread(() -> {
                synchronized (pending) {
                    pending.remove(this);
                }
                // The receiver is looked up again, so one detached meanwhile gets nothing.
                EMCReceiver main = receivers.get(uuid);
                if (cancelled || main == null) {
                    return;
                }
                if (finalError == null) {
                    main.handleFinishedRequestOnMainThread(request, finalResponse);
                } else {
                    main.handleFailedRequestOnMainThread(request, finalError);
                }
            });
        }
    }
}
