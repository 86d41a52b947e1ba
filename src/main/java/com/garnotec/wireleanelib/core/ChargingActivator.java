/*
 * Runs charging-related network requests for UI listeners and turns their results into listener
 * callbacks. Public methods wrap charging points, tariffs, session ids or reservations into
 * requests and submit them to the shared session, POI or reservation service. The service reports
 * back through the receiver methods, which map each response or failure onto callbacks for every
 * registered listener. Requests are only submitted between setActive(true) and setActive(false).
 * Each submitted request fires onLoadStart, and each finished or failed one fires onLoadFinish
 * before its result or error callback. Listener dispatch and activation are guarded by two
 * separate locks.
 */
package com.garnotec.wireleanelib.core;

import com.garnotec.android.sdk.app.EMCApplicationActivity;
import com.garnotec.android.sdk.app.EMCReceiver;
import com.garnotec.android.sdk.app.EMCService;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.poi.TariffRequest;
import com.garnotec.wireleanelib.app.poi.TariffResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.app.reservation.POIReservationCancelRequest;
import com.garnotec.wireleanelib.app.reservation.POIReservationResponse;
import com.garnotec.wireleanelib.app.reservation.POIReservationStartRequest;
import com.garnotec.wireleanelib.app.reservation.POIReservationUpdateRequest;
import com.garnotec.wireleanelib.app.reservation.ReservationError;
import com.garnotec.wireleanelib.app.reservation.WirelaneReservationService;
import com.garnotec.wireleanelib.app.session.SessionAuthorizationResponse;
import com.garnotec.wireleanelib.app.session.SessionError;
import com.garnotec.wireleanelib.app.session.SessionPullRequest;
import com.garnotec.wireleanelib.app.session.SessionResponse;
import com.garnotec.wireleanelib.app.session.SessionStartRequest;
import com.garnotec.wireleanelib.app.session.SessionStopRequest;
import com.garnotec.wireleanelib.app.session.WirelaneSessionService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.data.session.WirelaneSessionAuthorization;
import com.garnotec.wireleanelib.http.AppUrlApiBuilder;

import java.io.IOException;
import java.util.HashSet;

public class ChargingActivator extends RuntimeObjectBase implements EMCReceiver {

    // ==== Main interface data

    public enum Error {
        // Error codes carried by WirelaneRequestError (by ordinal)
        DEFAULT_ERROR,
        TARIFF_LOAD_ERROR,
        TARIFF_LIST_IS_EMPTY,
        SESSION_LIST_IS_EMPTY,
        SESSION_START_ERROR,
        SESSION_UPDATE_ERROR,
        SESSION_STOP_ERROR,
        NO_RESERVATION_FOR_POINT,
        MISSING_RFID_CARD;

        /**
         * Maps a code back to a constant by ordinal position, so inserting or reordering constants
         * changes every code. For example, code 3 gives SESSION_LIST_IS_EMPTY, while -1 or 9 (past
         * the nine constants) falls back to DEFAULT_ERROR.
         */
        public static Error valueOf(WirelaneRequestError e) {
            if ((e.getCode() >= 0) && (e.getCode() < values().length)) {
                return values()[e.getCode()];
            } else {
                return DEFAULT_ERROR;
            }
        }
    }

    /**
     * Listener contract. onLoadStart comes from executeRequest. The three on...Charging methods
     * come from tryStartSession. The result, error, payment and login methods come from the two
     * handle...OnMainThread methods, and each of those first sends onLoadFinish.
     */
    public interface ChargingActivatorCallbacks {
        void onComfortCharging(WirelaneChargingPoint chargingPoint, WirelaneChargingTariff tariff);

        void onDirectCharging(WirelaneChargingTariff tariff);

        void onExternalCharging(WirelaneChargingPoint chargingPoint, WirelaneChargingTariff tariff);

        void onTariffLoadFinish(ChargingActivator activator, WirelaneChargingTariff tariff);

        void onSessionAuthorize(ChargingActivator activator, WirelaneSessionAuthorization authorization);

        void onSessionStarted(ChargingActivator activator, WirelaneChargingSession session);

        void onSessionUpdate(ChargingActivator activator, WirelaneChargingSession session);

        void onSessionStopped(ChargingActivator activator, WirelaneChargingSession session);

        void onReservationUpdate(WirelanePOIReservation reservation);

        void onLoadStart(ChargingActivator activator);

        void onLoadFinish(ChargingActivator activator);

        void onLoadError(ChargingActivator activator, WirelaneRequestError e);

        void onPaymentRegister(ChargingActivator activator);

        void onUserLogin(ChargingActivator activator);

        EMCApplicationActivity getActivity();
    }

    // ==== Data

    private final HashSet<ChargingActivatorCallbacks> callbacks = new HashSet<ChargingActivatorCallbacks>();
    /**
     * Guards active, so the active check and submission in executeRequest cannot interleave with
     * setActive attaching or detaching receivers and cancelling requests.
     */
    private final Object execLock = new Object();
    /**
     * False until setActive(true) is called; while it is false, executeRequest drops requests
     * without calling any listener.
     */
    private boolean active = false;

    // ==== Interface

    public ChargingActivator()
    {
    }

    /**
     * The HashSet keeps each listener once, so adding the same listener twice registers it once,
     * and dispatch follows hash order rather than registration order.
     */
    public void addCallbacks(ChargingActivatorCallbacks callbacks)
    {
        synchronized (this.callbacks) {
            this.callbacks.add(callbacks);
        }
    }

    /**
     * Removing a listener that was never added leaves the set unchanged.
     */
    public void removeCallbacks(ChargingActivatorCallbacks callbacks)
    {
        synchronized (this.callbacks) {
            this.callbacks.remove(callbacks);
        }
    }

    public void setActive(boolean active)
    {
        synchronized (execLock) {
            
            // Repeated calls with the same value return at once, so this method never attaches the
            // receivers twice and never detaches them twice in a row.
            if (this.active == active)
                return;
    
            this.active = active;

            if (active) {
                WirelaneSessionService.shared().attachReceiver(this);
                WirelanePOIService.shared().attachReceiver(this);
                WirelaneReservationService.shared().attachReceiver(this);
            } else {
                // Pending session requests are cancelled before detaching, and listeners get
                // onLoadFinish here for the cancelled batch.
                int sessionCount = WirelaneSessionService.shared().cancelAllRequests(uuid());
                if (sessionCount > 0) {
                    invokeFinish();
                }
                WirelaneSessionService.shared().detachReceiver(uuid());

                int tariffCount = WirelanePOIService.shared().cancelAllRequests(uuid());
                // Two cancelled session requests plus one cancelled tariff request yield a single
                // onLoadFinish, not three.
                if (tariffCount > 0) {
                    // Only signal finish if it wasn't already signalled for cancelled session requests
                    if (sessionCount == 0) {
                        invokeFinish();
                    }
                }
                WirelanePOIService.shared().detachReceiver(uuid());

                WirelaneReservationService.shared().detachReceiver(uuid());
            }
        }
    }

    // ==== ChargingActivatorCallbacks dispatching
    private static abstract class CallbackInvoker
    {
        /**
         * Holds one listener call, so invokeCallback can apply it to every registered listener;
         * the activator argument is always this instance.
         */
        abstract void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks);
    }

    protected final void invokeFinish()
    {
        synchronized (callbacks) {
            for (ChargingActivatorCallbacks callbacks: callbacks) {
                callbacks.onLoadFinish(this);
            }
        }
    }

    protected final void invokeStart()
    {
        synchronized (callbacks) {
            for (ChargingActivatorCallbacks callbacks: callbacks) {
                callbacks.onLoadStart(this);
            }
        }
    }

    /**
     * Listeners are called while the set's monitor is held. A listener must not add or remove
     * listeners during dispatch, because changing a HashSet while it is iterated throws
     * ConcurrentModificationException.
     */
    protected final void invokeCallback(CallbackInvoker invoker)
    {
        synchronized (callbacks) {
            for (ChargingActivatorCallbacks callbacks: callbacks) {
                invoker.invokeCallback(this, callbacks);
            }
        }
    }

    // ==== Private interface

    protected final void executeRequest(EMCService service, EMCServiceRequest request)
    {
        // Holding execLock across the check and the async submit means a concurrent
        // setActive(false) runs either before it, so the request is dropped, or after the request
        // is already submitted.
        synchronized (execLock) {
    
            if (!active)
                return;
    
            // onLoadStart is sent before submission, so listeners see it before any result for
            // this request.
            invokeStart();
    
            service.executeRequestAsync(request, uuid());
        }
    }

    // ==== High level request interface

    // -- Tariffs
    public void loadPOITariff(final WirelaneChargingPoint chargingPoint)
    {
        // On success, listeners get onTariffLoadFinish with the first tariff, or onLoadError with
        // code 2 (TARIFF_LIST_IS_EMPTY) when the list is empty. On failure, they get code 1
        // (TARIFF_LOAD_ERROR).
        TariffRequest request = new TariffRequest(chargingPoint);

        executeRequest(WirelanePOIService.shared(), request);
    }

    public void tryStartSession(final WirelaneChargingPoint chargingPoint, final WirelaneChargingTariff tariff)
    {
        // Submits no request. It only routes the point and tariff to a listener callback chosen by
        // product type, and a null point or tariff returns silently.
        if ((chargingPoint == null) || (tariff == null))
            return;

        switch (tariff.getProduct_type()) {
            case DIRECT_CHARGING:
                // Direct charging reaches listeners only when the tariff has a price authorization
                // URL; otherwise nothing is called.
                if ((tariff.get_price_authorization_url() != null) && (callbacks != null)) {
                    invokeCallback(new CallbackInvoker() {
                        @Override
                        void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                        {
                            callbacks.onDirectCharging(tariff);
                        }
                    });
                }
                break;

            case COMFORT_CHARGING:
                if (callbacks != null) {
                    invokeCallback(new CallbackInvoker() {
                        @Override
                        void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                        {
                            callbacks.onComfortCharging(chargingPoint, tariff);
                        }
                    });
                }
                break;

            case EXTERNAL_CHARGING:
                if (callbacks != null) {
                    invokeCallback(new CallbackInvoker() {
                        @Override
                        void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                        {
                            callbacks.onExternalCharging(chargingPoint, tariff);
                        }
                    });
                }
                break;

            // Other product types are ignored
            default:
                break;
        }
    }

    // -- Sessions
    public void startSession(
        WirelaneChargingPoint chargingPoint,
        WirelaneChargingTariff tariff
    ) {
        // chargingPoint must be non-null because its id is read here. The request also carries the
        // app-internal session URL built for ActivityMap. Success gives onSessionStarted and
        // failure gives SESSION_START_ERROR.
        SessionStartRequest req = new SessionStartRequest(
                chargingPoint.getCharging_point_id(),
                tariff,
                AppUrlApiBuilder.getAppInternalSessionUrl(ActivityMap.class)
        );

        executeRequest(WirelaneSessionService.shared(), req);
    }

    public void updateSession(String sessionId)
    {
        // Success gives onSessionUpdate with the first session returned; failure gives
        // SESSION_UPDATE_ERROR.
        executeRequest(WirelaneSessionService.shared(), new SessionPullRequest(sessionId));
    }

    public void stopSession(String sessionId)
    {
        // Success gives onSessionStopped; failure gives SESSION_STOP_ERROR.
        executeRequest(WirelaneSessionService.shared(), new SessionStopRequest(sessionId));
    }

    // -- Reservations
    public void startReservation(WirelaneChargingPoint chargingPoint, WirelaneChargingTariff tariff)
    {
        // Success gives onReservationUpdate with the first reservation. Failure gives
        // MISSING_RFID_CARD or DEFAULT_ERROR, since reservation requests have no request-specific
        // code.
        POIReservationStartRequest req = new POIReservationStartRequest(chargingPoint, tariff);
        executeRequest(WirelaneReservationService.shared(), req);
    }

    public void updateReservation(WirelanePOIReservation any)
    {
        POIReservationUpdateRequest req = new POIReservationUpdateRequest(any);
        executeRequest(WirelaneReservationService.shared(), req);
    }

    public void cancelReservation(WirelanePOIReservation any)
    {
        POIReservationCancelRequest req = new POIReservationCancelRequest(any);
        executeRequest(WirelaneReservationService.shared(), req);
    }

    // ==== Request receiver interface

    @Override
    public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request, EMCServiceResponse response) throws IOException {
        return null;
    }

    @Override
    public EMCServiceResponse handleFailedRequestOnExecutorThread(EMCServiceRequest request, IOException e) throws IOException {
        return null;
    }

    @Override
    public void handleFinishedRequestOnMainThread(final EMCServiceRequest request, final EMCServiceResponse response) {
        // onLoadFinish comes before any result callback and is sent for every response, including
        // types that none of the branches below handle.
        invokeFinish();

        if (response instanceof TariffResponse) {
            final TariffResponse tariffResponse = (TariffResponse)response;
            // An empty tariff list is reported as an error rather than as a null tariff.
            if (tariffResponse.isEmpty()) {
                invokeCallback(new CallbackInvoker() {
                    @Override
                    void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                    {
                        callbacks.onLoadError(activator, new WirelaneRequestError(Error.TARIFF_LIST_IS_EMPTY.ordinal()));
                    }
                });
            } else {
                invokeCallback(new CallbackInvoker() {
                    @Override
                    void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                    {
                        callbacks.onTariffLoadFinish(activator, tariffResponse.firstTariff());
                    }
                });
            }
        }

        // START SESSION
        else if (response instanceof SessionAuthorizationResponse) {
            // Authorization responses are passed to listeners as they are, with no emptiness
            // check.
            invokeCallback(new CallbackInvoker() {
                @Override
                void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                {
                    callbacks.onSessionAuthorize(activator, ((SessionAuthorizationResponse)response).authorization);
                }
            });
        }
        else if (response instanceof SessionResponse) {
            final SessionResponse sessionResponse = (SessionResponse)response;
            // An empty session list is reported as code 3 (SESSION_LIST_IS_EMPTY), whichever
            // session request produced it.
            if (sessionResponse.isEmpty()) {
                invokeCallback(new CallbackInvoker() {
                    @Override
                    void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                    {
                        callbacks.onLoadError(activator, new WirelaneRequestError(Error.SESSION_LIST_IS_EMPTY.ordinal()));
                    }
                });
            } else {
                // The originating request type picks the callback; a SessionResponse to any other
                // request type reaches no listener method.
                invokeCallback(new CallbackInvoker() {
                    @Override
                    void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                    {
                        // Create
                        if (request instanceof SessionStartRequest) {
                            callbacks.onSessionStarted(activator, sessionResponse.firstSession());
                        }
                        // Update
                        else if (request instanceof SessionPullRequest) {
                            callbacks.onSessionUpdate(activator, sessionResponse.firstSession());
                        }
                        // Stop
                        else if (request instanceof SessionStopRequest) {
                            callbacks.onSessionStopped(activator, sessionResponse.firstSession());
                        }
                    }
                });
            }
        }

        // RESERVATION
        else if (response instanceof POIReservationResponse) {
            final POIReservationResponse reservationResponse = (POIReservationResponse)response;

            invokeCallback(new CallbackInvoker() {
                @Override
                void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                {
                    callbacks.onReservationUpdate(reservationResponse.first());
                }
            });
        }
    }

    @Override
    public void handleFailedRequestOnMainThread(final EMCServiceRequest request, final IOException cause) {
        // As with successes, onLoadFinish comes first for every failure.
        invokeFinish();

        // The payment and login causes are checked first and take priority over the request type;
        // those failures never produce onLoadError.
        if (SessionError.NO_PAYMENT_METHOD.equals(cause)) {
            invokeCallback(new CallbackInvoker() {
                @Override
                void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                {
                    callbacks.onPaymentRegister(activator);
                }
            });
        } else if (SessionError.LOGIN_REQUIRED.equals(cause)) {
            invokeCallback(new CallbackInvoker() {
                @Override
                void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                {
                    callbacks.onUserLogin(activator);
                }
            });
        } else {
            final Error error;

            // Tariffs
            if (request instanceof TariffRequest) {
                error = Error.TARIFF_LOAD_ERROR;
            }

            // Sessions
            else if (request instanceof SessionStartRequest) {
                error = Error.SESSION_START_ERROR;
            } else if (request instanceof SessionPullRequest) {
                error = Error.SESSION_UPDATE_ERROR;
            } else if (request instanceof SessionStopRequest) {
                error = Error.SESSION_STOP_ERROR;
            }

            // General
            else if (ReservationError.MISSING_RFID_CARD.equals(cause)) {
                error = Error.MISSING_RFID_CARD;
            } else {
                error = Error.DEFAULT_ERROR;
            }

            invokeCallback(new CallbackInvoker() {
                @Override
                void invokeCallback(ChargingActivator activator, ChargingActivatorCallbacks callbacks)
                {
                    // The constant's ordinal travels as the code together with the original cause,
                    // so Error.valueOf can recover it. For example, SESSION_STOP_ERROR travels as
                    // code 6.
                    callbacks.onLoadError(activator, new WirelaneRequestError(error.ordinal(), cause));
                }
            });
        }
    }
}
