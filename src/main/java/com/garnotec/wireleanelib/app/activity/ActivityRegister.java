/*
 * Collects an email, a password and a tenant, checks them in a fixed order, and sends a
 * RegisterRequest through the shared account service. When the config holds a single tenant, that
 * tenant is used. Otherwise the tenant comes from ActivityTenantSelect, whose result is read back
 * in onActivityResult and stored through setTenant. While a request runs, the inputs are disabled
 * and a loader is shown. A successful account response closes the screen, while a failure shows a
 * message and clears the password. The terms and privacy rows open links from the same config with
 * an ACTION_VIEW intent.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Context;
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
import com.garnotec.wireleanelib.app.account.RegisterRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.account.Tenant;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;
import com.garnotec.wireleanelib.data.config.InfoLink;

import java.io.IOException;

public final class ActivityRegister extends WirelaneApplicationActivity implements View.OnClickListener {

    /**
     * Request code used only for the tenant selection screen; onActivityResult checks it before
     * reading a tenant from the result.
     */
    private static final int REQUEST_CODE_SELECT_TENANT = 2;

    @AutoView(resourceIdName = "activity_register_email_input")
    CIEditText activity_register_email_input;

    @AutoView(resourceIdName = "activity_register_pass_input")
    CIEditText activity_register_pass_input;

    @AutoView(resourceIdName = "activity_register_button")
    CIButton activity_register_button;

    @AutoView(resourceIdName = "activity_register_loader")
    CIProgressBar activity_register_loader;

    @AutoView(resourceIdName = "activity_register_back")
    CIImageView activity_register_back;

    @AutoView(resourceIdName = "activity_register_privacy")
    View activity_register_privacy;

    @AutoView(resourceIdName = "activity_register_tac")
    View activity_register_tac;

    @AutoView(resourceIdName = "activity_register_tenant_select")
    View activity_register_tenant_select;

    /**
     * Null means no tenant has been chosen yet, and onClick refuses to register until one is set.
     */
    private Tenant tenant;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity_register_back.setOnClickListener(this);
        activity_register_button.setOnClickListener(this);
        this.activity_register_loader.setVisibility(View.INVISIBLE);
        activity_register_tac.setOnClickListener(this);
        activity_register_privacy.setOnClickListener(this);
        // The "powered" view is shown or removed depending on WirelaneApp.isWirelanePoweredApp().
        // GONE takes it out of the layout rather than leaving a blank space.
        ViewGetter.get(this, R.id.activity_register_wirelane_powered).setVisibility(
                WirelaneApp.isWirelanePoweredApp() ? View.VISIBLE : View.GONE);
        // With a single tenant there is nothing to choose, so the selector is hidden and the first
        // tenant of the config is preset. Otherwise the user must pick one.
        if (WirelaneAccountService.shared().getConfig().isSingleTenant()) {
            activity_register_tenant_select.setVisibility(View.GONE);
            setTenant(WirelaneAccountService.shared().getConfig().getTenants()[0]);
        } else {
            activity_register_tenant_select.setOnClickListener(this);
            setTenant(null);
        }
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
        // The label inside the selector row shows either the chosen tenant's name in the dark text
        // color or, when tenant is null, a grey prompt.
        CITextView colorSetSupport = (CITextView) activity_register_tenant_select
                .findViewById(R.id.layout_tenant_select_text);
        if (tenant != null) {
            colorSetSupport.setCiTextColor("app_text_dark");
            colorSetSupport.setText(tenant.getName());
        } else {
            colorSetSupport.setCiTextColor("app_grey");
            colorSetSupport.setText(ResourceUtils.getLocalizedString("account_text_select_tenant"));
        }
    }

    @Override
    protected void onRequestBegin() {
        super.onRequestBegin();
        this.activity_register_loader.setVisibility(View.VISIBLE);
        // Hiding back and disabling the fields keeps the user from leaving or editing the email
        // and password while the request is in flight. onRequestEnd restores exactly these five
        // views.
        this.activity_register_back.setVisibility(View.INVISIBLE);
        this.activity_register_email_input.setEnabled(false);
        this.activity_register_pass_input.setEnabled(false);
        this.activity_register_button.setEnabled(false);
    }

    @Override
    protected void onRequestEnd() {
        super.onRequestEnd();
        this.activity_register_loader.setVisibility(View.INVISIBLE);
        this.activity_register_back.setVisibility(View.VISIBLE);
        this.activity_register_email_input.setEnabled(true);
        this.activity_register_pass_input.setEnabled(true);
        this.activity_register_button.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the soft keyboard so it does not stay open over whatever screen follows.
        hideKeyboard();
    }

    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
        super.handleFinishedRequestOnMainThread(request, response);
        // Any AccountServiceResponse counts as success here and closes the screen; other response
        // types leave it open.
        if (response instanceof AccountServiceResponse) {
            finish();
        }
    }

    private void hideKeyboard() {
        // getSystemService can return null, so the keyboard is only hidden when the manager is
        // present. Both input fields are covered because either may hold focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(activity_register_email_input.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(activity_register_pass_input.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
    }

    @Override
    public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception) {
        super.handleFailedRequestOnMainThread(request, exception);
        // Known account errors get their own localized text, and every other failure falls back to
        // the generic communication error.
        if (AccountError.INVALID_CREDENTIALS.equals(exception)) {
            showCommonCommunicationError(ResourceUtils.getLocalizedString("login_invalid_credentials"), exception);
        } else if (AccountError.EMAIL_NOT_REGISTERED.equals(exception)) {
            showCommonCommunicationError(ResourceUtils.getLocalizedString("account_email_taken"), exception);
        } else {
            showCommonCommunicationError(exception);
        }
        // The password is cleared after every failure, whatever the error, so the user must type
        // it again before the next try.
        this.activity_register_pass_input.setText("");
    }

    @Override
    public void onClick(View v) {
        if (activity_register_back.equals(v)) {
            onBackPressed();
        } else if (activity_register_button.equals(v)) {
            // Checks run in this order and stop at the first failure: tenant, email present, email
            // format, password present, password length. Each failure shows a message in the
            // highlight colors and sends nothing.
            if (tenant == null) {
                showMessage(ResourceUtils.getLocalizedString("account_text_select_tenant_warning"),
                        CustomColorSet.cached(this).getColor("app_highlight"),
                        CustomColorSet.cached(this).getColor("app_text_colored_button"));
            } else if (TextUtils.isEmpty(activity_register_email_input.getText())) {
                showMessage(ResourceUtils.getLocalizedString("login_input_username"),
                        CustomColorSet.cached(this).getColor("app_highlight"),
                        CustomColorSet.cached(this).getColor("app_text_colored_button"));
            } else if (!WirelaneAccount.validateEmail(activity_register_email_input.getText().toString())) {
                showMessage(ResourceUtils.getLocalizedString("account_invalid_email_input"),
                        CustomColorSet.cached(this).getColor("app_highlight"),
                        CustomColorSet.cached(this).getColor("app_text_colored_button"));
            } else if (TextUtils.isEmpty(activity_register_pass_input.getText())) {
                showMessage(ResourceUtils.getLocalizedString("login_input_password"),
                        CustomColorSet.cached(this).getColor("app_highlight"),
                        CustomColorSet.cached(this).getColor("app_text_colored_button"));
            } else if (activity_register_pass_input.getText() != null
                    && activity_register_pass_input.getText().length() > WirelaneAccountService.shared().getConfig()
                            .getMaxPasswordLength()) {
                showMessage(ResourceUtils.getLocalizedString("login_password_to_long"),
                        CustomColorSet.cached(this).getColor("app_highlight"),
                        CustomColorSet.cached(this).getColor("app_text_colored_button"));
            } else {
                executeEMCRequest(WirelaneAccountService.shared(),
                        new RegisterRequest(activity_register_email_input.getText().toString(), activity_register_pass_input
                                .getText().toString(), tenant));
            }
        } else if (v.equals(activity_register_tac)) {
            // Nothing happens when the config has no link for this id.
            InfoLink privacyPolicy = WirelaneAccountService.shared().getConfig().getInfoLinkById("app_tac");
            if (privacyPolicy != null) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(privacyPolicy.getUri()));
            }
        } else if (v.equals(activity_register_privacy)) {
            InfoLink privacyPolicy = WirelaneAccountService.shared().getConfig().getInfoLinkById("app_privacy");
            if (privacyPolicy != null) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(privacyPolicy.getUri()));
            }
        } else if (activity_register_tenant_select.equals(v)) {
            // The chosen tenant comes back in onActivityResult under REQUEST_CODE_SELECT_TENANT.
            startActivityForResult(new Intent(this, ActivityTenantSelect.class), REQUEST_CODE_SELECT_TENANT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled selections and results without data leave the current tenant unchanged.
        if (requestCode == REQUEST_CODE_SELECT_TENANT && resultCode == RESULT_OK && intent != null) {
            try {
                // The extra name must match the one the tenant selection screen writes. Its JSON
                // is merged into a new Tenant.
                setTenant(IntentUtils.deserializeJSONExtra(intent, "ActivityTenantSelect.EXTRA_SELECTED_TENANT", new Tenant(),
                        MergeClassConverter.SHARED));
            } catch (SerializationException e) {
                // A tenant that cannot be deserialized is rethrown as an unchecked exception,
                // which propagates out of onActivityResult.
                throw new RuntimeException(e);
            }
        }
    }

}
