/*
 * Base for activities that need a logged-in account; onCreate is final, so subclass setup can only
 * happen in onCreateAfterAccountValidation.
 */
package com.garnotec.wireleanelib.app.activity;

import android.os.Bundle;

import com.garnotec.wireleanelib.app.account.WirelaneAccountService;

public abstract class ActivityAccountCriticalBase extends WirelaneApplicationActivity {

  protected abstract void onCreateAfterAccountValidation(Bundle savedInstanceState);

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When nobody is logged in, the activity closes and subclass setup never runs.
    if (!WirelaneAccountService.shared().getCurrentAccount().isLoggedIn()) {
      finish();
    } else {
      onCreateAfterAccountValidation(savedInstanceState);
    }
  }

}
