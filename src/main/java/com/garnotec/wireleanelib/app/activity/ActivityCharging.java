/*
 * Shows the live status screen for one charging session and lets the user stop or close it, open
 * the map at its charge point, or open a help-desk link. The session comes from a JSON intent
 * extra, or from the copy saved by onSaveInstanceState when the activity is recreated. Between
 * onResume and onPause a broadcast receiver is registered. Each pull request's SessionResponse
 * replaces the session and redraws every view through updateViews. ChargingView's animation-cycle
 * callbacks re-pull the session on a timer measured from pullTs, and its pulse callback fades the
 * hint text.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.json.JSONStringSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIButton;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.session.SessionPullRequest;
import com.garnotec.wireleanelib.app.session.SessionResponse;
import com.garnotec.wireleanelib.app.session.SessionStopRequest;
import com.garnotec.wireleanelib.app.session.WirelaneSessionService;
import com.garnotec.wireleanelib.data.config.ChargingSessionHint;
import com.garnotec.wireleanelib.data.config.InfoLink;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.view.ChargingView;
import com.garnotec.wireleanelib.view.ChargingView.AnimationType;

import java.util.Date;

/**
 * Listens to its own buttons and to ChargingView animation callbacks, which drive periodic
 * refreshes and the hint's pulsing alpha.
 */
public class ActivityCharging extends WirelaneApplicationActivity implements View.OnClickListener, ChargingView.OnAnimationCycleListener {

	//
	//	Attributes
	//
	private static final IntentFilter UpdateFilter = new IntentFilter();
	
	/**
	 * These views are used right after super.onCreate, so they must already be bound from their
	 * resource id names by then.
	 */
	@AutoView(resourceIdName = "activity_charging_view") ChargingView charging_view;
	@AutoView(resourceIdName = "activity_charging_button") CIButton charging_button;
	@AutoView(resourceIdName = "activity_charging_hours") CITextView activity_charging_hours;
	@AutoView(resourceIdName = "activity_charging_minutes") CITextView activity_charging_minutes;
	@AutoView(resourceIdName = "activity_charging_price") CITextView activity_charging_price;
	@AutoView(resourceIdName = "activity_charging_tariff") CITextView activity_charging_tariff;
	@AutoView(resourceIdName = "activity_charging_point_id") CITextView activity_charging_point_id;
	@AutoView(resourceIdName = "activity_charging_street") CITextView activity_charging_street;
	@AutoView(resourceIdName = "activity_charging_title") CITextView activity_charging_title;
	@AutoView(resourceIdName = "activity_charging_session_hint") CITextView activity_charging_session_hint;
	@AutoView(resourceIdName = "toolbar_button_back") CIImageView toolbar_button_back;
	@AutoView(resourceIdName = "toolbar_button_map") View toolbar_button_map;
	@AutoView(resourceIdName = "toolbar_button_support") View toolbar_button_support;
	@AutoView(resourceIdName = "toolbar_loader") CIProgressBar loader;
	
	/**
	 * Never null once onCreate returns, because onCreate throws otherwise; each session pull
	 * response replaces the whole object.
	 */
	WirelaneChargingSession session;
	
	/**
	 * Start time, in epoch milliseconds, of the last pull request; it stays 0 until onResume
	 * issues the first pull.
	 */
	long pullTs = 0;
	
	//
	//	Static Constructor
	//
	static {
		// The receiver reacts to every broadcast with this action but only pulls when the
		// broadcast's session id matches the shown session.
		UpdateFilter.addAction("WirelaneSessionService.ACTION_SESSION_UPDATE");
	}
	
	//
	//	Life Cycle API
	//
	protected int getContentLayoutId() { return R.layout.activity_charging; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		charging_button.setOnClickListener(this);
		loader.setVisibility(View.GONE);
		toolbar_button_back.setOnClickListener(this);
		if (ResourceUtils.isRTLText())
			toolbar_button_back.setCiGlyph("logout");
		toolbar_button_map.setOnClickListener(this);
		toolbar_button_support.setOnClickListener(this);
		
		// The hint starts invisible and is only shown once a matching config hint exists; a
		// hardware layer keeps the per-frame alpha changes from onPulseUpdateValue cheap.
		activity_charging_session_hint.setVisibility(View.INVISIBLE);
		activity_charging_session_hint.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// The support button is hidden when the config has no help_desk link; onClick checks the
		// list again before opening one.
		if (WirelaneAccountService.shared().getConfig().getInfoLinksWithTag("help_desk").isEmpty())
			toolbar_button_support.setVisibility(View.GONE);
		
		charging_view.setCycleListener(this);
		
		try {
			// The intent extra wins; the saved-instance string written by onSaveInstanceState is
			// only a fallback when the extra is absent.
			this.session = IntentUtils.deserializeJSONExtra(getIntent(), ActivityExtras.EXTRA_SESSION, new WirelaneChargingSession(), MergeClassConverter.SHARED);
			if (this.session == null) {
				String restore = savedInstanceState != null ? savedInstanceState.getString(ActivityExtras.EXTRA_SESSION) : null;
				if (!TextUtils.isEmpty(restore))
					this.session = new JSONStringSerializer().deserialize(new WirelaneChargingSession(), restore, MergeClassConverter.SHARED);
			}
			
			if (this.session == null)
				throw new RuntimeException("Missing required extra " + ActivityExtras.EXTRA_SESSION);
			
		} catch(SerializationException e) {
			// A malformed session is rethrown unchecked, so the activity fails instead of drawing
			// an empty session.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered here and unregistered in onPause, so broadcasts only trigger pulls while the
		// screen is in the foreground.
		registerReceiver(updateReceiver, UpdateFilter);
		pullSession();
		// Draws the current, possibly stale, session right away; the pull result redraws again
		// when it arrives.
		updateViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(updateReceiver);
		charging_view.stopAnimation();
		// Resetting to NONE means the next updateViews sees a different animation type and
		// restarts any animated state, e.g. STARTED with default charging state gives PROGRESS,
		// which differs from NONE.
		charging_view.setAnimationType(AnimationType.NONE);
	}
	
	@Override
	protected void onRequestBegin() {
		super.onRequestBegin();
		
		// While a request runs, the loader replaces the back button; onRequestEnd swaps them back.
		AnimationUtils.blendIn(loader);
		AnimationUtils.blendOut(toolbar_button_back);
	}

	@Override
	protected void onRequestEnd() {
		super.onRequestEnd();
		
		AnimationUtils.blendOut(loader);
		AnimationUtils.blendIn(toolbar_button_back);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (session != null) {
			try {
				// Saving the session lets onCreate rebuild the screen without the intent extra; a
				// serialization failure is only logged.
				outState.putString(ActivityExtras.EXTRA_SESSION, new JSONStringSerializer().serialize(session, MergeClassConverter.SHARED));
			} catch(SerializationException e) {
				ServiceLog.e("Charging", e);
			}
		}
	}
	
	//
	//	Updating
	//
	private void updateViews() {
		String stateTitle = getStateTitle();
		// Config hints are looked up by the status name; a null result hides any hint that is
		// showing.
		ChargingSessionHint hint = WirelaneAccountService.shared().getConfig().findChargingSessionHint(session.getStatus().toString());
		
		activity_charging_title.setText(stateTitle);
		activity_charging_title.setCiTextSize("text_h2");
		// The size is reset to text_h2 on every update, and titles of 10 or more characters are
		// then shrunk to fit charging_view's width; a 9-character title keeps the full size.
		if (stateTitle.length() >= 10)
			activity_charging_title.fitTextToWidth(charging_view.getWidth());
		if (session.getStatus() == WirelaneChargingSession.SessionState.ERROR)
			activity_charging_title.setTextColor(ResourceUtils.getColor(R.color.wl_color_red));
		else
			activity_charging_title.setTextColor(ResourceUtils.getColor(R.color.wl_color_black));
		activity_charging_point_id.setText(session.getEvseid());
		activity_charging_street.setText(session.getAddress().getStreet().toUpperCase() + " " + session.getAddress().getNumber() + " " + session.getAddress().getCity());
		if (session.getChargingTariff() != null)
			activity_charging_tariff.setText(session.getChargingTariff().getPrice_description());
		else
			activity_charging_tariff.setText("");
		
		if (hint != null) {
			activity_charging_session_hint.setText(hint.getHint());
			// The hint appears instantly, but it is hidden with a blendOut fade.
			if (activity_charging_session_hint.getVisibility() != View.VISIBLE)
				activity_charging_session_hint.setVisibility(View.VISIBLE);
		} else {
			if (activity_charging_session_hint.getVisibility() == View.VISIBLE)
				AnimationUtils.blendOut(activity_charging_session_hint);
		}
		
		// The animation is only restarted when its type changes, so repeated pulls in the same
		// state don't restart it; pending states use the app_highlight color, other states use the
		// charging state's color.
		if (getStateAnimation() != charging_view.getAnimationType()) {
			if (session.getStatus().isPending())
				charging_view.setAnimationColor(CustomColorSet.cached(this).getColor("app_highlight"));
			else
				charging_view.setAnimationColor(CustomColorSet.cached(this).getColor(session.getChargingState().getColorName()));
			charging_view.setAnimationType(getStateAnimation());
			charging_view.startAnimation();
		}
		
		activity_charging_hours.setText(session.getFormattedDurationHours());
		activity_charging_minutes.setText(session.getFormattedDurationMinutes());
		activity_charging_price.setText(session.getFormattedKwhAndPrice());
		setupButton();
	}
	
	/**
	 * Maps the session status to a localized title. For STARTED the charging state picks a finer
	 * text, and unlisted statuses give an empty title, which skips the width fitting.
	 */
	private String getStateTitle() {
		switch (session.getStatus()) {
			case CLOSED:
			case STOPPED:
				return ResourceUtils.getLocalizedString("charging_text_stopped");
			
			case START_PENDING:
			case AUTHORIZATION_PENDING:
				return ResourceUtils.getLocalizedString("charging_text_starting");
				
			case STARTED:
				switch (session.getChargingState()) {
					case END_CHARGE:
						return ResourceUtils.getLocalizedString("charging_text_state_end");
					case ENDING_CHARGE:
						return ResourceUtils.getLocalizedString("charging_text_state_ending");
					case CHARGE_SUSPENDED:
						return ResourceUtils.getLocalizedString("charging_text_state_suspended");
					default:
						return ResourceUtils.getLocalizedString("charging_text_charging");
				}
				
			case STOP_PENDING:
				return ResourceUtils.getLocalizedString("charging_text_stopping");
				
			case ERROR:
			case NOT_RESPONDING:
				return ResourceUtils.getLocalizedString("charging_text_error");
				
			default:
				return "";
		}
	}
	
	/**
	 * Mirrors getStateTitle's grouping. Pending statuses pulse, STARTED pulses for END_CHARGE and
	 * CHARGE_SUSPENDED, ENDING_CHARGE uses SLOW_PROGRESS, other charging states use PROGRESS, and
	 * everything else has no animation.
	 */
	private AnimationType getStateAnimation() {
		switch (session.getStatus()) {
			case CLOSED:
			case STOPPED:
			case ERROR:
				return AnimationType.NONE;
			
			case START_PENDING:
			case AUTHORIZATION_PENDING:
			case STOP_PENDING:
				return AnimationType.PULSE;
				
			case STARTED:
				switch (session.getChargingState()) {
					case END_CHARGE:
					case CHARGE_SUSPENDED:
						return AnimationType.PULSE;
						
					case ENDING_CHARGE:
						return AnimationType.SLOW_PROGRESS;
						
					default:
						return AnimationType.PROGRESS;
				}
					
			default:
				return AnimationType.NONE;
		}
	}
	
	private void setupButton() {
		// When isCpo_created is true, the button is disabled with the charging_rfid_stop text,
		// whatever the status.
		if (session.isCpo_created()) {
			charging_button.setText(ResourceUtils.getLocalizedString("charging_rfid_stop"));
			charging_button.setEnabled(false);
			return;
		}
		
		// Statuses without a case here, such as NOT_RESPONDING, leave the button's text and
		// enabled state as they were.
		switch (session.getStatus()) {
			case CLOSED:
			case STOPPED:
			case ERROR:
				charging_button.setText(ResourceUtils.getLocalizedString("charging_text_close"));
				charging_button.setEnabled(true);
				break;
			
			case START_PENDING:
			case AUTHORIZATION_PENDING:
			case STOP_PENDING:
				charging_button.setText(ResourceUtils.getLocalizedString("charging_text_wait"));
				charging_button.setEnabled(false);
				break;
				
			case STARTED:
				charging_button.setText(ResourceUtils.getLocalizedString("charging_text_stop"));
				charging_button.setEnabled(true);
				break;
		}
	}
	
	//
	//	OnClickListener API
	//
	@Override
	public void onClick(View v) {
		if (v.equals(charging_button)) {
			// A running session is sent a stop request and the screen stays open to show the
			// result; any other status just closes the activity.
			if (session.getStatus().isRunning()) {
				SessionStopRequest request = new SessionStopRequest(session.getSessionId());
				executeEMCRequest(WirelaneSessionService.shared(), request);
			} else
				finish();
		} else if (v.equals(toolbar_button_back)) {
			this.onBackPressed();
		} else if (v.equals(toolbar_button_map)) {
			// The map activity is opened at this charge point's EVSE id, and this screen closes.
			startActivity(new Intent(this, ActivityMap.class).putExtra(ActivityExtras.EXTRA_POINT_ID, session.getEvseid()));
			finish();
		} else if (v.equals(toolbar_button_support) && !WirelaneAccountService.shared().getConfig().getInfoLinksWithTag("help_desk").isEmpty()) {
			Intent intent;
			// Only the first help_desk link is opened, as an ACTION_VIEW intent.
			InfoLink link = WirelaneAccountService.shared().getConfig().getInfoLinksWithTag("help_desk").get(0);
			
			intent = new Intent(Intent.ACTION_VIEW, link.getUri());
			startActivity(intent);
		}
	}
	
	//
	//	Pulling
	//
	private void pullSession() {
		// The timestamp is taken when the request starts, so the refresh interval counts from the
		// request, not from its response.
		pullTs = new Date().getTime();
		SessionPullRequest request = new SessionPullRequest(session.getSessionId());
		executeEMCRequest(WirelaneSessionService.shared(), request);
	}
	
	@Override
	public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
		super.handleFinishedRequestOnMainThread(request, response);
		
		if (response instanceof SessionResponse) {
			SessionResponse pullResponse = (SessionResponse)response;
			// Only SessionResponse results replace the session, and the first entry in sessions is
			// taken as this screen's session.
			session = pullResponse.sessions[0];
			updateViews();
		}
	}
	
	/**
	 * Only when the session is not finished, we pull the session update to check if the session state has changed:
	 * every 10 seconds while pending, every 60 seconds while running.
	 * The time for pulling is detected by the implementation of the onAnimationCycleFinished listener.
	 */
	@Override
	public void onAnimationCycleFinished() {
		// Example: a pending session 12000 ms after the last pull triggers a new pull, while a
		// running one at 45000 ms does not; a session that is neither pending nor running is never
		// re-pulled here.
		long ts = new Date().getTime() - pullTs;
		
		if (session.getStatus().isPending() && ts >= 10000)
			pullSession();
		else if (session.getStatus().isRunning() && ts >= 60000)
			pullSession();
	}
	
	@Override
	public void onPulseUpdateValue(float alpha) {
		// The hint pulses in step with the charging animation, but only while it is visible.
		if (activity_charging_session_hint.getVisibility() == View.VISIBLE)
			activity_charging_session_hint.setAlpha(alpha);
	}
	
	//
	//	Internal Classes
	//
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast for another session, or one without a session id, fails the equals check
			// and is ignored.
			String sessionId = IntentUtils.getIntentStringExtra(intent, "WirelaneSessionService.EXTRA_SESSION_ID");
			if (ActivityCharging.this.session != null && ActivityCharging.this.session.getSessionId().equals(sessionId))
				pullSession();
		}
	};
}
