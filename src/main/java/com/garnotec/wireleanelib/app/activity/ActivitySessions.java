/*
 * Shows the user's charging sessions as a paged list and, when the reservation feature is on, a
 * second tab listing reservations; switching tabs swaps the ListView adapter. Each list is an
 * ArrayList of domain objects that always ends in exactly one marker object: loader, retry or
 * last. Drawing a loader row sends the request, and the finished or failed handler replaces that
 * trailing marker and notifies the adapter. Resuming, typing a search, picking a day range and
 * switching tabs all reset the visible list to a lone loader row. While the reservation tab is
 * shown, a countdown timer redraws its rows every second.
 */
package com.garnotec.wireleanelib.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIEditText;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.reservation.POIReservationListRequest;
import com.garnotec.wireleanelib.app.reservation.POIReservationResponse;
import com.garnotec.wireleanelib.app.reservation.WirelaneReservationService;
import com.garnotec.wireleanelib.app.session.SessionListRequest;
import com.garnotec.wireleanelib.app.session.SessionResponse;
import com.garnotec.wireleanelib.app.session.WirelaneSessionService;
import com.garnotec.wireleanelib.data.reservation.WirelanePOIReservation;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.view.ListItemReservation;
import com.garnotec.wireleanelib.view.ListItemSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class ActivitySessions extends ActivityDrawerMenuBase implements View.OnClickListener, TextWatcher
{
	/**
	 * Number of sessions asked for per request; each finished response advances the page by one.
	 */
	private static final int PAGE_SIZE = 20;
	@AutoView( resourceIdName = "toolbar_button_drawer" ) View toolbar_button_drawer;
	@AutoView( resourceIdName = "toolbar_button_calender" ) View toolbar_button_calender;
	@AutoView( resourceIdName = "activity_sessions_search_edit" ) CIEditText activity_sessions_search_edit;
	@AutoView( resourceIdName = "activity_sessions_list" ) ListView activity_sessions_list;
	@AutoView( resourceIdName = "activity_sessions_refresh_layout" ) SwipeRefreshLayout activity_sessions_refresh_layout;
	@AutoView( resourceIdName = "toolbar_loader" ) CIProgressBar toolbar_loader;
	@AutoView( resourceIdName = "activity_sessions_mode_sessions" ) CITextView activity_sessions_mode_sessions;
	@AutoView( resourceIdName = "activity_sessions_mode_reservations" ) CITextView activity_sessions_mode_reservations;
	/**
	 * Run after typing stops; restarts the session list with the field's current text as the
	 * search term.
	 */
	private final Runnable searchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			clear( activity_sessions_search_edit.getText().toString() );
		}
	};

	/**
	 * Row kinds; the ordinal is used as the ListView view type, so both adapters report all five
	 * types even though each produces only four.
	 */
	private static enum ItemType
	{
		RESERVATION, SESSION, LOADER, RETRY, LAST
	}

	/**
	 * The last element is always a marker (loader, retry or last); the handlers below remove the
	 * last element on the assumption that it is that marker.
	 */
	private final ArrayList<Object> sessionData = new ArrayList<>();
	private final ArrayList<Object> reservationData = new ArrayList<>();
	/**
	 * Markers are plain Objects compared with equals, which for Object means identity, so no data
	 * item can match them.
	 */
	private final Object itemLoader = new Object();
	private final Object itemRetry = new Object();
	private final Object itemLast = new Object();

	private String searchTerm = "";
	/**
	 * Next 1-based page to request; reset to 1 whenever the list is restarted.
	 */
	private int page = 1;
	private int totalPageCount = 1;
	/**
	 * animate is the next row position allowed to animate and animateMax is one past the last such
	 * position, bounding the run of newly appended rows.
	 */
	private int animate = 0;
	private int animateMax = 0;
	/**
	 * Look-back window in days for the session query, set from the calendar popup.
	 */
	private int days = 30;

	@Override
	protected int getContentLayoutId()
	{
		return R.layout.activity_sessions;
	}

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		toolbar_button_drawer.setOnClickListener( this );
		toolbar_button_calender.setOnClickListener( this );
		toolbar_loader.setVisibility( View.GONE );
		// The sessions tab starts selected, so the first adapter must be the session one.
		activity_sessions_list.setAdapter( new SessionAdapter() );
		activity_sessions_list.setOnItemClickListener( this );
		activity_sessions_search_edit.addTextChangedListener( this );
		activity_sessions_mode_sessions.setOnClickListener( this );
		activity_sessions_mode_sessions.setSelected( true );

		// With the feature off, the reservation tab never receives clicks, so the reservation
		// branches below are reached only when the feature is on.
		if ( WirelaneApp.reservationFeature() )
		{
			activity_sessions_mode_reservations.setOnClickListener( this );
		}
		else
		{
			activity_sessions_mode_reservations.setVisibility( View.GONE );
		}

		toggleSelection( activity_sessions_mode_sessions, activity_sessions_mode_reservations );
		activity_sessions_refresh_layout.setColorSchemeColors( CustomColorSet.cached( this ).getColor( "app_logo_primary" ) );
		activity_sessions_refresh_layout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The pull spinner is stopped at once; the list's own loader row and request stand
				// in for it.
				activity_sessions_refresh_layout.setRefreshing( false );

				if ( activity_sessions_mode_sessions.isSelected() )
				{
					// Requests the current page without resetting the list, so results are
					// appended after the existing rows.
					continueSearch();
				}
				else if ( activity_sessions_mode_reservations.isSelected() )
				{
					loadReservations();
				}
			}
		} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebuilds the selected tab's list as a single loader row; the redraw then reaches
		// getView's LOADER case, which fetches the first page.
		if ( activity_sessions_mode_sessions.isSelected() )
		{
			synchronized ( sessionData )
			{
				sessionData.clear();
				sessionData.add( itemLoader );
				searchTerm = "";
				page = 1;
				totalPageCount = 1;
				animate = 0;
				animateMax = 0;
			}

			// The reservation countdown is only needed while that tab is visible.
			reservationTimer.cancel();
			( (SessionAdapter) activity_sessions_list.getAdapter() ).update();
		}
		else if ( activity_sessions_mode_reservations.isSelected() )
		{
			synchronized ( reservationData )
			{
				reservationData.clear();
				reservationData.add( itemLoader );
			}

			reservationTimer.start();
			( (ReservationsAdapter) activity_sessions_list.getAdapter() ).update();
		}
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );

		if ( intent.getBooleanExtra( ActivityExtras.EXTRA_CLOSE_DRAWER, false ) )
		{
			closeDrawer( Gravity.START, false );
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		hideKeyboard();
		reservationTimer.cancel();
	}

	/**
	 * Start date is now minus days; for example, days = 60 asks for sessions from the last 60
	 * days, page by PAGE_SIZE rows. Requests this activity has pending on the session service are
	 * cancelled first, so repeated loader draws do not pile up requests.
	 */
	private void continueSearch()
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime( new Date() );
		calendar.add( Calendar.DAY_OF_YEAR, -days );
		WirelaneSessionService.shared().cancelAllRequests( uuid() );
		executeEMCRequest( WirelaneSessionService.shared(), new SessionListRequest( page, PAGE_SIZE, calendar.getTime(), null, searchTerm ) );
	}

	/**
	 * Reservations are not paged; the response replaces the whole list.
	 */
	private void loadReservations()
	{
		WirelaneSessionService.shared().cancelAllRequests( uuid() );
		executeEMCRequest( WirelaneReservationService.shared(), new POIReservationListRequest() );
	}

	/**
	 * Resets whichever tab is selected; for sessions it also stores the new search term and
	 * restarts paging and animation at page 1.
	 */
	private void clear( String term )
	{
		if ( activity_sessions_mode_sessions.isSelected() )
		{
			synchronized ( sessionData )
			{
				sessionData.clear();
				sessionData.add( itemLoader );
				searchTerm = term;
				page = 1;
				totalPageCount = 1;
				animate = 0;
				animateMax = 0;
			}

			( (SessionAdapter) activity_sessions_list.getAdapter() ).notifyDataSetInvalidated();
		}
		else if ( activity_sessions_mode_reservations.isSelected() )
		{
			synchronized ( reservationData )
			{
				reservationData.clear();
				reservationData.add( itemLoader );
			}

			reservationTimer.start();
			( (ReservationsAdapter) activity_sessions_list.getAdapter() ).notifyDataSetInvalidated();
		}
	}

	@Override
	public void onDrawerClosed( View v )
	{
		super.onDrawerClosed( v );
	}

	@Override
	public void handleFailedRequestOnMainThread( EMCServiceRequest request, IOException e )
	{
		super.handleFailedRequestOnMainThread( request, e );

		showCommonCommunicationError( e );

		// The request type, not the selected tab, picks the list, so a late failure still marks
		// the list it belongs to.
		final ArrayList<Object> data = request instanceof POIReservationListRequest ? reservationData : sessionData;

		synchronized ( data )
		{
			// Swaps the trailing loader for a retry row; the retry button turns it back into a
			// loader.
			data.remove( data.size() - 1 );
			data.add( itemRetry );
			( (BaseAdapter) activity_sessions_list.getAdapter() ).notifyDataSetChanged();
		}
	}

	@Override
	public void handleFinishedRequestOnMainThread( EMCServiceRequest request, EMCServiceResponse response )
	{
		super.handleFinishedRequestOnMainThread( request, response );

		if ( response instanceof SessionResponse )
		{
			// A response that arrives after the user switched tabs is dropped.
			if ( activity_sessions_mode_sessions.isSelected() )
			{
				final SessionResponse sessionResponse = (SessionResponse) response;

				synchronized ( sessionData )
				{
					// Example: 20 sessions plus a loader with page = 2; removing the loader leaves
					// 20, so rows 20 to 24 may animate and page becomes 3; if totalPageCount is 2,
					// then 3 > 2 adds the last marker.
					sessionData.remove( sessionData.size() - 1 );
					animate = sessionData.size();
					animateMax = animate + 5;
					page++;
					totalPageCount = sessionResponse.totalPageCount;
					sessionData.addAll( Arrays.asList( sessionResponse.sessions ) );

					// page was already incremented, so the last marker is added once the next page
					// number passes the server's page count. Otherwise a new loader row asks for
					// the next page when drawn.
					if ( page > totalPageCount )
					{
						sessionData.add( itemLast );
					}
					else
					{
						sessionData.add( itemLoader );
					}
				}

				( (SessionAdapter) activity_sessions_list.getAdapter() ).notifyDataSetChanged();
			}
		}
		else if ( response instanceof POIReservationResponse )
		{
			if ( activity_sessions_mode_reservations.isSelected() )
			{
				final POIReservationResponse reservationResponse = (POIReservationResponse) response;

				synchronized ( reservationData )
				{
					// Clearing first also drops the loader, so the list is exactly the
					// reservations followed by the last marker.
					reservationData.clear();
					reservationData.addAll( Arrays.asList( reservationResponse.reservations ) );
					reservationData.add( itemLast );
				}

				( (ReservationsAdapter) activity_sessions_list.getAdapter() ).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Marks one tab as selected with a highlight bottom border and dark text, and resets every
	 * other given tab to no border and grey text; the isSelected flags set here are what the other
	 * methods use to tell which mode is active.
	 */
	private void toggleSelection( CITextView selected, CITextView... notSelected )
	{
		selected.setSelected( true );
		selected.setBottomBorder( CustomColorSet.cached( this ).getColor( "app_highlight" ), ResourceUtils.getDimension( R.dimen.dimen_content_padding_regular ) );
		selected.setTextColor( CustomColorSet.cached( this ).getColor( "app_text_dark" ) );

		for ( CITextView view : notSelected )
		{
			view.setSelected( false );
			view.setBottomBorder( Color.TRANSPARENT, 0 );
			view.setTextColor( CustomColorSet.cached( this ).getColor( "app_grey" ) );
		}
	}

	@Override
	public void onClick( View view )
	{
		if ( view.equals( toolbar_button_drawer ) )
		{
			toggleDrawerOpen( Gravity.START );
		}
		else if ( view.equals( toolbar_button_calender ) )
		{
			// Menu items are added without ids, so the listener tells them apart by comparing
			// localized titles.
			final PopupMenu p = new PopupMenu( this, toolbar_button_calender );
			p.getMenu().add( ResourceUtils.getLocalizedString( "charging_calender_30" ) );
			p.getMenu().add( ResourceUtils.getLocalizedString( "charging_calender_60" ) );
			p.getMenu().add( ResourceUtils.getLocalizedString( "charging_calender_90" ) );
			p.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick( MenuItem item )
				{
					if ( ResourceUtils.getLocalizedString( "charging_calender_30" ).equalsIgnoreCase( item.getTitle().toString() ) )
					{
						days = 30;
					}
					else if ( ResourceUtils.getLocalizedString( "charging_calender_60" ).equalsIgnoreCase( item.getTitle().toString() ) )
					{
						days = 60;
					}
					else if ( ResourceUtils.getLocalizedString( "charging_calender_90" ).equalsIgnoreCase( item.getTitle().toString() ) )
					{
						days = 90;
					}

					// Restarting with an empty term also drops any search term, although the
					// search field keeps its text.
					clear( "" );
					return true;
				}
			} );
			p.show();
		}
		else if ( view.equals( activity_sessions_mode_sessions ) )
		{
			toggleSelection( activity_sessions_mode_sessions, activity_sessions_mode_reservations );
			// A fresh adapter is installed before clear so that clear's cast matches the selected
			// tab.
			activity_sessions_list.setAdapter( new SessionAdapter() );
			clear( "" );
		}
		else if ( view.equals( activity_sessions_mode_reservations ) )
		{
			toggleSelection( activity_sessions_mode_reservations, activity_sessions_mode_sessions );
			activity_sessions_list.setAdapter( new ReservationsAdapter() );
			clear( "" );
		}
	}

	private void hideKeyboard()
	{
		final InputMethodManager input = (InputMethodManager) getSystemService( Activity.INPUT_METHOD_SERVICE );

		if ( input != null )
		{
			input.hideSoftInputFromWindow( activity_sessions_search_edit.getWindowToken(), 0 );
		}
	}

	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count )
	{
		// Every keystroke passes the same Runnable instance with a 200 ms delay.
		EMCApplication.executeOnMainThreadOnce( 200, searchRunnable );
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after )
	{
	}

	@Override
	public void afterTextChanged( Editable s )
	{
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		final Object item = parent.getAdapter().getItem( position );

		if ( item instanceof WirelaneChargingSession )
		{
			final WirelaneChargingSession session = (WirelaneChargingSession) item;

			// Finished sessions open the map at the session's EVSE; an active session opens the
			// charging screen with the session serialized as a JSON extra.
			if ( !session.isActive() )
			{
				startActivity( new Intent( this, ActivityMap.class ).putExtra( ActivityExtras.EXTRA_POINT_ID, session.getEvseid() ) );
			}
			else
			{
				try
				{
					startActivity( IntentUtils.serializeJSONExtra( new Intent( this, ActivityCharging.class ), ActivityExtras.EXTRA_SESSION, session, MergeClassConverter.SHARED ) );
				}
				catch ( SerializationException e )
				{
					// A serialization failure is rethrown unchecked and ends the click.
					throw new RuntimeException( e );
				}
			}
		}
		else if ( item instanceof WirelanePOIReservation )
		{
			final WirelanePOIReservation reservation = (WirelanePOIReservation) item;
			startActivity( new Intent( this, ActivityMap.class ).putExtra( ActivityExtras.EXTRA_POINT_ID, reservation.getCharging_point_id() ) );
		}
		else
		{
			// Marker rows are passed on to the base class.
			super.onItemClick( parent, view, position, id );
		}
	}

	/**
	 * Ten-minute countdown ticking once a second; each tick redraws the reservation rows, and
	 * onFinish starts it again, so it keeps running until cancelled in onPause or in a
	 * sessions-mode onResume.
	 */
	CountDownTimer reservationTimer = new CountDownTimer( 10_000 * 60, 1000 )
	{
		@Override
		public void onTick( long remaining )
		{
			if ( activity_sessions_mode_reservations.isSelected() )
			{
				( (ReservationsAdapter) activity_sessions_list.getAdapter() ).update();
			}
		}

		@Override
		public void onFinish()
		{
			reservationTimer.start();
		}
	};

	/**
	 * Reads sessionData directly, so each change to that list must be followed by a notify call
	 * for the ListView to stay consistent.
	 */
	private final class SessionAdapter extends BaseAdapter
	{
		SessionAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return sessionData.size();
		}

		@Override
		public Object getItem( int pos )
		{
			return sessionData.get( pos );
		}

		void update()
		{
			notifyDataSetChanged();
		}

		@Override
		public long getItemId( int pos )
		{
			return pos;
		}

		@Override
		public View getView( int pos, View convertView, ViewGroup parent )
		{
			switch ( getItemType( pos ) )
			{
				case SESSION:
				{
					final boolean doAnimate;

					// Only the row at exactly position animate may animate, and animate then
					// advances, so the new rows animate in order and each only once, up to
					// animateMax.
					if ( animate < animateMax && pos == animate )
					{
						doAnimate = true;
						animate++;
					}
					else
					{
						doAnimate = false;
					}

					return new ListItemSession( ActivitySessions.this, convertView, (WirelaneChargingSession) sessionData.get( pos ), doAnimate ).getView();
				}
				case LOADER:
				{
					// The loader is always the last row, so scrolling it into view fetches the
					// next page.
					continueSearch();
					return convertView != null ? convertView : LayoutInflater.from( ActivitySessions.this ).inflate( R.layout.item_list_lane_loader, null );
				}
				case LAST:
				{
					return convertView != null ? convertView : LayoutInflater.from( ActivitySessions.this ).inflate( R.layout.item_list_poi_last, null );
				}
				case RETRY:
				{
					final View view = convertView != null ? convertView : LayoutInflater.from( ActivitySessions.this ).inflate( R.layout.item_list_retry, null );
					// The listener is set again on every bind, so a recycled retry view always
					// acts on the current list.
					ViewGetter.get( view, R.id.item_list_retry_button ).setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							synchronized ( sessionData )
							{
								sessionData.remove( sessionData.size() - 1 );
								sessionData.add( itemLoader );
								SessionAdapter.this.notifyDataSetChanged();
							}
						}
					} );
					return view;
				}
			}

			return null;
		}

		@Override
		public int getViewTypeCount()
		{
			return ItemType.values().length;
		}

		/**
		 * Anything that is neither a session, the loader nor the retry marker is treated as the
		 * last marker.
		 */
		public ItemType getItemType( int pos )
		{
			final Object item = sessionData.get( pos );

			if ( item instanceof WirelaneChargingSession )
			{
				return ItemType.SESSION;
			}

			if ( itemLoader.equals( item ) )
			{
				return ItemType.LOADER;
			}

			return itemRetry.equals( item ) ? ItemType.RETRY : ItemType.LAST;
		}

		@Override
		public int getItemViewType( int pos )
		{
			return getItemType( pos ).ordinal();
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			// Always reporting non-empty stops the ListView from treating the list as empty, even
			// when it holds only a marker row.
			return false;
		}
	}

	private final class ReservationsAdapter extends BaseAdapter
	{
		ReservationsAdapter()
		{
		}

		@Override
		public boolean isEnabled( int pos )
		{
			// Reservation and retry rows respond to taps; loader and last rows do not, and SESSION
			// never occurs in this list.
			switch ( getItemType( pos ) )
			{
				case SESSION:
				case RETRY:
				case RESERVATION:
					return true;
				default:
					return false;
			}
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes the ListView consult isEnabled for each row.
			return false;
		}

		@Override
		public int getCount()
		{
			return reservationData.size();
		}

		@Override
		public Object getItem( int pos )
		{
			return reservationData.get( pos );
		}

		@Override
		public long getItemId( int pos )
		{
			return pos;
		}

		public ItemType getItemType( int pos )
		{
			final Object item = reservationData.get( pos );

			if ( item instanceof WirelanePOIReservation )
			{
				return ItemType.RESERVATION;
			}

			if ( itemLoader.equals( item ) )
			{
				return ItemType.LOADER;
			}

			return itemRetry.equals( item ) ? ItemType.RETRY : ItemType.LAST;
		}

		@Override
		public View getView( int pos, View convertView, ViewGroup parent )
		{
			switch ( getItemType( pos ) )
			{
				case RESERVATION:
				{
					return new ListItemReservation( ActivitySessions.this, convertView, (WirelanePOIReservation) reservationData.get( pos ) ).getView();
				}
				case LOADER:
				{
					// Fires the reservation request whenever the loader row is drawn, such as
					// after a reset or a retry.
					loadReservations();
					return convertView != null ? convertView : LayoutInflater.from( ActivitySessions.this ).inflate( R.layout.item_list_lane_loader, null );
				}
				case LAST:
				{
					return convertView != null ? convertView : LayoutInflater.from( ActivitySessions.this ).inflate( R.layout.item_list_poi_last, null );
				}
				case RETRY:
				{
					final View view = convertView != null ? convertView : LayoutInflater.from( ActivitySessions.this ).inflate( R.layout.item_list_retry, null );
					// Replaces the retry row with a loader; the redraw then requests the
					// reservations again.
					ViewGetter.get( view, R.id.item_list_retry_button ).setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							synchronized ( reservationData )
							{
								reservationData.remove( reservationData.size() - 1 );
								reservationData.add( itemLoader );
								ReservationsAdapter.this.notifyDataSetChanged();
							}
						}
					} );
					return view;
				}
			}

			return null;
		}

		void update()
		{
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType( int pos )
		{
			return getItemType( pos ).ordinal();
		}

		@Override
		public int getViewTypeCount()
		{
			return ItemType.values().length;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}
	}
}
