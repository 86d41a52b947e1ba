/*
 * Tests EMCService's asynchronous path with a subclass whose requests carry their own work and
 * which logs every request it runs. Results reach an attached receiver on the main looper, matched
 * by uuid, and the executor-thread hooks may swap the result first. Cancelling by uuid drops both
 * the running request and the queued ones. finish queues a barrier request and then idles the main
 * looper, so the assertions after it see every delivery the earlier requests posted.
 */
package com.garnotec.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EMCServiceTest {

    /** A request that is its own work. */
    private interface Call extends EMCServiceRequest {
        EMCServiceResponse run() throws IOException;
    }

    private static final class Service extends EMCService {
        /**
         * Written on the executor thread, hence the lock; the tests read it only after finish.
         */
        final List<EMCServiceRequest> executed = new ArrayList<>();

        Service() {
            super(1);
        }

        @Override
        public EMCServiceResponse executeRequest(EMCServiceRequest request) throws IOException {
            synchronized (executed) {
                executed.add(request);
            }
            // Every request sent to this service must be a Call, or the cast fails.
            return ((Call) request).run();
        }

        @Override
        protected String logName() {
            return "TEST";
        }

        /** Waits until every request sent so far has run, then runs what they posted. */
        void finish() throws InterruptedException {
            CountDownLatch done = new CountDownLatch(1);
            // The barrier uses the uuid "barrier", which no receiver has, so its result is never
            // delivered; it shows that earlier requests ran only if the service runs them in
            // submission order.
            executeRequestAsync((Call) () -> {
                done.countDown();
                return null;
            }, "barrier");
            assertTrue(done.await(5, TimeUnit.SECONDS));
            // Deliveries posted to the main looper run only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records main-thread results (responses or exceptions); executor hooks return replacement. */
    private static final class Receiver implements EMCReceiver {
        final List<Object> results = new ArrayList<>();
        EMCServiceResponse replacement;

        @Override
        public String uuid() {
            return "receiver";
        }

        @Override
        public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request, EMCServiceResponse response) {
            // With replacement left null, the first test expects the original response and
            // exception to come through; the second test sets it and expects the swap.
            return replacement;
        }

        @Override
        public EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest request, IOException exception) {
            return replacement;
        }

        @Override
        public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
            // Fails the test if delivery happens off the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(response);
        }

        @Override
        public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(exception);
        }
    }

    private final EMCServiceResponse response = new EMCServiceResponse() {};
    private final IOException failure = new IOException("failed");

    @Test
    public void deliversResponseOrSameExceptionOnMainThreadOnlyToAttachedUuid() throws Exception {
        Service service = new Service();
        Receiver receiver = new Receiver();
        service.attachReceiver(receiver);
        service.executeRequestAsync((Call) () -> response, receiver.uuid());
        service.executeRequestAsync((Call) () -> {
            throw failure;
        }, receiver.uuid());
        service.finish();
        assertEquals(2, receiver.results.size());
        assertSame(response, receiver.results.get(0));
        // assertSame: the very exception the call threw, not a wrapper.
        assertSame(failure, receiver.results.get(1));

        service.detachReceiver(receiver.uuid());
        // After detaching, the request still runs, but no receiver is attached to get its result.
        service.executeRequestAsync((Call) () -> response, receiver.uuid());
        service.finish();
        assertEquals(2, receiver.results.size());
        // Two calls and a barrier, then one call and a second barrier: five.
        assertEquals(5, service.executed.size());
    }

    @Test
    public void executorHookReplacesResult() throws Exception {
        Service service = new Service();
        Receiver receiver = new Receiver();
        receiver.replacement = new EMCServiceResponse() {};
        service.attachReceiver(receiver);
        service.executeRequestAsync((Call) () -> response, receiver.uuid());
        service.executeRequestAsync((Call) () -> {
            throw failure;
        }, receiver.uuid());
        service.finish();
        assertEquals(2, receiver.results.size());
        assertSame(receiver.replacement, receiver.results.get(0));
        // The failure also arrives as the replacement response, so it came through the finished
        // handler, because the failed handler only ever records an IOException.
        assertSame(receiver.replacement, receiver.results.get(1));
    }

    @Test
    public void cancelAllRequestsDropsRunningAndQueuedRequests() throws Exception {
        Service service = new Service();
        Receiver receiver = new Receiver();
        service.attachReceiver(receiver);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        service.executeRequestAsync((Call) () -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // run may only throw IOException, so an interrupt is wrapped.
                throw new IOException(e);
            }
            return response;
        }, receiver.uuid());
        service.executeRequestAsync((Call) () -> response, receiver.uuid());
        service.executeRequestAsync((Call) () -> response, receiver.uuid());
        // Waiting for the start ensures the first request is running, not queued, when cancel is
        // called.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // One running request plus two queued ones make three.
        assertEquals(3, service.cancelAllRequests(receiver.uuid()));
        // Released after the cancel, the running request returns a response that must not reach
        // the receiver.
        release.countDown();
        service.finish();
        assertTrue(receiver.results.isEmpty());
        // Only the running request and the barrier ran.
        assertEquals(2, service.executed.size());
    }
}
