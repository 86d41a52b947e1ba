/*
 * Runs RFID card and card-order operations against the HTTP API and turns JSON bodies into card
 * and order objects. executeRequest first refreshes the account token if it is due, then hands the
 * request to one private handler chosen by its type. Each handler builds an HTTP request with the
 * base API headers and runs it on the one shared executor. It returns a response object on success
 * and throws on a failed status. createObject supplies the instances that deserialize fills for
 * the three data types, and shared() gives one lazily created instance.
 */
package com.garnotec.wireleanelib.app.rfid;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.app.EMCSerializationService;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.lang.SerializableObject;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.net.HttpExecutor;
import com.garnotec.android.sdk.net.HttpHeader;
import com.garnotec.android.sdk.net.HttpRequest;
import com.garnotec.android.sdk.net.HttpResponse;
import com.garnotec.wireleanelib.app.account.AccountRefreshRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.core.WirelaneRequestError;
import com.garnotec.wireleanelib.data.rfid.PendingRFIDCardOrder;
import com.garnotec.wireleanelib.data.rfid.PlacedRFIDCardOrder;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;
import com.garnotec.wireleanelib.http.M2CApiUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WirelaneRFIDService extends EMCSerializationService {
	private final HttpExecutor httpExecutor;

	public WirelaneRFIDService() {
		super(1);
		this.httpExecutor = new HttpExecutor();
	}

	private static WirelaneRFIDService inst;
	/**
	 * Synchronized so that concurrent first calls create only one shared instance; the public
	 * constructor can still make others.
	 */
	public synchronized static WirelaneRFIDService shared() {
		if (inst==null) inst = new WirelaneRFIDService();
		return inst;
	}

	@Override
	protected SerializableObject createObject(final Class<? extends SerializableObject> clsObjType) throws SerializationException {
		// Called during deserialization to get an empty object of the requested class; any class
		// other than the three RFID data types fails with CANT_CREATE_INSTANCE, naming the class.
		if (RFIDCard.class.equals(clsObjType)) return new RFIDCard();
		else if (PlacedRFIDCardOrder.class.equals(clsObjType)) return new PlacedRFIDCardOrder();
		else if (PendingRFIDCardOrder.class.equals(clsObjType)) return new PendingRFIDCardOrder();
		else throw new SerializationException(SerializationException.ErrorCode.CANT_CREATE_INSTANCE, clsObjType.toString());
	}

	/**
	 * Refreshes only when the current account token reports a refresh is due, and does so
	 * synchronously through the account service, so an IOException here aborts the RFID request
	 * before any RFID call is sent.
	 */
	private void ensureToken() throws IOException {
		if (WirelaneAccountService.shared().getCurrentAccount().getToken().isRefreshDue()) {
			final AccountRefreshRequest refreshRequest = new AccountRefreshRequest();
			WirelaneAccountService.shared().executeRequest(refreshRequest);
		}
	}

	@Override
	public EMCServiceResponse executeRequest(final EMCServiceRequest request) throws IOException {
		// The token check runs before dispatch, so even an unknown request type may trigger a
		// refresh before it is rejected.
		this.ensureToken();
		if (request instanceof RFIDCardsListRequest) return this.executeRFIDCardsList((RFIDCardsListRequest) request);
		else if (request instanceof RFIDOrdersListRequest) return this.executeRFIDOrdersList((RFIDOrdersListRequest) request);
		else if (request instanceof RFIDCardsActivateRequest) return this.executeRFIDActivate((RFIDCardsActivateRequest) request);
		else if (request instanceof RFIDCardsDeactivateRequest) return this.executeRFIDDeactivate((RFIDCardsDeactivateRequest) request);
		else if (request instanceof RFIDCardEditRequest) return this.executeRFIDEdit((RFIDCardEditRequest)request);
		else if (request instanceof RFIDOrdersLatestRequest) return this.executeRFIDOrdersLatest((RFIDOrdersLatestRequest) request);
		else if (request instanceof RFIDPlaceOrderRequest) return this.executeRFIDPlaceOrder((RFIDPlaceOrderRequest) request);
		else if (request instanceof RFIDCardGetRequest) return this.executeRFIDGet((RFIDCardGetRequest) request);
		else throw new IOException("Unknown request " + request.getClass().toString());
	}

	/**
	 * Fetches one card by number; a successful body is deserialized into a list and returned as an
	 * array. On failure with validateOnly set, it returns zero cards instead of throwing, so a
	 * failed lookup reads as an empty result.
	 */
	private RFIDServiceResponse executeRFIDGet(final RFIDCardGetRequest request) throws IOException {
		final HttpResponse response = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getRFIDCardUrl(request.cardNumber))
				.setMethod("GET")
				.setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
				.build());
		if (response.successful()) {
			final List<RFIDCard> cards = new ArrayList<>();
			this.deserialize(request, RFIDCard.class, response.getBody(), cards, null);
			return new RFIDCardsListResponse(cards.toArray(new RFIDCard[cards.size()]));
		} else if (request.validateOnly) {
			return new RFIDCardsListResponse(new RFIDCard[0]);
		} else {
			throw new WirelaneRequestError(response.responseCode());
		}
	}

	/**
	 * Sends the serialized order as a POST body; on success the response body is not read and an
	 * empty RFIDPlaceOrderResponse is returned.
	 */
	private RFIDServiceResponse executeRFIDPlaceOrder(final RFIDPlaceOrderRequest request) throws IOException {
		final HttpResponse response = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getRFIDPlaceOrderUrl())
				.setMethod("POST")
				.setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
				.setBody(this.serialize(request.order).toString())
				.build());
		if (response.successful()) {
			return new RFIDPlaceOrderResponse();
		} else {
			throw new WirelaneRequestError(response.responseCode());
		}
	}

	/**
	 * The latest order is page 1 with page size 1 of the order list, so at most one order comes
	 * back; the fields of the given request are not used.
	 */
	private RFIDServiceResponse executeRFIDOrdersLatest(final RFIDOrdersLatestRequest request) throws IOException {
		return this.executeRFIDOrdersList(new RFIDOrdersListRequest(1, 1));
	}

	/**
	 * Sends the whole serialized card as a PUT body to the card's edit URL.
	 */
	private RFIDServiceResponse executeRFIDEdit(final RFIDCardEditRequest request) throws IOException {
		final HttpResponse response = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getRFIDEditUrl(request.card))
				.setMethod("PUT")
				.setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
				.setBody(this.serialize(request.card).toString())
				.build());
		if (response.successful()) return new RFIDCardEditResponse();
		else if (response.responseCode()==500) throw RFIDError.INVALID_RFID_CARD_NUMBER;
		else throw new WirelaneRequestError(response.responseCode());
	}

	/**
	 * Sends one PUT per card, in array order, and stops at the first failure, so cards before it
	 * stay deactivated. The returned count equals request.cards.length and is reached only when
	 * every call succeeded.
	 */
	private RFIDServiceResponse executeRFIDDeactivate(final RFIDCardsDeactivateRequest request) throws IOException {
		for (final RFIDCard rfidToDeactivate : request.cards) {
			try {
				final HttpResponse response = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getRFIDDeactivateUrl(rfidToDeactivate))
						.setMethod("PUT")
						.setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
						.setBody(
								new JSONObject().put("message", "Deactivated by android app " + EMCApplication.appVersionName() + " " + EMCApplication.currentStage() + "\n" + WirelaneAccountService.shared().getConfig().getApp_id())
										.toString())
						.build());
				if (!response.successful()) throw new WirelaneRequestError(response.responseCode());
			} catch (JSONException e) {
				throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
			}
		}
		return new RFIDCardsDeactivateResponse(request.cards.length);
	}

	/**
	 * Posts each card in turn; the body is the serialized card plus an identifier field set to the
	 * card number. A failure stops the loop, and the cards already sent remain activated.
	 */
	private RFIDServiceResponse executeRFIDActivate(final RFIDCardsActivateRequest request) throws IOException {
		try {
			for (final RFIDCard rfidToActivate : request.cards) {
				final HttpResponse response = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getRFIDActivateUrl())
						.setMethod("POST")
						.setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
						.setBody(this.serialize(rfidToActivate)
								.put("identifier", rfidToActivate.getNumber())
								.toString())
						.build());
				// 500 is checked before successful() so that it maps to the specific
				// invalid-number error.
				if (response.responseCode()==500) throw RFIDError.INVALID_RFID_CARD_NUMBER;
				else if (!response.successful()) throw new WirelaneRequestError(response.responseCode());
			}
		} catch (JSONException e) {
			throw new SerializationException(SerializationException.ErrorCode.SOURCE_DATA_ERROR, e);
		}
		// Reached only when every card succeeded, so the count equals the request's card count.
		return new RFIDCardsActivateResponse(request.cards.length);
	}

	/**
	 * Requests one page of placed orders; page and pageSize from the request go into the URL, and
	 * the response echoes request.page.
	 */
	private RFIDServiceResponse executeRFIDOrdersList(final RFIDOrdersListRequest request) throws IOException {
		final HttpResponse response = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getRFIDOrdersListUrl(request.page, request.pageSize))
				.setMethod("GET")
				.setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
				.build());
		if (response.successful()) {
			final HttpHeader headerTotalPages = response.getHeader("X-Total-Pages");
			// The total page count comes from the X-Total-Pages header; if that header is absent,
			// it is 0.
			final int totalPages = (headerTotalPages!=null) ? headerTotalPages.intValue(0) : 0;
			final List<PlacedRFIDCardOrder> cards = new ArrayList<>();
			this.deserialize(request, PlacedRFIDCardOrder.class, response.getBody(), cards, null);
			return new RFIDOrdersListResponse(cards.toArray(new PlacedRFIDCardOrder[cards.size()]), request.page, totalPages);
		} else {
			throw new WirelaneRequestError(response.responseCode());
		}
	}

	/**
	 * Lists all cards with one unpaged GET; a failed status throws WirelaneRequestError with that
	 * code.
	 */
	private RFIDServiceResponse executeRFIDCardsList(final RFIDCardsListRequest request) throws IOException {
		final HttpResponse response = this.httpExecutor.executeRequest(new HttpRequest.Builder(M2CApiUrlBuilder.getRFIDCardsListUrl())
				.setMethod("GET")
				.setHeaders(M2CApiUrlBuilder.getBaseApiHeaderList())
				.build());
		if (response.successful()) {
			final List<RFIDCard> cards = new ArrayList<>();
			this.deserialize(request, RFIDCard.class, response.getBody(), cards, null);
			return new RFIDCardsListResponse(cards.toArray(new RFIDCard[cards.size()]));
		} else {
			throw new WirelaneRequestError(response.responseCode());
		}
	}

	@Override
	protected String logName() {
		return "WirelaneRFIDService";
	}
}
