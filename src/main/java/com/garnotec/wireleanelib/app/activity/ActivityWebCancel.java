/*
 * Invisible trampoline screen opened with a URI. onCreate reads the activator_id query parameter
 * and keeps the named class only if the package manager reports that activity in this app as
 * exported. onResume then starts the kept class, if any, and always finishes, so the screen closes
 * at once.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garnotec.android.sdk.app.EMCApplicationActivity;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.wireleanelib.R;

public class ActivityWebCancel extends EMCApplicationActivity {

    /**
     * Stays null when the link has no usable activator_id, and onResume then only finishes.
     */
    private Class<?> launchClass = null;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_blank;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume after onCreate has resolved the target.
        if (launchClass != null) {
            ServiceLog.i("ActivityWebCancel", "returning to " + launchClass.getCanonicalName());
            startActivity(new Intent(this, launchClass));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copes with a missing intent or one without data.
        final Uri data = getIntent() == null ? null : getIntent().getData();
        if (data != null) {
            final String activatorId = data.getQueryParameter("activator_id");
            if (!TextUtils.isEmpty(activatorId)) {
                try {
                    // Any app may send this link, so it may only name a screen that the app exports.
                    if (getPackageManager().getActivityInfo(new ComponentName(this, activatorId), 0).exported)
                        launchClass = Class.forName(activatorId);
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // An unknown class or component is logged and launchClass stays null.
                    ServiceLog.e(e);
                }
            }
        }
    }

}
