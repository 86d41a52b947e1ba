/*
 * Describes a paged session query with a date range, a search term and the session states to
 * include.
 */
package com.garnotec.wireleanelib.app.session;

import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession.SessionState;

import java.util.Date;

public final class SessionListRequest extends SessionManagerRequest {

	public final int page;
	public final int pageSize;
	public final Date dateFrom;
	public final Date dateTo;
	public final String searchTerm;
	public final SessionState[] status;
	public SessionListRequest(final int page, final int pageSize, final Date dateFrom, final Date dateTo, final String searchTerm, final SessionState[] status) {
		super();
		this.page = page;
		this.pageSize = pageSize;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.searchTerm = searchTerm;
		this.status = status;
	}
	/**
	 * Defaults the status filter to every SessionState among the seven listed cases, kept in enum
	 * declaration order; any other enum value is left out. Example: a state missing from the
	 * switch falls to default and is dropped.
	 */
	public SessionListRequest(final int page, final int pageSize, final Date dateFrom, final Date dateTo, final String searchTerm) {
		this(page, pageSize, dateFrom, dateTo, searchTerm, CollectionsUtils.filterElements(SessionState.values(), new CollectionsUtils.Filter<SessionState>() {
			@Override
			public boolean accept(final SessionState value) {
				switch (value) {
					case AUTHORIZATION_PENDING:
					case START_PENDING:
					case STARTED:
					case STOP_PENDING:
					case STOPPED:
					case CLOSED:
					case ERROR:
						return true;
					default:
						return false;
				}
			}
		}).toArray(new SessionState[0]));
	}
}
