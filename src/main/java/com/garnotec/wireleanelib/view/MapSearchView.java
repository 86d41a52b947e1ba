/*
 * Shows a search bar over the map that, once tapped, expands into a list of place autocomplete
 * suggestions and reports the chosen place as a map region. A tap on the edit field while hidden
 * calls show, which creates the Places client and switches to LOCATIONS. Typing then schedules a
 * delayed autocomplete query whose results fill the prediction adapter. Clicking a suggestion
 * fetches that place's viewport or coordinates, turns them into a WGS84Region and passes it to
 * onRegionSelected. hide reverses the visuals, cancels any pending query and shrinks the view back
 * to its base height.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.math.MathExtensions;
import com.garnotec.android.sdk.math.WGS84Region;
import com.garnotec.android.sdk.util.Constructor;
import com.garnotec.android.sdk.util.ObjectConstructor;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Contains definition and instantiation code of
 * 
 * <pre>
 * res/layout/layout_map_search.xml
 * </pre>
 * 
 * , which is a text input view for searching destinations on the map, and showing a drop down list of possible
 * destinations.
 * 
 * @see EditText
 * @see ListView
 * @see AutocompletePrediction
 */
public class MapSearchView extends LinearLayout implements TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
	
	//
	//
	// -------------
	// Sub-classes |
	// --------------------
	
	public static enum Mode {
		/**
		 * HIDDEN leaves only the half-transparent bar with the result container gone; LOCATIONS
		 * shows the prediction list and grows the view downward.
		 */
		HIDDEN, LOCATIONS
	}
	
	/**
	 * Receives every mode change from setMode and the region computed for a clicked prediction;
	 * the inherited onPOISelected is used when the list holds a POIListViewAdapter instead.
	 */
	public static interface MapSearchViewCallbacks extends POIListViewCallbacks {
		
		public void onModeChanged( Mode mode );
		
		public void onRegionSelected( WGS84Region region );
		
	}
	
	/**
	 * Lists autocomplete predictions below one fixed attribution row at position 0, so adapter
	 * position p always maps to list index p - 1.
	 */
	private static final class AutocompletePredictionAdapter extends BaseAdapter {
		
		//
		//
		// -----------
		// Variables |
		// ----------------
		
		private List<AutocompletePrediction> list;
		private final Context context;
		
		/**
		 * Placeholder returned by getItem for the attribution row; it carries no data and is never
		 * a prediction.
		 */
		private final Object poweredByItem = new Object();
		/**
		 * Shared span handed to getFullText for matched substrings; the text is turned into a
		 * plain String right after, so only the characters reach the row.
		 */
		private static final StyleSpan CS_NORMAL = new StyleSpan( Typeface.NORMAL );
		
		//
		//
		// --------------
		// Constructors |
		// -----------------------
		
		AutocompletePredictionAdapter( Context context ) {
			this.context = context;
		};
		
		/**
		 * Replaces the predictions and invalidates the data set so the list rebuilds; a null list
		 * leaves only the attribution row.
		 */
		public void setBuffer( List<AutocompletePrediction> list ) {
			this.list = list;
			notifyDataSetInvalidated();
		}
		
		@Override
		public int getCount() {
			// One extra row for the attribution: 3 predictions give a count of 4, and no buffer
			// yet gives 1.
			if ( list != null ) {
				return list.size() + 1;
			} else {
				return 1;
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types keep the image row and the text rows from being recycled into each
			// other's views.
			return 2;
		}
		
		@Override
		public int getItemViewType( int position ) {
			if ( position == 0 ) {
				return 0;
			} else {
				return 1;
			}
		}
		
		@Override
		public boolean isEnabled( int position ) {
			// ListView skips clicks on disabled rows, so the attribution row never reaches
			// onItemClick and getItem is only cast to a prediction there.
			return position != 0;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public Object getItem( int position ) {
			if ( position == 0 ) {
				return poweredByItem;
			}
			
			if ( list != null ) {
				// Example: position 2 returns list index 1, the second prediction.
				return list.get( position - 1 );
			}
			
			// fallback
			return null;
		}
		
		@Override
		public long getItemId( int position ) {
			return position;
		}
		
		@Override
		public View getView( int position , View convertView , ViewGroup parent ) {
			
			if ( position == 0 ) {
				// A recycled image view is returned as is, since the attribution content never
				// changes.
				if ( convertView instanceof ImageView ) {
					return convertView;
				}
				
				// Builds the attribution image at full width and wrapped height, scaled to fit
				// inside without cropping.
				ImageView imageView = ObjectConstructor.construct( new ImageView( context ) , new Constructor<ImageView>() {
					
					@Override
					public ImageView construct( ImageView t ) {
						t.setImageDrawable( ResourceUtils.getDrawable( R.drawable.places_powered_by_google_light ) );
						t.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
						t.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );
						return t;
					}
				} );
				
				return imageView;
				
			} else {
				
				CITextView textView;
				// Rows are inflated once and then recycled; the view-type split means a non-null
				// convertView here is always a text row.
				if ( convertView == null ) {
					textView = (CITextView) LayoutInflater.from( context ).inflate( R.layout.item_list_address , null );
				} else {
					textView = (CITextView) convertView;
				}
				
				textView.setHeight( (int) ResourceUtils.getDimension( R.dimen.dimen_list_icon_size_large ) );
				// Reads the buffer directly; getCount only yields positions above 0 when a buffer
				// is set.
				textView.setText( list.get( position - 1 ).getFullText( CS_NORMAL ).toString() );
				return textView;
			}
		}
	}
	
	//
	//
	// -----------
	// Constants |
	// ----------------
	
	/**
	 * Time for delayed start after a typed character is recognized.
	 */
	private static final long SEARCH_TRIGGER_DELAY_MILLI = 700L;
	
	/**
	 * Reads the field when it runs, not when it was scheduled, so the query uses the text present
	 * after the delay.
	 */
	private final Runnable searchRunnable = new Runnable() {
		
		@Override
		public void run() {
			queryAddresses( layout_map_search_edit.getText().toString() );
		}
	};
	private final String uuid = UUID.randomUUID().toString();
	
	//
	//
	// -----------
	// Variables |
	// ----------------
	
	private PlacesClient googleApiClient = null;
	/**
	 * Starts HIDDEN; the hide(false) call during inflation sets it again through setMode.
	 */
	private Mode currentMode = Mode.HIDDEN;
	private MapSearchViewCallbacks callbacks = null;
	
	// Views
	private EditText layout_map_search_edit;
	private ListView layout_map_search_result_list;
	private AutocompletePredictionAdapter predictionAdapter;
	private ViewGroup layout_map_search_result_container;
	
	/**
	 * Height in pixels the view grows to: half of the parent height minus the view top and a small margin
	 */
	private int growHeight = 0;
	
	/**
	 * Autocomplete session token shared by successive prediction queries until a place is fetched;
	 * only the synchronized accessors below touch it.
	 */
	AutocompleteSessionToken _autocompleteToken = null;
	
	/**
	 * Creates the token lazily, so the first query after a fetch starts a new session and later
	 * queries reuse it.
	 */
	private synchronized AutocompleteSessionToken get_autocompleteToken() {
		if ( _autocompleteToken == null ) {
			_autocompleteToken = AutocompleteSessionToken.newInstance();
		}
		
		return _autocompleteToken;
	}
	
	/**
	 * Hands the current token to the place fetch and clears the field, ending the session; returns
	 * null if no query ran since the last fetch.
	 */
	private synchronized AutocompleteSessionToken discardAutocompleteToken() {
		AutocompleteSessionToken token = _autocompleteToken;
		_autocompleteToken = null;
		
		return token;
	}
	
	//
	//
	// -------------
	// Constructor |
	// --------------------
	
	public MapSearchView( Context context , AttributeSet attrs , int defStyleAttr ) {
		super( context , attrs , defStyleAttr );
		// All three constructors end in doInflate, so the view is wired the same way whether built
		// in code or from XML.
		doInflate();
	}
	
	public MapSearchView( Context context , AttributeSet attrs ) {
		super( context , attrs );
		doInflate();
	}
	
	public MapSearchView( Context context ) {
		super( context );
		doInflate();
	}
	
	private void doInflate() {
		// Created once; setMode puts it on the result list when entering LOCATIONS.
		predictionAdapter = new AutocompletePredictionAdapter( getContext() );
		
		// Inflate
		LayoutInflater.from( getContext() ).inflate( R.layout.layout_map_search , this );
		
		// Search Input view
		layout_map_search_edit = (EditText) ViewGetter.get( this , R.id.layout_map_search_edit );
		// The view itself listens for text changes and editor actions on the field and, below, for
		// clicks on the list.
		layout_map_search_edit.addTextChangedListener( this );
		layout_map_search_edit.setOnEditorActionListener( this );
		
		// Search Result list view
		layout_map_search_result_list = (ListView) ViewGetter.get( this , R.id.layout_map_search_result_list );
		layout_map_search_result_list.setOnItemClickListener( this );
		
		// The background view containing the edit and the list view
		layout_map_search_result_container = (ViewGroup) ViewGetter.get( this , R.id.layout_map_search_result_container );
		
		// Mode
		hide( false );
		
	}
	
	/**
	 * Initializes Places with the key from resources and creates the client on the first show
	 * only; queryAddresses sends nothing while the client is still null.
	 */
	private void prepareClient() {
		
		// Create if not created yet
		if ( googleApiClient == null ) {
			Places.initialize( WirelaneApp.i() , ResourceUtils.getString( R.string.gmaps_key ) );
			googleApiClient = Places.createClient( getContext() );
		}
	}
	
	//
	//
	// --------
	// Getter |
	// ---------------
	
	public Mode getCurrentMode() {
		return currentMode;
	}
	
	//
	//
	// -----------
	// Listeners |
	// ----------------
	
	@Override
	public void afterTextChanged( Editable s ) {
		// Empty text schedules nothing, so clearing the field leaves the old suggestions; any
		// non-empty change queues searchRunnable after SEARCH_TRIGGER_DELAY_MILLI.
		if ( s.length() > 0 ) {
			
			// create new delayed query
			EMCApplication.executeOnMainThreadOnce( SEARCH_TRIGGER_DELAY_MILLI , searchRunnable );
		}
	}
	
	/**
	 * Unused TextWatcher callbacks; only afterTextChanged reacts to typing.
	 */
	@Override
	public void beforeTextChanged( CharSequence s , int start , int count , int after ) {
		;
	}
	
	@Override
	public void onTextChanged( CharSequence s , int start , int before , int count ) {
		
	}
	
	@Override
	public boolean onEditorAction( TextView v , int actionId , KeyEvent event ) {
		// Any editor action closes the keyboard, but the search only collapses when the field is
		// empty, so typed text and its suggestions stay visible.
		hideKeyboard();
		
		// Nothing inserted
		if ( TextUtils.isEmpty( v.getText() ) ) {
			hide( true );
		}
		
		// Returning false leaves the action unconsumed, so the field's default handling still
		// runs.
		return false;
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent , View view , int position , long id ) {
		// Clicks are ignored until callbacks are set.
		if ( callbacks != null ) {
			// The adapter on the list decides how a click is read: a prediction starts a place
			// fetch, while a POI adapter hands its charging point straight to the callbacks.
			if ( layout_map_search_result_list.getAdapter() instanceof AutocompletePredictionAdapter ) {
				
				AutocompletePredictionAdapter adapter = (AutocompletePredictionAdapter) layout_map_search_result_list.getAdapter();
				// getItem already shifts past the attribution row, so position passes through
				// unchanged.
				queryPlaces( (AutocompletePrediction) adapter.getItem( position ) );
				
			} else if ( layout_map_search_result_list.getAdapter() instanceof POIListViewAdapter ) {
				
				POIListViewAdapter adapter = (POIListViewAdapter) layout_map_search_result_list.getAdapter();
				WirelaneChargingPoint point = adapter.getChargingPoint( position );
				// Only a non-null charging point is reported.
				if ( point != null ) {
					callbacks.onPOISelected( point );
				}
			}
		}
	}
	
	//
	//
	// -----------
	// Functions |
	// ----------------
	
	public void show( boolean animated ) {
		// The client is created here, before any query can run.
		prepareClient();
		
		// Show
		if ( animated ) {
			AnimationUtils.blendIn( layout_map_search_result_container );
		} else {
			layout_map_search_result_container.setAlpha( 1.0f );
			layout_map_search_result_container.setVisibility( View.VISIBLE );
		}
		// White background while open; hide switches it back to transparent.
		setBackground( new ColorDrawable( Color.WHITE ) );
		
		// Mode
		setMode( Mode.LOCATIONS );
	}
	
	public void hide( boolean animated ) {
		
		// Hide
		if ( animated ) {
			AnimationUtils.blendOut( layout_map_search_result_container , View.GONE );
		} else {
			layout_map_search_result_container.setAlpha( 0.0f );
			layout_map_search_result_container.setVisibility( View.GONE );
		}
		hideKeyboard();
		// Transparent again so only the bar itself covers the map.
		setBackground( new ColorDrawable( Color.TRANSPARENT ) );
		
		// Mode
		setMode( Mode.HIDDEN );
		
		// Cancel running search
		EMCApplication.cancelFutureCallback( searchRunnable );
		
		// Resize layout to base size
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Layout params are null until the view has a parent, as during the hide(false) call from
		// the constructor; the height reset is then skipped.
		if ( lp != null ) {
			lp.height = (int) ResourceUtils.getDimension( R.dimen.dimen_map_search_base_height );
			setLayoutParams( lp );
		}
		
		// Force clear focus. Hide does not suffice...
		layout_map_search_edit.setFocusable( false );
		// Turning focusability off makes clearFocus take effect; it is turned back on right after
		// so the field can be tapped again.
		layout_map_search_edit.setFocusableInTouchMode( false );
		layout_map_search_edit.clearFocus();
		layout_map_search_edit.setFocusable( true );
		layout_map_search_edit.setFocusableInTouchMode( true );
	}
	
	@Override
	protected void onLayout( boolean changed , int left , int top , int right , int bottom ) {
		super.onLayout( changed , left , top , right , bottom );
		
		// Grow the bar down to the middle of the parent view
		if ( getParent() instanceof View ) {
			// Example: a parent 1200 px high with this view's top at 100 gives 1200 / 2 - 100 - 10
			// = 490; setMode only grows when the value is positive, so before the first layout or
			// with the bar below the middle no growth happens.
			growHeight = ( ( (View) getParent() ).getHeight() ) / 2 - getTop() - 10;
		}
	}
	
	/**
	 * Stores the mode, applies its visual state and then notifies the callbacks; show and hide are
	 * its only callers here.
	 */
	private void setMode( Mode mode ) {
		
		// Show
		currentMode = mode;
		
		// Set mode
		switch ( currentMode ) {
			case LOCATIONS:
				AnimationUtils.blendIn( layout_map_search_edit );
				layout_map_search_edit.setEnabled( true );
				// The list only receives the prediction adapter on entering LOCATIONS.
				layout_map_search_result_list.setAdapter( predictionAdapter );
				
				if ( growHeight > 0 ) {
					AnimationUtils.growVertical( this , growHeight );
				}
				layout_map_search_result_list.setVisibility( View.VISIBLE );
				layout_map_search_edit.setAlpha( 1.0f );
				
				break;
			
			default:
				AnimationUtils.blendIn( layout_map_search_edit );
				layout_map_search_edit.setEnabled( true );
				layout_map_search_result_list.setVisibility( View.VISIBLE );
				// Hidden mode keeps the field enabled but half transparent, so
				// onInterceptTouchEvent still accepts the tap that reopens the search.
				layout_map_search_edit.setAlpha( 0.5f );
				
				break;
		}
		
		// Inform callbacks
		if ( callbacks != null ) {
			// Callbacks set after construction never hear the initial HIDDEN applied during
			// inflation.
			callbacks.onModeChanged( mode );
		}
	}
	
	/**
	 * Sends an autocomplete request under the current session token and on success replaces the
	 * adapter buffer; failures are only logged and leave the previous suggestions in place.
	 */
	void queryAddresses( String query ) {
		if ( googleApiClient != null ) {
			
			// Build Request
			FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder().setSessionToken( get_autocompleteToken() ).setQuery( query ).build();
			
			// Invoke async
			googleApiClient.findAutocompletePredictions( request ).addOnFailureListener( new OnFailureListener() {
				
				@Override
				public void onFailure( Exception e ) {
					ServiceLog.e( e );
					
				}
			} ).addOnSuccessListener( new OnSuccessListener<FindAutocompletePredictionsResponse>() {
				
				@Override
				public void onSuccess( FindAutocompletePredictionsResponse response ) {
					if ( predictionAdapter != null ) {
						predictionAdapter.setBuffer( response.getAutocompletePredictions() );
					}
				}
			} );
			
		}
	}
	
	/**
	 * Fetches only viewport and coordinates for the chosen prediction, ends the autocomplete
	 * session with that request, and reports the resulting region through the callbacks.
	 */
	void queryPlaces( AutocompletePrediction prediction ) {
		
		// Build request
		List<Place.Field> fields = Arrays.asList( Place.Field.VIEWPORT , Place.Field.LAT_LNG );
		FetchPlaceRequest request = FetchPlaceRequest.builder( prediction.getPlaceId() , fields ).setSessionToken( discardAutocompleteToken() ).build();
		
		// Invoke async
		googleApiClient.fetchPlace( request ).addOnFailureListener( new OnFailureListener() {
			
			@Override
			public void onFailure( Exception e ) {
				ServiceLog.e( e );
				
			}
		} ).addOnSuccessListener( new OnSuccessListener<FetchPlaceResponse>() {
			
			@Override
			public void onSuccess( FetchPlaceResponse response ) {
				
				// Calc region
				WGS84Region region;
				// A place without a viewport gets a region centred on its coordinates with the
				// fixed value 3000.0; otherwise the viewport bounds are converted directly.
				if ( response.getPlace().getViewport() == null ) {
					region = new WGS84Region( MathExtensions.latLngToPoint( response.getPlace().getLatLng() ) , 3000.0 );
					
				} else {
					region = MathExtensions.latLngBoundsToRegion( response.getPlace().getViewport() );
				}
				
				// Inform callback
				callbacks.onRegionSelected( region );
				
			}
		} );
	}
	
	private void showKeyboard() {
		InputMethodManager imgr = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		if ( imgr != null ) {
			// SHOW_IMPLICIT lets the input method decline the request; nothing happens when the
			// service is unavailable.
			imgr.showSoftInput( layout_map_search_edit , InputMethodManager.SHOW_IMPLICIT );
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imgr = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		if ( imgr != null ) {
			imgr.hideSoftInputFromWindow( layout_map_search_edit.getWindowToken() , 0 );
		}
	}
	
	/**
	 * Inspects touches before the children get them: a tap on the enabled field while hidden opens
	 * the keyboard and the search, and returning false lets the field still receive the touch and
	 * take focus.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent event ) {
		
		// Search input hit?
		Rect r = new Rect();
		layout_map_search_edit.getHitRect( r );
		if ( layout_map_search_edit.isEnabled() && r.contains( (int) event.getX() , (int) event.getY() ) ) {
			
			// Mode
			if ( currentMode == Mode.HIDDEN ) {
				
				// Keyboard shall be shown first
				showKeyboard();
				
				// Show search
				show( true );
			}
			return false;
		}
		return super.onInterceptTouchEvent( event );
	}
	
	//
	//
	// ------------------
	// Getter - Setters |
	// ----------------------------
	
	public MapSearchViewCallbacks getCallbacks() {
		return callbacks;
	}
	
	public void setCallbacks( MapSearchViewCallbacks callbacks ) {
		this.callbacks = callbacks;
	}
	
}
