/*
 * Shows the user's favorite charging points in a paged list and reports a tapped point to a
 * listener. The list's POIListViewAdapter gets this view as its callbacks, and loadPage turns its
 * page calls into FavoritesRequests sent through the shared POI service under this view's uuid.
 * Responses only reach this view after loadFavorites has attached it as receiver; they are
 * appended with addResult, and failures switch the adapter to retry. setClosed or a window detach
 * unregisters the receiver again.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garnotec.android.sdk.app.EMCReceiver;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.poi.FavoritesRequest;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

import java.io.IOException;
import java.util.UUID;

/**
 * Contains definition and instantiation code of
 * 
 * <pre>
 * res/layout/layout_favorites.xml
 * </pre>
 * 
 * , which is a {@link ListView} containing user favorites.
 * 
 * @see ListView
 */
public final class POIFavoritesView extends RelativeLayout implements EMCReceiver , AdapterView.OnItemClickListener , POIListViewAdapter.POIListViewAdapterCallbacks {
	
	//
	//
	// ----------
	// Binding |
	// ---------------
	
	ListView listView;
	
	//
	//
	// -----------
	// Listeners |
	// ----------------
	
	POIListViewCallbacks poiSelectedListener;
	
	/**
	 * Reads the item through the AdapterView; only WirelaneChargingPoint items reach the listener,
	 * so rows of any other type are ignored.
	 */
	@Override
	public void onItemClick( AdapterView<?> parent , View view , int position , long id ) {
		Object item = parent.getItemAtPosition( position );
		if ( poiSelectedListener != null && item instanceof WirelaneChargingPoint ) {
			poiSelectedListener.onPOISelected( (WirelaneChargingPoint) item );
		}
	}
	
	//
	//
	// -----------
	// Variables |
	// ----------------
	
	final String uuid = UUID.randomUUID().toString();
	
	//
	//
	// ---------------
	// Constructors |
	// ----------------------
	
	public POIFavoritesView( Context context ) {
		super( context );
		doInit();
	}
	
	public POIFavoritesView( Context context , AttributeSet attrs , int defStyleAttr ) {
		super( context , attrs , defStyleAttr );
		doInit();
	}
	
	public POIFavoritesView( Context context , AttributeSet attrs ) {
		super( context , attrs );
		doInit();
	}
	
	private void doInit() {
		
		// Inflate
		inflate( getContext() , R.layout.layout_favorites , this );
		
		// List view
		listView = (ListView) ViewGetter.get( this , R.id.layout_favorites_list_view );
		// The adapter gets this view as its POIListViewAdapterCallbacks, which is how loadPage is
		// reached.
		listView.setAdapter( new POIListViewAdapter( getContext() , this ) );
		listView.setOnItemClickListener( this );
		
	}
	
	public void setClosed() {
		// Detach
		WirelanePOIService.shared().detachReceiver( uuid() );
	}
	
	/**
	 * Attaches before resetting the adapter, so any request following the reset is answered to a
	 * registered receiver.
	 */
	public void loadFavorites() {
		// Attach
		WirelanePOIService.shared().attachReceiver( this );
		
		// reset
		( (POIListViewAdapter) listView.getAdapter() ).reset();
	}
	
	//
	//
	// ---------------------
	// Setter through code |
	// --------------------------------
	
	/**
	 * @param poiSelectedListener
	 *            the poiSelectedListener to set
	 */
	public void setPoiSelectedListener( POIListViewCallbacks poiSelectedListener ) {
		this.poiSelectedListener = poiSelectedListener;
	}
	
	@Override
	public String uuid() {
		return uuid;
	}
	
	@Override
	public void handleFinishedRequestOnMainThread( EMCServiceRequest request , EMCServiceResponse msg ) {
		// Other response types are ignored; a POISearchResponse is appended to the list by the
		// adapter.
		if ( !( msg instanceof POISearchResponse ) ) {
			return;
		}
		
		final POISearchResponse response = (POISearchResponse) msg;
		( (POIListViewAdapter) listView.getAdapter() ).addResult( response );
		
	}
	
	@Override
	public EMCServiceResponse handleFailedRequestOnExecutorThread( EMCServiceRequest request , IOException error ) throws IOException {
		// Do nothing
		return null;
	}
	
	@Override
	public EMCServiceResponse handleFinishedRequestOnExecutorThread( EMCServiceRequest request , EMCServiceResponse msg ) throws IOException {
		// Do nothing
		return null;
	}
	
	/**
	 * A failed page only switches the adapter to its retry state; nothing is cleared.
	 */
	@Override
	public void handleFailedRequestOnMainThread( EMCServiceRequest request , IOException error ) {
		( (POIListViewAdapter) listView.getAdapter() ).setRetry();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Detaching on removal from the window mirrors setClosed; onAttachedToWindow does not
	 * reattach, so loadFavorites must be called again.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Detach
		WirelanePOIService.shared().detachReceiver( uuid() );
	}
	
	/**
	 * Requests a page only while this view is VISIBLE; otherwise the call is dropped, not queued.
	 */
	@Override
	public void loadPage( int page , int pageSize ) {
		// Go request if visible
		if ( getVisibility() == View.VISIBLE ) {
			WirelanePOIService.shared().executeRequestAsync( new FavoritesRequest( page , pageSize ) , uuid );
		}
	}
	
}
