/*
 * Models one charging session read from JSON. The serializer takes its field list from getMappings
 * and builds nested Address and tariff objects through createInstance. It then moves each value in
 * and out through setField and getField, keyed by the names in Fields. The raw server strings for
 * status, charging state and session type are stored unchanged and turned into the nested enums on
 * every read, so markNotResponding only has to rewrite the status string. The other helpers build
 * display values from the stored fields: truncated price and energy, two-digit duration parts,
 * dates parsed from offset-stamped strings, a status colour and a cached search string.
 */
package com.garnotec.wireleanelib.data.session;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.data.location.Address;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.json.JSONSerializer;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.ObjectSerializer;
import com.garnotec.android.sdk.lang.RuntimeObjectBase;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.lang.SerializationException.ErrorCode;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.SafeValue;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WirelaneChargingSession extends RuntimeObjectBase implements SerializableObject
{
	/**
	 * Pattern used by getIsoDate to parse creation, begin and end strings. The quoted T is a
	 * literal separator, and ZZZ expects a numeric offset such as +0100, so an offset written with
	 * a colon or as a bare Z fails to parse.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";

	/**
	 * Parsed from the raw charging_state string on each getChargingState call. getStatusColor uses
	 * its colour name only while the session status is STARTED.
	 */
	public  enum  ChargingState {

		CHARGING,
		CHARGE_SUSPENDED,
		ENDING_CHARGE,
		END_CHARGE,
		UNDEFINED;

		public static ChargingState stateOf(String valueString) {

			// Lower-casing with Locale.ROOT makes the match case-insensitive and independent of
			// the device locale. For example, "Charge_Suspended" becomes "charge_suspended" and
			// maps to CHARGE_SUSPENDED. Any text that matches no case falls to UNDEFINED.
			String state = SafeValue.ofString(valueString).toLowerCase(Locale.ROOT);
			switch (state) {
				case "charging":
					return CHARGING;
				case "charge_suspended":
					return CHARGE_SUSPENDED;
				case "ending_charge":
					return ENDING_CHARGE;
				case "end_charge":
					return END_CHARGE;
				default:
					return UNDEFINED;
			}
		}

		/**
		 * Returns a colour key, not a colour. getStatusColor resolves the key through the cached
		 * colour set.
		 */
		public String getColorName() {

			switch (this) {
				case CHARGING:
					return "charging_color_charging";
				case CHARGE_SUSPENDED:
					return "charging_color_suspended";
				case ENDING_CHARGE:
					return "charging_color_ending";
				case END_CHARGE:
					return "charging_color_end";
			}
			// Reached only by UNDEFINED, which has no case above.
			return "app_highlight";
		}

		public String getTitle() {

			switch (this) {
				case CHARGING:
					return ResourceUtils.getLocalizedString("charging_text_state_charging");
				case CHARGE_SUSPENDED:
					return ResourceUtils.getLocalizedString("charging_text_state_suspended");
				case ENDING_CHARGE:
					return ResourceUtils.getLocalizedString("charging_text_state_ending");
				case END_CHARGE:
					return ResourceUtils.getLocalizedString("charging_text_state_end");
			}
			// UNDEFINED gets an empty title rather than a localized string.
			return "";
		}

	}

	/**
	 * Keys that setField, getField, createInstance and JSON_MAPPINGS compare against
	 * FieldMapping.FieldName. Only AUTHORIZATION_ID, PROCESS_BEGIN and CHARGING_TARIFF are literal
	 * strings.
	 */
	public static final class Fields
	{
		public static final String AUTHORIZATION_ID = "identification";
		public static final String PROCESS_BEGIN = "process_begin";

		/**
		 * The remaining keys are read from string resources when Fields is first initialised, so
		 * resources must be reachable by then. The if-chains compare keys in their own order, so
		 * if two resources held the same text, the earlier branch would win.
		 */
		public static final String CHARGING_STATION = ResourceUtils.getString(R.string.data_charging_session_charging_station);
		public static final String AUTHORIZE = ResourceUtils.getString(R.string.data_charging_session_authorize);

		public static final String SESSION_ID = ResourceUtils.getString(R.string.data_charging_session_session_id);
		public static final String CHARGING_STATION_ID = ResourceUtils.getString(R.string.data_charging_session_charging_station_id);
		public static final String CHARGING_POINT_ID = ResourceUtils.getString(R.string.data_charging_session_charging_point_id);
		public static final String CHARGE_POINT_ID = ResourceUtils.getString(R.string.data_charging_session_charge_point_id);
		public static final String TARIFF = ResourceUtils.getString(R.string.data_charging_session_tariff);
		public static final String EVSEID = ResourceUtils.getString(R.string.data_charging_session_evseid);
		public static final String DISPLAY_ID = ResourceUtils.getString(R.string.data_charging_session_display_id);
		public static final String CPO_CREATED = ResourceUtils.getString(R.string.data_charging_session_cpo_created);
		public static final String ORGANISATION = ResourceUtils.getString(R.string.data_charging_session_organisation);
		public static final String EMP = ResourceUtils.getString(R.string.data_charging_session_emp);
		public static final String TYPE = ResourceUtils.getString(R.string.data_charging_session_type);
		public static final String PLUG_TYPE = ResourceUtils.getString(R.string.data_charging_session_plug_type);
		public static final String SCM_TRANSACTION_BEGIN = ResourceUtils.getString(R.string.data_charging_session_scm_transaction_begin);
		public static final String CHARGING_TYPE = ResourceUtils.getString(R.string.data_charging_session_charging_type);
		public static final String PRICE = ResourceUtils.getString(R.string.data_charging_session_price);
		public static final String CURRENCY = ResourceUtils.getString(R.string.data_charging_session_currency);
		public static final String CHARGING_SESSION_TYPE = ResourceUtils.getString(R.string.data_charging_session_charging_session_type);
		public static final String STATUS = ResourceUtils.getString(R.string.data_charging_session_status);
		public static final String CREATION_DATE = ResourceUtils.getString(R.string.data_charging_session_creation_date);
		public static final String UPDATE_DATE = ResourceUtils.getString(R.string.data_charging_session_update_date);
		public static final String ADDRESS = ResourceUtils.getString(R.string.data_charging_session_address);
		public static final String DURATION = ResourceUtils.getString(R.string.data_charging_session_duration);
		public static final String BEGIN_DATE = ResourceUtils.getString(R.string.data_charging_session_begin_charging);
		public static final String END_DATE = ResourceUtils.getString(R.string.data_charging_session_process_end_charging);
		public static final String CUSTOMER_MESSAGE = ResourceUtils.getString(R.string.data_charging_session_customer_message);
		public static final String CHARGING_TARIFF = "charging_tariff";
		public static final String KWH = ResourceUtils.getString(R.string.data_charging_session_kwh);
		public static final String CHARGING_STATE  = ResourceUtils.getString(R.string.data_charging_session_charging_state);
	}

	 protected String session_id;
	 protected String charging_station_id;
	 protected Address address;
	 protected String charging_point_id;
	 protected String charge_point_id;
	protected String tariff;
	protected String evseid;
	protected String display_id;
	protected Boolean cpo_created;
	 protected String organisation;
	 protected String emp;
	 protected String type;
	protected String plug_type;
	protected String scm_transaction_begin;
	protected String charging_type;
	protected Double price;
	protected String currency;
	protected String charging_session_type;
	protected String status;
	protected String creation_date;
	protected String update_date;
	protected Integer duration;
	protected String begin_date;
	protected String end_date;
	/**
	 * Kept as the raw server string; getChargingState parses it again on every call.
	 */
	private String charging_state = "";
	private Double kwh;
	/**
	 * Not part of any mapping, so it is never serialized; it is set only through setLogo.
	 */
	private Bitmap logo = null;
	private WirelaneChargingTariff chargingTariff = null;
	/**
	 * Cache filled on the first getSearchString call that finds it empty.
	 */
	private String searchString;
	private String authorization_id = "";
	/**
	 * Holds the construction time until a mapped process_begin value replaces it.
	 */
	private Date process_begin = new Date();

	/**
	 * Each branch casts value to the field's declared type, so a value of another type throws
	 * ClassCastException. A name that matches no key throws UNDEFINED_FIELD. logo and searchString
	 * have no branch and cannot be set this way.
	 */
	@Override
	public void setField(FieldMapping field, Object value) throws SerializationException
	{
		if (Fields.SESSION_ID.equals(field.FieldName))
		{
			session_id = (String) value;
		} else if (Fields.CHARGING_STATION_ID.equals(field.FieldName))
		{
			charging_station_id = (String) value;
		} else if (Fields.CHARGING_POINT_ID.equals(field.FieldName))
		{
			charging_point_id = (String) value;
		} else if (Fields.CHARGE_POINT_ID.equals(field.FieldName))
		{
			charge_point_id = (String) value;
		} else if (Fields.TARIFF.equals(field.FieldName)) {
			tariff = (String) value;
		} else if (Fields.EVSEID.equals(field.FieldName)) {
			evseid = (String) value;
		} else if (Fields.DISPLAY_ID.equals(field.FieldName)) {
			display_id = (String) value;
		} else if (Fields.CPO_CREATED.equals(field.FieldName)) {
			cpo_created = (Boolean) value;
		} else if (Fields.ORGANISATION.equals(field.FieldName)) {
			organisation = (String) value;
		} else if (Fields.EMP.equals(field.FieldName)) {
			emp = (String) value;
		} else if (Fields.TYPE.equals(field.FieldName)) {
			type = (String) value;
		} else if (Fields.PLUG_TYPE.equals(field.FieldName)) {
			plug_type = (String) value;
		} else if (Fields.SCM_TRANSACTION_BEGIN.equals(field.FieldName)) {
			scm_transaction_begin = (String) value;
		} else if (Fields.CHARGING_TYPE.equals(field.FieldName)) {
			charging_type = (String) value;
		} else if (Fields.PRICE.equals(field.FieldName)) {
			price = (Double) value;
		} else if (Fields.CURRENCY.equals(field.FieldName)) {
			currency = (String) value;
		} else if (Fields.CHARGING_SESSION_TYPE.equals(field.FieldName)) {
			charging_session_type = (String) value;
		} else if (Fields.STATUS.equals(field.FieldName)) {
			status = (String) value;
		} else if (Fields.CREATION_DATE.equals(field.FieldName)) {
			creation_date = (String) value;
		} else if (Fields.UPDATE_DATE.equals(field.FieldName)) {
			update_date = (String) value;
		} else if (Fields.ADDRESS.equals(field.FieldName)) {
			address = (Address) value;
		} else if (Fields.DURATION.equals(field.FieldName)) {
			duration = (Integer) value;
		} else if (Fields.END_DATE.equals(field.FieldName)) {
			end_date = (String) value;
		} else if (Fields.BEGIN_DATE.equals(field.FieldName)) {
			begin_date = (String) value;
		} else if (Fields.CHARGING_TARIFF.equals(field.FieldName)) {
			chargingTariff = (WirelaneChargingTariff) value;
		} else if (Fields.KWH.equals(field.FieldName)) {
			kwh = (Double) value;
		} else if (Fields.AUTHORIZATION_ID.equals(field.FieldName)) {
			authorization_id = (String) value;
		} else if (Fields.CHARGING_STATE.equals(field.FieldName)) {
			charging_state = (String) value;
		} else if (Fields.PROCESS_BEGIN.equals(field.FieldName)) {
			process_begin = (Date) value;
		} else
		{
			throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
		}
	}

	/**
	 * Mirrors setField key for key. It returns the stored objects as they are, so null comes back
	 * for unset optional fields.
	 */
	@Override
	public Object getField(FieldMapping field) throws SerializationException
	{
		if (Fields.SESSION_ID.equals(field.FieldName))
		{
			return session_id;
		} else if (Fields.CHARGING_STATION_ID.equals(field.FieldName))
		{
			return charging_station_id;
		} else if (Fields.CHARGING_POINT_ID.equals(field.FieldName))
		{
			return charging_point_id;
		} else if (Fields.CHARGE_POINT_ID.equals(field.FieldName))
		{
			return charge_point_id;
		} else if (Fields.TARIFF.equals(field.FieldName))
		{
			return tariff;
		} else if (Fields.EVSEID.equals(field.FieldName))
		{
			return evseid;
		} else if (Fields.DISPLAY_ID.equals(field.FieldName))
		{
			return display_id;
		} else if (Fields.CPO_CREATED.equals(field.FieldName))
		{
			return cpo_created;
		} else if (Fields.ORGANISATION.equals(field.FieldName))
		{
			return organisation;
		} else if (Fields.EMP.equals(field.FieldName))
		{
			return emp;
		} else if (Fields.TYPE.equals(field.FieldName))
		{
			return type;
		} else if (Fields.PLUG_TYPE.equals(field.FieldName))
		{
			return plug_type;
		} else if (Fields.SCM_TRANSACTION_BEGIN.equals(field.FieldName))
		{
			return scm_transaction_begin;
		} else if (Fields.CHARGING_TYPE.equals(field.FieldName))
		{
			return charging_type;
		} else if (Fields.PRICE.equals(field.FieldName))
		{
			return price;
		} else if (Fields.CURRENCY.equals(field.FieldName))
		{
			return currency;
		} else if (Fields.CHARGING_SESSION_TYPE.equals(field.FieldName))
		{
			return charging_session_type;
		} else if (Fields.STATUS.equals(field.FieldName))
		{
			return status;
		} else if (Fields.CREATION_DATE.equals(field.FieldName))
		{
			return creation_date;
		} else if (Fields.UPDATE_DATE.equals(field.FieldName))
		{
			return update_date;
		} else if (Fields.DURATION.equals(field.FieldName))
		{
			return duration;
		} else if (Fields.ADDRESS.equals(field.FieldName))
		{
			return address;
		} else if (Fields.BEGIN_DATE.equals(field.FieldName))
		{
			return begin_date;
		} else if (Fields.END_DATE.equals(field.FieldName))
		{
			return end_date;
		} else if (Fields.CHARGING_TARIFF.equals(field.FieldName))
		{
			return chargingTariff;
		} else if (Fields.KWH.equals(field.FieldName))
		{
			return kwh;
		} else if (Fields.AUTHORIZATION_ID.equals(field.FieldName))
		{
			return authorization_id;
		} else if (Fields.CHARGING_STATE.equals(field.FieldName))
		{
			return charging_state;
		} else if (Fields.PROCESS_BEGIN.equals(field.FieldName))
		{
			return process_begin;
		} else
		{
			throw new SerializationException(ErrorCode.UNDEFINED_FIELD, field.FieldName);
		}
	}

	@Override
	public FieldMapping[] getMappings(ObjectSerializer<?> serializer) throws SerializationException
	{
		// JSON is the only format with a mapping table; every other serializer gets
		// UNSUPPORTED_FORMAT.
		if (serializer instanceof JSONSerializer)
		{
			return JSON_MAPPINGS;
		} else
		{
			throw new SerializationException(ErrorCode.UNSUPPORTED_FORMAT);
		}
	}

	/**
	 * Called for the two fields whose values are objects of their own. Any other name throws
	 * CANT_CREATE_INSTANCE.
	 */
	@Override
	public SerializableObject createInstance(FieldMapping field) throws SerializationException
	{
		if (Fields.ADDRESS.equals(field.FieldName))
		{
			return new Address();
		} else if (Fields.CHARGING_TARIFF.equals(field.FieldName)) {
			return new WirelaneChargingTariff();
		} else
		{
			throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
		}
	}

	@Override
	public SerializableObject[] createArray(FieldMapping field, int size) throws SerializationException
	{
		// Throws for every field, so no mapping here may expect an array value.
		throw new SerializationException(ErrorCode.CANT_CREATE_INSTANCE, field.FieldName);
	}

	/**
	 * Only the session id is required; every other key is optional. Address is mapped inline
	 * rather than as a separate optional object. The declared classes must agree with the casts in
	 * setField, for example Double for KWH and PRICE and Integer for DURATION.
	 */
	private static final FieldMapping[] JSON_MAPPINGS = FieldMapping.Builder.merge(FieldMapping.Builder.req(String.class, Fields.SESSION_ID),
                                                                                   FieldMapping.Builder.opt(String.class, Fields.CHARGING_STATION_ID, Fields.CHARGING_POINT_ID, Fields.CHARGE_POINT_ID, Fields.TARIFF, Fields.EVSEID,
                                                                                                            Fields.DISPLAY_ID, Fields.ORGANISATION, Fields.EMP, Fields.TYPE,
                                                                                                            Fields.PLUG_TYPE, Fields.SCM_TRANSACTION_BEGIN,
                                                                                                            Fields.CHARGING_TYPE,
                                                                                                            Fields.CURRENCY, Fields.CHARGING_SESSION_TYPE,
                                                                                                            Fields.STATUS, Fields.CREATION_DATE, Fields.UPDATE_DATE, Fields.BEGIN_DATE, Fields.END_DATE, Fields.AUTHORIZATION_ID,
                                                                                                            Fields.CHARGING_STATE),
                                                                                   FieldMapping.Builder.opt(WirelaneChargingTariff.class, Fields.CHARGING_TARIFF),
                                                                                   FieldMapping.Builder.opt(Boolean.class, Fields.CPO_CREATED),
                                                                                   FieldMapping.Builder.opt(Double.class, Fields.KWH),
                                                                                   FieldMapping.Builder.opt(Integer.class, Fields.DURATION),
                                                                                   FieldMapping.Builder.opt(Double.class, Fields.PRICE),
                                                                                   FieldMapping.Builder.inline(Address.class, Fields.ADDRESS),
                                                                                   FieldMapping.Builder.opt(Date.class, Fields.PROCESS_BEGIN));

	// --- Helper ---

    public enum SessionType {

        DEFAULT,
        DIRECT_CHARGING;

        public static SessionType typeOf(String valueString) {

            // Lower-cased with Locale.ROOT, so "DIRECT_CHARGING" also gives DIRECT_CHARGING.
            // Everything else, including an empty string, is DEFAULT.
            String type = SafeValue.ofString(valueString).toLowerCase(Locale.ROOT);
            switch (type) {
                case "direct_charging":
                    return DIRECT_CHARGING;
                default:
                    return DEFAULT;
            }
        }

    }

	/**
	 * Parsed from the raw status string. getStatusColor and the session-level isActive branch on
	 * it.
	 */
	public enum SessionState
	{
        AUTHORIZATION_PENDING,
        START_PENDING,
		STARTED,
        STOP_PENDING,
		STOPPED,
		CLOSED,
		ERROR,
		NOT_RESPONDING,
		UNKNOWN;


		/**
		 * equalsIgnoreCase is called on the literal, so a null argument matches nothing and yields
		 * UNKNOWN rather than throwing. Unrecognised text also yields UNKNOWN.
		 */
		public static SessionState statusOf(String valueString)
		{
			if ("AUTHORIZATION_PENDING".equalsIgnoreCase(valueString))
			{
				return AUTHORIZATION_PENDING;
			} else if ("START_PENDING".equalsIgnoreCase(valueString))
			{
				return START_PENDING;
			} else if ("STARTED".equalsIgnoreCase(valueString))
			{
				return STARTED;
			} else if ("STOP_PENDING".equalsIgnoreCase(valueString))
			{
				return STOP_PENDING;
			} else if ("STOPPED".equalsIgnoreCase(valueString))
			{
				return STOPPED;
			} else if ("CLOSED".equalsIgnoreCase(valueString))
			{
				return CLOSED;
			} else if ("ERROR".equalsIgnoreCase(valueString))
			{
				return ERROR;
            } else if ("NOT_RESPONDING".equalsIgnoreCase(valueString))
            {
                return NOT_RESPONDING;
            }
			return UNKNOWN;
		}

		/**
		 * Inverse of statusOf: each constant maps to its own name, so statusOf(serverValueOf(s))
		 * returns s. A null state throws NullPointerException at the switch.
		 */
		public static String serverValueOf(SessionState state)
		{
			switch (state)
			{
                case AUTHORIZATION_PENDING:
                    return "AUTHORIZATION_PENDING";
                case START_PENDING:
                    return "START_PENDING";
                case STARTED:
                    return "STARTED";
                case STOP_PENDING:
                    return "STOP_PENDING";
                case STOPPED:
                    return "STOPPED";
                case CLOSED:
                    return "CLOSED";
                case ERROR:
                    return "ERROR";
                case NOT_RESPONDING:
                    return "NOT_RESPONDING";
				case UNKNOWN:
				default:
					return "UNKNOWN";
			}
		}

		/**
		 * True only for the three *_PENDING constants.
		 */
		public boolean isPending()
		{
			switch (this) {
                case AUTHORIZATION_PENDING:
                case START_PENDING:
                case STOP_PENDING:
				return true;
			default:
				return false;
			}
		}

        public boolean isRunning()
        {
            return this == STARTED;
        }

		/**
		 * Counts pending states and STARTED only. NOT_RESPONDING is not active here, although the
		 * session-level isActive below does count it.
		 */
		public boolean isActive() {
			return isPending() || isRunning();
		}

	}


	/**
	 * Pending states share the charging colour. STOPPED and CLOSED share the finished colour, and
	 * ERROR has its own. Each lookup goes through the cached colour set for the running app.
	 */
	public int getStatusColor() {

		switch(getStatus()) {
            case AUTHORIZATION_PENDING:
            case START_PENDING:
            case STOP_PENDING:
                return CustomColorSet.cached(WirelaneApp.i()).getColor("charging_color_charging");
			case STARTED:
				// While running, the finer charging state picks the colour. For example,
				// CHARGE_SUSPENDED resolves the key "charging_color_suspended". An UNDEFINED state
				// falls back to the plain charging colour.
				if (getChargingState() != ChargingState.UNDEFINED) {
					return CustomColorSet.cached(WirelaneApp.i()).getColor(getChargingState().getColorName());
				} else {
					return CustomColorSet.cached(WirelaneApp.i()).getColor("charging_color_charging");
				}
			case STOPPED:
			case CLOSED:
				return CustomColorSet.cached(WirelaneApp.i()).getColor("charging_color_finished");
			case ERROR:
				return CustomColorSet.cached(WirelaneApp.i()).getColor("charging_color_error");
		}

		// NOT_RESPONDING and UNKNOWN have no case above and end up black.
		return Color.BLACK;
	}

	// --- Getter ---

	public String getSessionId()
	{
		return SafeValue.ofString(session_id);
	}

    /**
     * Keeps at most the first eight characters. For example, "abcdef1234" becomes "abcdef12", and
     * a shorter id is returned whole.
     */
    public String getFormattedSessionId() {
        String sessionId = getSessionId();
        if (sessionId.length() >= 8) {
            sessionId = sessionId.substring(0, 8);
        }
        return sessionId;
    }

	/**
	 * Returned as stored, without the SafeValue wrapping that the neighbouring getters apply.
	 */
	public String getCharging_station_id()
	{
		return charging_station_id;
	}

	public String getCharging_point_id()
	{
		return SafeValue.ofString(charging_point_id);
	}

	public String getCharge_point_id()
	{
		return SafeValue.ofString(charge_point_id);
	}

	public String getTariff()
	{
		return tariff;
	}

	public String getEvseid()
	{
		return SafeValue.ofString(evseid);
	}

	public String getDisplay_id()
	{
		return display_id;
	}

	public String getOrganisation()
	{
		return organisation;
	}

	public String getEmp()
	{
		return SafeValue.ofString(emp);
	}

	public String getType()
	{
		return type;
	}

	public String getPlug_type()
	{
		return plug_type;
	}

	public String getScm_transaction_begin()
	{
		return scm_transaction_begin;
	}

	public String getCharging_type()
	{
		return charging_type;
	}

	public Double getPrice()
	{
		return price;
	}

	public String getCurrency()
	{
		return SafeValue.ofString(currency);
	}

	public String getCharging_session_type()
	{
		return charging_session_type;
	}

	/**
	 * The enum is recomputed from the raw string on each call. An unrecognised or missing status
	 * reads as UNKNOWN.
	 */
	public SessionState getStatus()
	{
		return SessionState.statusOf(status);
	}

	public void markNotResponding()
    {
        // Stores the server spelling, so getStatus then reports NOT_RESPONDING, isActive stays
        // true, and getStatusColor returns black.
        status = SessionState.serverValueOf(SessionState.NOT_RESPONDING);
    }

	public Date getCreation_date()
	{
		// Parsed again on every call. The result is null when the string is empty or does not
		// match DATE_FORMAT.
		return getIsoDate(creation_date);
	}

	public String getUpdate_date()
	{
		return update_date;
	}

    public Address getAddress()
    {
        return address;
    }

	public Integer getDuration() {
		return duration;
	}

	// Helper

	public SessionType getSessionType() {
		// Parsed from the raw string on each call. Any value other than a case-insensitive
		// "direct_charging" gives DEFAULT.
		return SessionType.typeOf(charging_session_type);
	}

	public String getFormattedPrice() {
		// A missing, zero or negative price all show "-", and no currency is appended.
		if ( price == null || price <= 0) return "-";
		final NumberFormat currencyFormat;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator(',');
		// Only the decimal separator is overridden, and the pattern has no grouping. For example,
		// 1234.5 shows as "1234,500" followed by the currency.
		currencyFormat = new DecimalFormat("0.000", otherSymbols);
		// Rounding DOWN truncates instead of rounding. For example, 12.3456 with currency "EUR"
		// gives "12,345 EUR", not "12,346 EUR".
		currencyFormat.setRoundingMode(RoundingMode.DOWN);
		return currencyFormat.format(price)+" "+SafeValue.ofString(currency);
	}

	public String getFormattedKwh() {
		// Null, zero or non-positive values show "-". The value is cut to one decimal with a
		// comma, e.g. 7.89 gives "7,8 kWh".
		if ( kwh == null || kwh <= 0) return "-";
		final NumberFormat kwhFormat;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator(',');
		// No grouping here either, so 1234.56 gives "1234,5 kWh".
		kwhFormat = new DecimalFormat("0.0", otherSymbols);
		kwhFormat.setRoundingMode(RoundingMode.DOWN);
		return kwhFormat.format(kwh)+" kWh";
	}

	/**
	 * Price comes first and kWh second, joined by a newline only when both are positive, e.g.
	 * "12,345 EUR\n7,8 kWh". The result is "-" only when neither is positive.
	 */
	public String getFormattedKwhAndPrice() {
		StringBuilder formatedString = new StringBuilder();

		// Tests the same condition under which getFormattedPrice would return "-", so that
		// placeholder never enters a combined string.
		if ( price != null && price > 0 ) {
			formatedString.append(getFormattedPrice());
		}

		if ( kwh != null && kwh > 0 ) {
			if ( formatedString.length() > 0 ) {
				formatedString.append("\n");
			}
			formatedString.append(getFormattedKwh());
		}

		if (formatedString.length() == 0 ) {
			formatedString.append("-");
		}

		return formatedString.toString();
	}

	public String getFormattedDurationHours() {
		// Anything under 60, including negatives, shows "00". Otherwise integer division gives the
		// whole hours. For example, 135 gives "02", and 6000 gives the three-digit "100".
		if (duration == null || duration < 60 ) return "00";
		return String.format(Locale.US, "%02d", (int) duration / 60);
	}

	public String getFormattedDurationMinutes() {
		// Only null and exactly zero take this shortcut; a negative value reaches the formatting
		// below.
		if (duration == null || duration == 0) return "00";

		if ( duration < 60 ) {
			return String.format(Locale.US, "%02d", duration);
		} else {
			// The remainder after whole hours. For example, 135 gives "15", which pairs with "02"
			// from getFormattedDurationHours.
			return String.format(Locale.US, "%02d", duration%60);
		}
	}

	/**
	 * Medium date style in the device's default locale, date only with no time. A null date shows
	 * "-".
	 */
	protected String formatDateString(Date date) {
		String dateString = "-";
		if ( date != null) {
			dateString =  DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
		}
		return dateString;
	}

	/**
	 * Returns null for an empty or null string and for text that does not parse. Callers such as
	 * formatDateString turn that null into "-".
	 */
	protected Date getIsoDate(String dateString)
	{
		if (!TextUtils.isEmpty(dateString))
		{
			try
			{
				// A new formatter per call means no SimpleDateFormat instance is shared between
				// threads. The default locale only matters for text fields, and this numeric
				// pattern has none.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
				return sdf.parse(dateString);
			} catch (ParseException e)
			{
				// The parse failure is logged and the method falls through to return null.
				ServiceLog.e("ChargingSession", e);
			}
		}
		return null;
	}

	public Date getBeginDate() {
		return getIsoDate(begin_date);
	}

	public Date getEndDate() {
		return getIsoDate(end_date);
	}

	public String getFormattedBeginDate() {
		return formatDateString(getBeginDate());
	}

	public String getFormattedEndDate() {
		return formatDateString(getEndDate());
	}

	/**
	 * Unlike SessionState.isActive, this also counts NOT_RESPONDING as active, so a session marked
	 * by markNotResponding is still treated as ongoing. STOPPED, CLOSED, ERROR and UNKNOWN are
	 * inactive.
	 */
	public boolean isActive() {
		SessionState state = getStatus();
		switch (state) {
            case AUTHORIZATION_PENDING:
            case START_PENDING:
			case STARTED:
            case STOP_PENDING:
            case NOT_RESPONDING:
				return true;
			case STOPPED:
			case CLOSED:
			case ERROR:
			case UNKNOWN:
			default:
				return false;
		}
	}

	public String getSearchString() {
		// Once a non-empty value is built, it is reused. Later changes to the address, dates,
		// price or ids are not reflected.
		if ( !TextUtils.isEmpty(searchString) ) {
			return searchString;
		}
		// Concatenates display strings with no separator. getAddress() must not be null here, or
		// toString throws NullPointerException. The formatted dates and price add "-" when their
		// values are missing.
		searchString = getAddress().toString() + getFormattedBeginDate() + getFormattedEndDate() + getFormattedPrice() + getCharge_point_id() + getEvseid() + getCharging_point_id();
		return searchString;
	}

	public Bitmap getLogo() {
		return logo;
	}

	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	public WirelaneChargingTariff getChargingTariff() {
		return chargingTariff;
	}

	public void setChargingTariff(WirelaneChargingTariff chargingTariff) {
		this.chargingTariff = chargingTariff;
	}

	public String getAuthorization_id() {
		return SafeValue.ofString(authorization_id);
	}

	public ChargingState getChargingState() {
		return ChargingState.stateOf(charging_state);
	}

	public Date getProcess_begin() {
		return process_begin;
	}

	/**
	 * cpo_created goes through SafeValue.ofBool before being returned, unlike the raw Boolean that
	 * getField hands to the serializer.
	 */
	public Boolean isCpo_created() {
		return SafeValue.ofBool(cpo_created);
	}
}
