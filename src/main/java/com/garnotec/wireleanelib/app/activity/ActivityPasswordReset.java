/*
 * Lets the user ask for a password reset e-mail by entering an address and, when the account
 * config has more than one tenant, choosing a tenant in ActivityTenantSelect. The chosen tenant is
 * kept in a field through setTenant, and onClick checks it and the e-mail text before sending a
 * PasswordResetRequest to the shared account service. While the request runs, onRequestBegin and
 * onRequestEnd lock and unlock the form. A successful AccountServiceResponse finishes the activity
 * and hands the typed address back to the caller, and a failure shows an error message.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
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
import com.garnotec.wireleanelib.app.account.PasswordResetRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.account.Tenant;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;

import java.io.IOException;

public final class ActivityPasswordReset extends WirelaneApplicationActivity implements View.OnClickListener {

	@AutoView(resourceIdName = "activity_password_reset_loader")
	CIProgressBar activity_password_reset_loader;

	@AutoView(resourceIdName = "activity_password_reset_back")
	CIImageView activity_password_reset_back;

	@AutoView(resourceIdName = "activity_password_reset_tenant_select")
	View activity_password_reset_tenant_select;

	@AutoView(resourceIdName = "activity_password_reset_button")
	CIButton activity_password_reset_button;

	@AutoView(resourceIdName = "activity_password_reset_email_input")
	CIEditText activity_password_reset_email_input;

	/**
	 * Tags the tenant picker launch so onActivityResult only reads results that come from that
	 * picker.
	 */
	private static final int REQUEST_CODE_SELECT_TENANT = 2;

	/**
	 * Stays null in multi-tenant mode until the user picks a tenant, and onClick refuses to send a
	 * request while it is null.
	 */
	private Tenant tenant;

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_password_reset;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity_password_reset_back.setOnClickListener(this);
		activity_password_reset_button.setOnClickListener(this);
		activity_password_reset_loader.setVisibility(View.INVISIBLE);

		ViewGetter.get(this, R.id.activity_password_reset_wirelane_powered)
				.setVisibility(
						WirelaneApp.isWirelanePoweredApp() ? View.VISIBLE
								: View.GONE);

		// A single-tenant config hides the picker and preselects the first entry, so it needs at
		// least one tenant in the array.
		if (WirelaneAccountService.shared().getConfig().isSingleTenant()) {
			activity_password_reset_tenant_select.setVisibility(View.GONE);
			setTenant(WirelaneAccountService.shared().getConfig().getTenants()[0]);
		} else {
			activity_password_reset_tenant_select.setOnClickListener(this);
			setTenant(null);
		}
	}

	/**
	 * Stores the tenant and mirrors it in the picker label: the tenant name in dark text, or a
	 * grey localized prompt when null.
	 */
	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
		CITextView tenantText = (CITextView) activity_password_reset_tenant_select
				.findViewById(R.id.layout_tenant_select_text);
		if (tenant != null) {
			tenantText.setCiTextColor("app_text_dark");
			tenantText.setText(tenant.getName());
		} else {
			tenantText.setCiTextColor("app_grey");
			tenantText.setText(ResourceUtils.getLocalizedString("account_text_select_tenant"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
	}

	/**
	 * Shows the loader and disables the back icon, the input and the button, so a second request
	 * can't be started until onRequestEnd restores them.
	 */
	@Override
	protected void onRequestBegin() {
		super.onRequestBegin();
		activity_password_reset_loader.setVisibility(View.VISIBLE);
		activity_password_reset_back.setVisibility(View.INVISIBLE);
		activity_password_reset_email_input.setEnabled(false);
		activity_password_reset_button.setEnabled(false);
	}

	@Override
	protected void onRequestEnd() {
		super.onRequestEnd();
		activity_password_reset_loader.setVisibility(View.INVISIBLE);
		activity_password_reset_back.setVisibility(View.VISIBLE);
		activity_password_reset_email_input.setEnabled(true);
		activity_password_reset_button.setEnabled(true);
	}

	private void hideKeyboard() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(
						activity_password_reset_email_input.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		super.onBackPressed();
	}

	@Override
	public void handleFinishedRequestOnMainThread(EMCServiceRequest request,
			EMCServiceResponse response) {
		super.handleFinishedRequestOnMainThread(request, response);

		// Any account response counts as success, and the entered address goes back under
		// EXTRA_EMAIL so the caller can reuse it.
		if (response instanceof AccountServiceResponse) {
			setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_EMAIL,
					activity_password_reset_email_input.getText().toString()));
			finish();
		}
	}

	@Override
	public void handleFailedRequestOnMainThread(
			EMCServiceRequest emcServiceRequest, final IOException exception) {
		super.handleFailedRequestOnMainThread(emcServiceRequest, exception);

		// A not-registered error gets its own localized message; every other failure falls back to
		// the generic communication error.
		if (AccountError.EMAIL_NOT_REGISTERED.equals(exception)) {
			showCommonCommunicationError(
					ResourceUtils.getLocalizedString("account_unknown_email"),
					exception);
		} else {
			showCommonCommunicationError(exception);
		}

	}

	@Override
	public void onClick(View view) {
		// Calls the base back handling directly rather than this class's onBackPressed, and
		// onPause still hides the keyboard once the activity leaves.
		if (activity_password_reset_back.equals(view)) {
			super.onBackPressed();
		} else if (activity_password_reset_button.equals(view)) {
			// Checks run in a fixed order and only the first failure is shown: a missing tenant,
			// then an empty address, then an invalid format. For example, with a tenant chosen and
			// an empty field, the user sees the "login_input_username" message.
			if (tenant == null) {
				showMessage(
						ResourceUtils.getLocalizedString("account_text_select_tenant_warning"),
						CustomColorSet.cached(this).getColor("app_highlight"),
						CustomColorSet.cached(this).getColor(
								"app_text_colored_button"));
			} else if (TextUtils
					.isEmpty(activity_password_reset_email_input.getText())) {
				showMessage(
						ResourceUtils.getLocalizedString("login_input_username"),
						CustomColorSet.cached(this).getColor("app_highlight"),
						CustomColorSet.cached(this).getColor(
								"app_text_colored_button"));
			} else if (!WirelaneAccount.validateEmail(activity_password_reset_email_input
					.getText().toString())) {
				showMessage(
						ResourceUtils.getLocalizedString("account_invalid_email_input"),
						CustomColorSet.cached(this).getColor("app_highlight"),
						CustomColorSet.cached(this).getColor(
								"app_text_colored_button"));
			} else {
				// Sends the request only after all three checks pass. It uses the same text that
				// is later returned as EXTRA_EMAIL.
				executeEMCRequest(
						WirelaneAccountService.shared(),
						new PasswordResetRequest(
								activity_password_reset_email_input.getText()
										.toString(), tenant));
			}
		} else if (activity_password_reset_tenant_select.equals(view)) {
			startActivityForResult(new Intent(this,
					ActivityTenantSelect.class), REQUEST_CODE_SELECT_TENANT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores cancelled picks and null data, so the earlier tenant stays selected.
		if (requestCode == REQUEST_CODE_SELECT_TENANT
				&& resultCode == RESULT_OK && data != null) {
			try {
				setTenant(IntentUtils.deserializeJSONExtra(data,
						"ActivityTenantSelect.EXTRA_SELECTED_TENANT",
						new Tenant(), MergeClassConverter.SHARED));
			} catch (SerializationException e) {
				// A tenant extra that can't be deserialized is rethrown unchecked and ends the
				// activity with a crash instead of being ignored.
				throw new RuntimeException(e);
			}
		}
	}
}
