/*
 * Login screen that checks a tenant, an email or RFID number, and a password. It then sends a
 * LoginRequest or RFIDLoginRequest to WirelaneAccountService through executeEMCRequest.
 * onRequestBegin and onRequestEnd lock and unlock the inputs around each request. Any
 * AccountServiceResponse finishes the activity, while a failure shows an error and clears the
 * password. In confirm mode the email and tenant are locked to the current account, and back
 * offers a logout. The tenant comes from a single-tenant config, from the current account, or from
 * the result of ActivityTenantSelect; a password-reset result prefills the email.
 */
package com.garnotec.wireleanelib.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.android.sdk.widget.CIButton;
import com.garnotec.android.sdk.widget.CIEditText;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.AccountError;
import com.garnotec.wireleanelib.app.account.AccountServiceResponse;
import com.garnotec.wireleanelib.app.account.LoginRequest;
import com.garnotec.wireleanelib.app.account.LogoutRequest;
import com.garnotec.wireleanelib.app.account.RFIDLoginRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.dialog.YesNoDialog;
import com.garnotec.wireleanelib.data.account.Tenant;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;
import com.garnotec.wireleanelib.widget.AppLogoView;

import java.io.IOException;

public final class ActivityLogin extends WirelaneApplicationActivity implements View.OnClickListener {

	/**
	 * These request codes tell the two child-activity results apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_RESET_PASSWORD = 1;
	private static final int REQUEST_CODE_SELECT_TENANT = 2;

	// views
	@AutoView
	AppLogoView logo;

	@AutoView
	CITextView title;

	@AutoView(resourceIdName = "activity_login_back")
	CIImageView activity_login_back;

	@AutoView(resourceIdName = "activity_login_button")
	CIButton activity_login_button;
	
	@AutoView(resourceIdName = "activity_login_email_input")
	CIEditText activity_login_email_input;
	
	@AutoView(resourceIdName = "activity_login_pass_input")
	CIEditText activity_login_pass_input;
	
	@AutoView(resourceIdName = "activity_login_loader")
	CIProgressBar activity_login_loader;
	
	@AutoView(resourceIdName = "activity_login_lost_password_button")
	View activity_login_lost_password_button;
	
	@AutoView
	View lost_password_container;
	
	@AutoView(resourceIdName = "activity_login_tenant_select")
	View activity_login_tenant_select;
	
	@AutoView(resourceIdName = "activity_login_confirm_message")
	View activity_login_confirm_message;

	// data
	private Tenant tenant;
	/**
	 * Read from the intent in onCreate; it switches the field hint, the input type, the validation
	 * and the request class used on submit.
	 */
	private boolean rfidLoginMode;

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setup views
		activity_login_back.setOnClickListener(this);
		// The back, login, lost-password and tenant-select views all route their clicks to onClick
		// of this activity, which tells them apart by identity.
		activity_login_button.setOnClickListener(this);
		activity_login_lost_password_button.setOnClickListener(this);
		// The loader stays hidden until onRequestBegin shows it.
		activity_login_loader.setVisibility(CIProgressBar.INVISIBLE);
		
		// if in confirm mode, show the confirm message and pre-fill the locked account name
		if(getIntent().getBooleanExtra(ActivityExtras.EXTRA_ACCOUNT_CONFIRM_MODE, false)) {
			activity_login_confirm_message.setVisibility(View.VISIBLE);
			// Confirm mode requires a current account; getAccountName is called on it without a
			// null check.
			activity_login_email_input.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
			activity_login_email_input.setEnabled(false);
		} else {
			activity_login_confirm_message.setVisibility(View.GONE);
		}
		
		// with a single tenant config, just use the zero-th tenant and don't show the tenant selector
		if(WirelaneAccountService.shared().getConfig().isSingleTenant()){
			activity_login_tenant_select.setVisibility(View.GONE);
			// With a single tenant, tenant 0 is preselected and the selector is hidden, so the
			// missing-tenant warning can never appear.
			setTenant(WirelaneAccountService.shared().getConfig().getTenants()[0]);
		} else if(getIntent().getBooleanExtra(ActivityExtras.EXTRA_ACCOUNT_CONFIRM_MODE, false)) {
			// in confirm mode, try to preset the tenant from tenants query
			Tenant tenant = CollectionsUtils.find(WirelaneAccountService.shared().getConfig().getTenants(), new CollectionsUtils.Filter<Tenant>() {
				@Override
				public boolean accept(Tenant object) {
					// Tenant keys are compared ignoring case, so "ABC" matches "abc".
					return WirelaneAccountService.shared().getCurrentAccount().getTenantKey().equalsIgnoreCase(object.getKey());
				}
			});
			// When no configured tenant matches, a Tenant is built that passes the account's
			// tenant key as both constructor arguments.
			setTenant(tenant != null ? tenant : new Tenant(WirelaneAccountService.shared().getCurrentAccount().getTenantKey(), WirelaneAccountService.shared().getCurrentAccount().getTenantKey()));
		} else {
			// Starting with no tenant shows the grey placeholder, and the login button keeps
			// warning until a tenant is chosen.
			setTenant(null);
		}
		
		// check rfid login mode and init views accordingly
		rfidLoginMode = getIntent().getBooleanExtra(ActivityExtras.EXTRA_ACCOUNT_RFID_MODE, false);
		if(rfidLoginMode){
			logo.enableProxyMode();
			logo.setCiGlyph("rfid");
			logo.setCiGlyphTint("app_toolbar_button");
			
			lost_password_container.setVisibility(View.GONE);
			title.setLocalizationId("rfid_card_login");
			activity_login_email_input.setHintLocalizationId("account_text_rfid_number");
			// A numeric keyboard with the signed flag is used, because the RFID number is typed
			// into the email field.
			activity_login_email_input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		
		ViewGetter.get(this, R.id.activity_login_wirelane_powered).setVisibility(WirelaneApp.isWirelanePoweredApp() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The keyboard is hidden on pause, so it does not stay open over the next screen.
		hideKeyboard();
	};
	
	@Override
	protected void onRequestBegin() {
		super.onRequestBegin();
		activity_login_loader.setVisibility(CIProgressBar.VISIBLE);
		// The back button is hidden and every input disabled until onRequestEnd, which prevents a
		// second submit while a request is running.
		activity_login_back.setVisibility(View.INVISIBLE);
		activity_login_email_input.setEnabled(false);
		activity_login_pass_input.setEnabled(false);
		activity_login_button.setEnabled(false);
		activity_login_lost_password_button.setEnabled(false);
	}
	
	@Override
	protected void onRequestEnd() {
		super.onRequestEnd();
		activity_login_loader.setVisibility(CIProgressBar.INVISIBLE);
		activity_login_back.setVisibility(View.VISIBLE);
		activity_login_email_input.setEnabled(true);
		activity_login_pass_input.setEnabled(true);
		activity_login_button.setEnabled(true);
		activity_login_lost_password_button.setEnabled(true);
	}

	@Override
	public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
		super.handleFinishedRequestOnMainThread(request, response);
		// finish as soon as some account service responds
		if(response instanceof AccountServiceResponse) {
			hideKeyboard();
			finish();
		}
	}
	
	@Override
	public void handleFailedRequestOnMainThread(EMCServiceRequest request,
			IOException exception) {
		super.handleFailedRequestOnMainThread(request, exception);
		
		// The exception is compared by equals against AccountError.INVALID_CREDENTIALS, and only
		// that case gets the specific credentials message.
		if(AccountError.INVALID_CREDENTIALS.equals(exception)) {
			showCommonCommunicationError(ResourceUtils.getLocalizedString("login_invalid_credentials"), exception);
		} else {
			showCommonCommunicationError(exception);
		}
		
		// The password is cleared after every failure, so each retry needs it typed again.
		activity_login_pass_input.setText("");
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			// Both fields' window tokens are passed, because either field may hold focus.
			imm.hideSoftInputFromWindow(activity_login_email_input.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(activity_login_pass_input.getWindowToken(), 0);
		}
	}
	
	/**
	 * Sets the proper color and label for a current <code>Tenant</code>
	 * @param tenant the selected tenant, or null if none is selected
	 */
	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
		// The label is a child of the tenant-select layout, found by its id inside that layout.
		final CITextView text = (CITextView) activity_login_tenant_select.findViewById(R.id.layout_tenant_select_text);
		if(tenant != null){
			text.setCiTextColor("app_text_dark");
			text.setText(tenant.getName());
		} else {
			text.setCiTextColor("app_grey");
			text.setText(ResourceUtils.getLocalizedString("account_text_select_tenant"));
		}
		
		// In confirm mode the selector is disabled and not clickable; otherwise the click listener
		// is set again on every call, which is harmless because it is always the same listener.
		if (getIntent().getBooleanExtra(ActivityExtras.EXTRA_ACCOUNT_CONFIRM_MODE, false)) {
			activity_login_tenant_select.setEnabled(false);
			activity_login_tenant_select.setClickable(false);
		} else {
			activity_login_tenant_select.setOnClickListener(this);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		
		// In confirm mode back does not leave. A dialog offers logout, and choosing yes sends a
		// LogoutRequest whose account response then finishes the activity through
		// handleFinishedRequestOnMainThread.
		if(getIntent().getBooleanExtra(ActivityExtras.EXTRA_ACCOUNT_CONFIRM_MODE, false)) {
			doShowDialog(YesNoDialog.newInstance(ResourceUtils.getLocalizedString("login_login_button"), 
					ResourceUtils.getLocalizedString("login_confirm_account_message"),
					ResourceUtils.getLocalizedString("login_logout_button"),
					ResourceUtils.getLocalizedString("common_text_cancel"),
					new YesNoDialog.YesNoListener() {
						@Override
						public void onYesClicked() {
							executeEMCRequest(WirelaneAccountService.shared(), new LogoutRequest());
						}
						@Override
						public void onNoClicked() {}
					}));
		} else {
			hideKeyboard();
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if(activity_login_back.equals(v)) {
			onBackPressed();
		} else if(activity_login_button.equals(v)) {
			
			// The checks run in a fixed order: tenant, empty identifier, email format (skipped in
			// RFID mode), empty password, then password length. Only the first failing check shows
			// its message, and nothing is sent.
			if(tenant == null){
				showMessage(ResourceUtils.getLocalizedString("account_text_select_tenant_warning"), CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
			} else if(TextUtils.isEmpty(activity_login_email_input.getText())) {
				if(rfidLoginMode) {
					showMessage(ResourceUtils.getLocalizedString("account_text_rfid_activate_invalid_number"), CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
				} else {
					showMessage(ResourceUtils.getLocalizedString("login_input_username"), CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
				}
			} else if(!rfidLoginMode && !WirelaneAccount.validateEmail(activity_login_email_input.getText().toString())) {
				showMessage(ResourceUtils.getLocalizedString("account_invalid_email_input"), CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
			} else if(TextUtils.isEmpty(activity_login_pass_input.getText())) {
				showMessage(ResourceUtils.getLocalizedString("login_input_password"), CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
			} else if(activity_login_pass_input.getText() != null
					&& activity_login_pass_input.getText().length() > WirelaneAccountService.shared().getConfig().getMaxPasswordLength()) {
				showMessage(ResourceUtils.getLocalizedString("login_password_to_long"), CustomColorSet.cached(this).getColor("app_highlight"), CustomColorSet.cached(this).getColor("app_text_colored_button"));
			} else {
				if(rfidLoginMode) {
					// In RFID mode the card number typed into the email field is sent as the
					// identifier.
					executeEMCRequest(WirelaneAccountService.shared(), new RFIDLoginRequest(activity_login_email_input.getText().toString(), activity_login_pass_input.getText().toString(), tenant));
				} else {
					executeEMCRequest(WirelaneAccountService.shared(), new LoginRequest(activity_login_email_input.getText().toString(), activity_login_pass_input.getText().toString(), tenant));
				}
			}
			
		} else if(activity_login_lost_password_button.equals(v)) {
			// start password reset activity
			startActivityForResult(new Intent(this, ActivityPasswordReset.class), REQUEST_CODE_RESET_PASSWORD);
			 
		} else if(activity_login_tenant_select.equals(v)) {
			// The chosen tenant comes back through onActivityResult with
			// REQUEST_CODE_SELECT_TENANT.
			startActivityForResult(new Intent(this, ActivityTenantSelect.class), REQUEST_CODE_SELECT_TENANT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// assign text to email if the user has reset his password
		if(requestCode == REQUEST_CODE_RESET_PASSWORD && data != null && !TextUtils.isEmpty(data.getStringExtra(Intent.EXTRA_EMAIL))) {
			activity_login_email_input.setText(data.getStringExtra(Intent.EXTRA_EMAIL));
			activity_login_pass_input.setText("");
		} else if(requestCode == REQUEST_CODE_SELECT_TENANT) {
			// Cancelling the tenant selection, or getting back no data, keeps the current tenant.
			if(resultCode == Activity.RESULT_OK && data != null) {
				try {
					// The JSON in the extra "ActivityTenantSelect.EXTRA_SELECTED_TENANT" is
					// deserialized into a fresh Tenant with the shared MergeClassConverter.
					setTenant(IntentUtils.deserializeJSONExtra(data, "ActivityTenantSelect.EXTRA_SELECTED_TENANT", new Tenant(), MergeClassConverter.SHARED));
				} catch (SerializationException e) {
					// A tenant that cannot be deserialized is rethrown unchecked, which ends the
					// activity with a crash instead of keeping the old tenant.
					throw new RuntimeException(e);
				}
			}
		}
	}

}
