/*
 * Holds a single charging point reservation as read from a JSON response. It maps server status
 * strings onto the Status and CancellationStatus enums and derives the state the UI needs. The
 * server time passed to the constructor must be set before expire_time is deserialized, because
 * setField uses it to turn the server expiry into a local end date. expiresIn, getFormattedExpiry
 * and nextAction all work against the current device clock. The lock window from update_date plus
 * wait_for is used to decide when a cancel action should wait. StatusDescriptor turns the combined
 * state into a title, colour, icon, animation speed and popup flag.
 */
package com.garnotec.wireleanelib.data.reservation;

import android.graphics.drawable.Drawable;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomGlyphSet;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.SafeValue;
import com.garnotec.wireleanelib.app.WirelaneApp;

import java.util.Date;
import java.util.Locale;

public final class WirelanePOIReservation
        extends RuntimeObjectBase
        implements SerializableObject {

    /**
     * JSON keys, shared by the mapping table and the switch statements in setField and getField.
     */
    final static class Fields {
        private static final String RESERVATION_ID       = "reservation_id";

        private static final String CHARGING_POINT_ID    = "charge_point_id";
        private static final String ORGANISATION         = "organisation";

        private static final String STATUS               = "status";
        private static final String CANCELLATION_STATUS  = "status_cancellation";

        private static final String UPDATE_DATE          = "update_date";
        private static final String WAIT_FOR             = "wait_for";
        private static final String EXPIRATION_TIME      = "expire_time";

    }

    /**
     * Reservation outcome as reported by the server, with serverValue holding the wire string.
     */
    public enum Status {
        ACCEPTED("accepted"),
        ACCEPTED_PENDING("accepted_pending"),
        NOT_SUPPORTED("not_supported"),
        ALREADY_RESERVED("already_reserved"),
        REJECTED("rejected"),
        OCCUPIED("occupied"),
        UNAVAILABLE("unavailable"),
        FAULTED("faulted"),
        TIMEOUT("timeout"),
        FULFILLED("fulfilled"),
        UNDEFINED("");
        public final String serverValue;
        Status(String serverValue) { this.serverValue = serverValue; }

        /**
         * The match ignores case, and any string that matches no constant, including null, yields
         * UNDEFINED.
         */
        public static Status statusOf(final String serverValue) {
            final Status stat = CollectionsUtils.find(values(), new CollectionsUtils.Filter<Status>() {
                @Override
                public boolean accept(Status element) {
                    return element.serverValue.equalsIgnoreCase(serverValue);
                }
            });
            if (stat == null) return UNDEFINED;
            else return stat;
        }
    }
    /**
     * Cancellation outcome, parsed from its own JSON field independently of Status, even though
     * some wire strings are the same.
     */
    public enum CancellationStatus {
        CANCELLED_PENDING("cancelled_pending"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        TIMEOUT("timeout"),
        NOT_SUPPORTED("not_supported"),
        UNDEFINED("");
        public final String serverValue;
        CancellationStatus(String serverValue) { this.serverValue = serverValue; }

        public static CancellationStatus statusOf(final String serverVal) {
            final CancellationStatus stat = CollectionsUtils.find(values(),
                    new CollectionsUtils.Filter<CancellationStatus>() {
                                @Override
                                public boolean accept(CancellationStatus element) {
                                    return element.serverValue.equalsIgnoreCase(serverVal);
                                }
                    }
            );
            if (stat == null) return UNDEFINED;
            else return stat;
        }


    }
    /**
     * reservation_id and expire_time are required, and every other field is optional. getMappings
     * supplies this table only for JSON serialization.
     */
    private static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(
            FieldMapping.Builder.req(String.class, Fields.RESERVATION_ID                       ),
            FieldMapping.Builder.opt(String.class, Fields.CHARGING_POINT_ID, Fields.ORGANISATION, Fields.STATUS, Fields.CANCELLATION_STATUS ),
            FieldMapping.Builder.req(Date.class,   Fields.EXPIRATION_TIME          ),
            FieldMapping.Builder.opt(Date.class,   Fields.UPDATE_DATE                          ),
            FieldMapping.Builder.opt(Integer.class,Fields.WAIT_FOR                             )
    );

    private String charging_point_id= "";
    private String reservation_id   = "";

    private Date expiration_time    = null;
    private String organisation     = "";
    private Status status           = Status.UNDEFINED;
    private Date update_date        = null;
    /**
     * When the server sends no wait_for, it stays 0, and getLocalLockDate then returns null.
     */
    private Integer wait_for        = 0;
    private CancellationStatus cancellation_status = CancellationStatus.UNDEFINED;

    /**
     * Reference server time used to compute how long is left until expire_time.
     */
    private Date server_time;
    /**
     * Stays null until an expire_time later than server_time is deserialized, and expiresIn then
     * returns 0.
     */
    private Date localEndDate;

    public WirelanePOIReservation( Date server_time) { this.server_time = server_time;  }

    /**
     * Rejects any serializer that is not a JSONSerializer with UNSUPPORTED_FORMAT.
     */
    @Override
    public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException {
        if (!(serializer instanceof JSONSerializer)){
            throw new SerializationException(
                    SerializationException.ErrorCode.UNSUPPORTED_FORMAT,
                    serializer.getClass().toString()
            );
        }

        return JSON_MAPPINGS;
    }

    /**
     * Enum fields are parsed from their strings, and unknown field names throw UNDEFINED_FIELD.
     */
    @Override
    public void setField(FieldMapping field, Object o) throws SerializationException {
        switch (field.FieldName){
            case Fields.CANCELLATION_STATUS:
                // An unknown string becomes UNDEFINED, not an exception.
                cancellation_status = CancellationStatus.statusOf((String)o);
                break;
            case Fields.CHARGING_POINT_ID:
                this.charging_point_id = (String)o;
                break;
            case Fields.STATUS:
                this.status = status.statusOf((String)o);
                break;
            case Fields.RESERVATION_ID:
                this.reservation_id = (String) o;
                break;
            case  Fields.ORGANISATION:
                this.organisation = (String)o;
                break;
            case Fields.EXPIRATION_TIME:
                this.expiration_time =(Date)o;
                // Translate the server-side expiry into local time using the remaining duration
                long endTS = this.expiration_time.getTime()- SafeValue.of(this.server_time,new Date(Long.MAX_VALUE)).getTime();
                // For example, expiry 12:15 minus server time 12:00 gives 900000 ms, so the local
                // end is device now plus 15 minutes, which makes any device clock offset
                // irrelevant. With a null server_time the fallback is Long.MAX_VALUE, endTS turns
                // negative and localEndDate is left unset.
                if (endTS>0)
                    this.localEndDate = new Date(new Date().getTime()+endTS);
                break;
            case Fields.UPDATE_DATE:
                this.update_date = (Date) o;
                break;
            case Fields.WAIT_FOR:
                this.wait_for = (Integer)o;
                break;
            default:
                throw new SerializationException(
                        SerializationException.ErrorCode.UNDEFINED_FIELD,
                        field.FieldName
                );
        }
    }

    /**
     * Enums are written back as their serverValue strings, so UNDEFINED is written as its own
     * serverValue.
     */
    @Override
    public Object getField(FieldMapping field) throws SerializationException {
        switch (field.FieldName){
            case Fields.CANCELLATION_STATUS:
                return cancellation_status.serverValue;
            case Fields.CHARGING_POINT_ID:
                return charging_point_id;
            case Fields.STATUS:
                return status.serverValue;
            case Fields.RESERVATION_ID:
                return reservation_id;
            case  Fields.ORGANISATION:
                return organisation;
            case Fields.EXPIRATION_TIME:
                return expiration_time;
            case Fields.UPDATE_DATE:
                return update_date;
            case Fields.WAIT_FOR:
                return wait_for;
            default:
                throw new SerializationException(
                        SerializationException.ErrorCode.UNDEFINED_FIELD,
                        field.FieldName
                );
        }
    }

    /**
     * Has no nested serializable objects, so any request to create one fails.
     */
    @Override
    public SerializableObject createInstance(FieldMapping field) throws SerializationException {
        throw new SerializationException(
                SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                field.FieldName
        );
    }

    @Override
    public SerializableObject[] createArray(FieldMapping field, int capacity) throws SerializationException {
        throw new SerializationException(
                SerializationException.ErrorCode.CANT_CREATE_INSTANCE,
                field.FieldName
        );    }

    public String getReservation_id() {return reservation_id;}

    public Date getLocalEndDate() { return localEndDate; }

    /**
     * Milliseconds left until the local end date, measured against the current clock. The value
     * goes negative after expiry and is 0 when there is no end date.
     */
    public long expiresIn(){
        final Date localEnd = getLocalEndDate();
        if (localEnd!=null) return localEnd.getTime()-(new Date()).getTime();
        else return 0;
    }

    /**
     * Whole seconds are used, so 125000 ms shows as "02:05 min" and 45000 ms as "00:45 min".
     * Anything under one second, including expired reservations, shows as "--:--". Minutes are
     * padded to at least two digits but are not capped.
     */
    public String getFormattedExpiry(){
        final long expInSeconds = expiresIn()/1000;
        final StringBuilder formated = new StringBuilder();
        if (expInSeconds>=60){
            formated.append(String.format(Locale.US, "%02d:%02d min", expInSeconds/60, expInSeconds%60));
        }
        else if(expInSeconds>0){
           formated.append(String.format(Locale.US, "00:%02d min", expInSeconds%60));
        }
        else formated.append("--:--");

        return  formated.toString();
    }

    /**
     * Time until which a pending request should not be retried: update_date plus wait_for seconds,
     * or null when either is missing or not positive.
     */
    private Date getLocalLockDate() {
        // The cast to long comes before the multiplication, so large wait_for values do not
        // overflow int.
        if (update_date!=null && SafeValue.ofInt(wait_for)>0)
                            return new Date(update_date.getTime()+(long)(wait_for)*1000);
        else return null;
    }

    public enum Action{
        START,CANCEL,WAIT,BLOCK
    }
    /**
     * Decides what the cancellation state allows. CANCELLED allows a new START, and REJECTED,
     * NOT_SUPPORTED and unknown states BLOCK. UNDEFINED and TIMEOUT allow CANCEL, and a pending
     * cancel WAITs while the lock window is still open.
     */
    private Action nextCancelAction() {
        switch (this.cancellation_status){
            case UNDEFINED:
                return Action.CANCEL;
            case CANCELLED:
                return Action.START;
            case CANCELLED_PENDING:
                final Date localLock = getLocalLockDate();

                // For example, update 12:00:00 with wait_for 30 and now 12:00:10 gives a lock at
                // 12:00:30, which is in the future, so the result is WAIT.
                if (localLock!=null && localLock.getTime()-(new Date()).getTime()>0)
                    return Action.WAIT;
                else return Action.CANCEL;
            case REJECTED: case NOT_SUPPORTED:
                return Action.BLOCK;
            case TIMEOUT:
                return Action.CANCEL;
            default:
                return Action.BLOCK;
        }
    }
    /**
     * Only ACCEPTED and ACCEPTED_PENDING reservations defer to the cancellation state. Every other
     * status, including UNDEFINED and FULFILLED, returns START.
     */
    public Action nextAction(){
        switch (this.status){
            case ACCEPTED:
                return nextCancelAction();
            case ACCEPTED_PENDING:
                final Action cancelAction = nextCancelAction();
                switch (cancelAction){
                    case CANCEL:
                        // A pending acceptance also holds back a CANCEL until the lock window has
                        // passed. Other cancel outcomes pass through unchanged.
                        final Date localLock = getLocalLockDate();

                        if (localLock!=null && localLock.getTime()-(new Date()).getTime()>0)
                            return Action.WAIT;
                        else return Action.CANCEL;
                    default:
                        return cancelAction;
                }
            default:
                return Action.START;
        }
    }

    /**
     * Drives the 500 ms animation in StatusDescriptor.
     */
    public boolean isPending(){
        return this.cancellation_status==CancellationStatus.CANCELLED_PENDING ||
                this.status ==Status.ACCEPTED_PENDING;
    }

    /**
     * Active means the status is accepted or accepted-pending and the cancellation status is
     * anything but CANCELLED.
     */
    public boolean isActive(){
        switch (this.status){
            case ACCEPTED:
                break;
            case ACCEPTED_PENDING:
                break;
            default:
                return false;
        }
        switch (this.cancellation_status){
            case CANCELLED:
                return false;
            default:
                return true;
        }
    }

    public CancellationStatus getCancellationStatus() {  return cancellation_status;  }

    public Status getStatus() {   return this.status;  }

    public Date getUpdate_date() { return update_date; }

    public String getCharging_point_id() { return charging_point_id; }

    /**
     * Immutable snapshot of how the reservation should be shown. For ACCEPTED the countdown text
     * is fixed when the descriptor is built, so callers must build a new one to refresh it.
     */
    public final static class StatusDescriptor {
        public final String title;
        public final String ciColorName;
        public final Drawable icon;
        public final long animationSpeed;
        public boolean popUp;

        StatusDescriptor(WirelanePOIReservation reservation){
            icon =  CustomGlyphSet.cached(WirelaneApp.i()).getGlyphDrawable("reservation");
            // 500 while a request or a cancellation is pending, otherwise 0.
            animationSpeed = (reservation.isPending())?500:0;

            // The cancellation state is checked first and wins. Only UNDEFINED falls through to
            // the reservation status switch below.
            switch (reservation.getCancellationStatus()){
                case CANCELLED:
                    title = ResourceUtils.getLocalizedString("reservation_cancelled");
                    ciColorName ="app_red";
                    popUp = true;
                    return;
                case REJECTED:
                    title = ResourceUtils.getLocalizedString("reservation_cancel_rejected");
                    ciColorName ="app_red";
                    popUp = true;
                    return;
                case TIMEOUT:
                    title = ResourceUtils.getLocalizedString("reservation_cancel_timeout");
                    ciColorName ="app_red";
                    popUp = true;
                    return;
                case NOT_SUPPORTED:
                    title = ResourceUtils.getLocalizedString("reservation_cancel_not_supported");
                    ciColorName ="app_red";
                    popUp = true;
                    return;
                case CANCELLED_PENDING:
                    title = ResourceUtils.getLocalizedString("reservation_cancel_pending");
                    ciColorName ="app_orange";
                    popUp = false;
                    return;
                default:
            }

            switch (reservation.getStatus()){
                case ACCEPTED:
                    // The title embeds the remaining time, for example the localized prefix plus
                    // "02:05 min".
                    title = ResourceUtils.getLocalizedString("reservation_till")
                            +" "+reservation.getFormattedExpiry();
                    ciColorName="app_green";
                    popUp = false;
                    return;
                case ACCEPTED_PENDING:
                    title = ResourceUtils.getLocalizedString("reservation_pending");
                    ciColorName="app_orange";
                    popUp=false;
                    return;
                case NOT_SUPPORTED:
                    title = ResourceUtils.getLocalizedString("reservation_not_supported");
                    ciColorName="app_red";
                    popUp = true;
                    return;
                case ALREADY_RESERVED:
                    title = ResourceUtils.getLocalizedString("reservation_already_reserved");
                    ciColorName="app_red";
                    popUp = true;
                    return;
                case REJECTED:
                    title = ResourceUtils.getLocalizedString("reservation_rejected");
                    ciColorName="app_red";
                    popUp = true;
                    return;
                case OCCUPIED:
                    title = ResourceUtils.getLocalizedString("reservation_occupied");
                    ciColorName="app_red";
                    popUp = true;
                    return;
                case UNAVAILABLE:
                    title = ResourceUtils.getLocalizedString("reservation_unavailable");
                    ciColorName="app_red";
                    popUp = true;
                    return;
                case FAULTED:
                    title = ResourceUtils.getLocalizedString("reservation_failed_message");
                    ciColorName="app_red";
                    popUp = true;
                    return;
                case TIMEOUT:
                    title = ResourceUtils.getLocalizedString("reservation_timeout");
                    ciColorName="app_red";
                    popUp = true;
                    return;
                // Reached for UNDEFINED and FULFILLED: no title, grey, no popup.
                default:
                    title = "";
                    ciColorName="app_grey";
                    popUp =false;
            }
        }
    }
    /**
     * Builds a new descriptor on each call, so its text and state reflect the current time and
     * fields.
     */
    public StatusDescriptor getStatusDescriptor(){
        return new StatusDescriptor(this);
    }
}
