/*
 * Shows the current server stage as a radio selection and stores a new stage through
 * WirelaneApp.setStage whenever the selection changes. It also offers a log upload by mail, which
 * first needs read-storage permission. A checkbox mirrors and writes the boolean preference
 * "pref_localization_inspect" in the shared preferences. Each listener is wired in onCreate and
 * acts independently, so no call order between them matters.
 */
package com.garnotec.wireleanelib.app.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.PermissionUtils;
import com.garnotec.android.sdk.view.ViewGetter;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;

/**
 * Activity for selecting the desired server and debug tools 
 *
 */
public class ActivityEnvironment extends WirelaneApplicationActivity {

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_environment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initialize switches and onClick listeners
		String stage = WirelaneApp.currentStage(); 
        // Any stage other than "dev" or "stage" checks the prod button, including a null stage,
        // since equals is called on the literal.
        if("dev".equals(stage)){
        	((RadioButton)ViewGetter.get(this, R.id.activity_environment_radio_dev)).setChecked(true);
        } else if("stage".equals(stage)){
        	((RadioButton)ViewGetter.get(this, R.id.activity_environment_radio_stage)).setChecked(true);
        } else {
        	((RadioButton)ViewGetter.get(this, R.id.activity_environment_radio_prod)).setChecked(true);
        }

        ((RadioGroup)ViewGetter.get(this, R.id.activity_environment_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 // Any checked id other than dev or stage maps to the empty string, so choosing
				 // prod stores "" and not "prod".
				 WirelaneApp.setStage(checkedId == R.id.activity_environment_radio_dev ? "dev" : (checkedId == R.id.activity_environment_radio_stage ? "stage" : ""));
			}
		});
        
        ViewGetter.get(this, R.id.activity_environment_send_log_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without read-storage permission this tap only requests it, with request code 0,
				// and nothing is sent; the user has to tap again after granting.
				if(PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Intent intent = ServiceLog.createUploadIntent(Uri.parse("mailto:log-recipient@mail.example"), 
							WirelaneApp.sharedPreferences().getString("app_id", ""));
					// createUploadIntent can return null, and in that case the tap does nothing.
					if(intent != null){
						startActivity(intent);
					}				} else {
					PermissionUtils.requestPermissions(ActivityEnvironment.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
				}
			}
		});
        
        ((CheckBox)ViewGetter.get(this, R.id.activity_environment_radio_localization_inspect)).setChecked(WirelaneApp.sharedPreferences().getBoolean("pref_localization_inspect", false));
        
        ((CheckBox)ViewGetter.get(this, R.id.activity_environment_radio_localization_inspect)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes the preference synchronously, so the value is persisted before
				// the listener returns.
				WirelaneApp.sharedPreferences().edit().putBoolean("pref_localization_inspect", isChecked).commit();
			}
		});
        

        ViewGetter.get(this, R.id.activity_environment_close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
