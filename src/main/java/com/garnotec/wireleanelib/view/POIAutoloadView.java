/*
 * Loads one charging point by identifier through the shared POI service and shows either that
 * point, a loader or a message in place. show resets the view to the loader, registers this
 * receiver and sends a POIRequest tagged with this view's uuid; the main-thread handlers then bind
 * the first returned point or show the message. pendingIdentifier marks a lookup in flight: a
 * detach from the window cancels it and sets pendingInterrupted, and the next attach restarts it.
 * hide cancels, detaches and clears all of this state.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.garnotec.android.sdk.app.EMCReceiver;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CIRelativeLayout;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.poi.POIRequest;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;

import java.io.IOException;
import java.util.UUID;

/**
 * Contains definition and instantiation code of
 * 
 * <pre>
 * res/layout/layout_poi_autoload.xml
 * </pre>
 * 
 * , which is a list item view presenting a single {@link WirelaneChargingPoint}.
 * 
 * @see POIRequest
 */
public class POIAutoloadView extends CIRelativeLayout implements EMCReceiver {
	
	//
	//
	// -----------
	// Variables |
	// ----------------
	
	// Views
	private View layout_poi_autoload_poi_item;
	private CIProgressBar layout_poi_autoload_poi_loader;
	private CITextView layout_poi_autoload_poi_message;
	/**
	 * Identifies this view to the service for routing responses and for cancelling or detaching
	 * its requests.
	 */
	private final String uuid = UUID.randomUUID().toString();
	
	// The stored POI
	private WirelaneChargingPoint point = null;
	
	// Identifier of the running lookup, and whether a window detach interrupted it
	private String pendingIdentifier = null;
	private boolean pendingInterrupted = false;
	
	//
	//
	// ---------------
	// Constructors |
	// ----------------------
	
	public POIAutoloadView( Context context ) {
		super( context );
		doInflate();
	}
	
	public POIAutoloadView( Context context , AttributeSet attrs ) {
		super( context , attrs );
		doInflate();
	}
	
	public POIAutoloadView( Context context , AttributeSet attrs , int defStyleAttr ) {
		super( context , attrs , defStyleAttr );
		doInflate();
	}
	
	private void doInflate() {
		
		// Inflate
		LayoutInflater.from( getContext() ).inflate( R.layout.layout_poi_autoload , this );
		layout_poi_autoload_poi_item = ViewGetter.get( this , R.id.layout_poi_autoload_poi_item );
		layout_poi_autoload_poi_loader = (CIProgressBar) ViewGetter.get( this , R.id.layout_poi_autoload_poi_loader );
		layout_poi_autoload_poi_message = (CITextView) ViewGetter.get( this , R.id.layout_poi_autoload_poi_message );
		
		// Hide
		setVisibility( View.INVISIBLE );
	}
	
	//
	//
	// -----------
	// Functions |
	// ----------------
	
	public void show( String identifier ) {
		// Recorded before the request so a detach during loading can restart this exact lookup.
		pendingIdentifier = identifier;
		pendingInterrupted = false;
		
		// Reset view
		layout_poi_autoload_poi_item.setVisibility( View.INVISIBLE );
		layout_poi_autoload_poi_message.setVisibility( View.INVISIBLE );
		layout_poi_autoload_poi_loader.setVisibility( View.VISIBLE );
		
		// Show
		setVisibility( View.VISIBLE );
		
		// Load
		WirelanePOIService.shared().attachReceiver( this );
		// The receiver is attached before the request is sent, and the request carries the same
		// uuid used to cancel it later.
		WirelanePOIService.shared().executeRequestAsync( new POIRequest( identifier ) , uuid() );
	}
	
	public void hide() {
		
		// Cancel eventually running request
		WirelanePOIService.shared().cancelAllRequests( uuid() );
		WirelanePOIService.shared().detachReceiver( uuid() );
		
		// Reset view
		setVisibility( View.INVISIBLE );
		
		// Clearing pendingIdentifier stops onAttachedToWindow from restarting a lookup after hide.
		point = null;
		pendingIdentifier = null;
		pendingInterrupted = false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Only an unfinished lookup is cancelled; both main-thread handlers clear
		// pendingIdentifier, so a loaded point survives a detach untouched.
		if ( pendingIdentifier != null ) {
			WirelanePOIService.shared().cancelAllRequests( uuid() );
			WirelanePOIService.shared().detachReceiver( uuid() );
			pendingInterrupted = true;
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-runs show, which resets to the loader and issues a fresh request for the same
		// identifier.
		if ( pendingInterrupted && pendingIdentifier != null ) {
			show( pendingIdentifier );
		}
	}
	
	@Override
	public void handleFinishedRequestOnMainThread( EMCServiceRequest request , EMCServiceResponse response ) {
		// The lookup is done, so a later detach neither cancels nor restarts it.
		pendingIdentifier = null;
		// Only a POISearchResponse with at least one point counts; its first point is kept and
		// bound, and every other outcome falls through to the message.
		if ( response instanceof POISearchResponse ) {
			final POISearchResponse poiResponse = (POISearchResponse) response;
			
			// Must be result
			if ( !CollectionsUtils.isEmpty( poiResponse.points ) ) {
				
				// Load POI
				point = poiResponse.points[ 0 ];
				
				// Bind
				ListItemPoi.attachTo( layout_poi_autoload_poi_item , point , true );
				
				// Show loaded value
				layout_poi_autoload_poi_item.setVisibility( View.VISIBLE );
				layout_poi_autoload_poi_message.setVisibility( View.INVISIBLE );
				layout_poi_autoload_poi_loader.setVisibility( View.INVISIBLE );
				return;
			}
		}
		
		// Show loaded invalid value
		layout_poi_autoload_poi_item.setVisibility( View.INVISIBLE );
		layout_poi_autoload_poi_message.setVisibility( View.VISIBLE );
		layout_poi_autoload_poi_loader.setVisibility( View.INVISIBLE );
		
		point = null;
	}
	
	@Override
	public void handleFailedRequestOnMainThread( EMCServiceRequest request , IOException e ) {
		// A failed lookup ends the same way as an empty result: message shown, no point kept.
		pendingIdentifier = null;
		// Show loaded invalid value
		layout_poi_autoload_poi_item.setVisibility( View.INVISIBLE );
		layout_poi_autoload_poi_message.setVisibility( View.VISIBLE );
		layout_poi_autoload_poi_loader.setVisibility( View.INVISIBLE );
		
		// Remember nothing
		point = null;
	}
	
	/**
	 * No work is done on the executor thread; both executor handlers return null and all view
	 * updates happen in the main-thread handlers.
	 */
	@Override
	public EMCServiceResponse handleFinishedRequestOnExecutorThread( EMCServiceRequest request , EMCServiceResponse response ) throws IOException {
		return null;
	}
	
	@Override
	public EMCServiceResponse handleFailedRequestOnExecutorThread( EMCServiceRequest request , IOException error ) throws IOException {
		return null;
	}
	
	@Override
	public final String uuid() {
		return uuid;
	}
	
	//
	//
	// -----------------
	// Getter - Setter |
	// -----------------------
	
	public WirelaneChargingPoint getPoint() {
		return point;
	}
	
}
