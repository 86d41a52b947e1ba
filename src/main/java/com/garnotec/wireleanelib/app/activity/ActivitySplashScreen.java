/*
 * Splash step run on every resume: it warms up the location service and sends an account init
 * request. Whether that request finishes or fails, it checks both location permissions and asks
 * for them if either is missing; otherwise it opens the map and finishes. The map also opens after
 * the permission dialog returns, whatever the user chose.
 */
package com.garnotec.wireleanelib.app.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.util.PermissionUtils;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.account.AccountInitRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.location.WirelaneLocationService;

import java.io.IOException;

public final class ActivitySplashScreen extends WirelaneApplicationActivity
{
	boolean freshStart;

	@Override
	protected int getContentLayoutId()
	{
		return R.layout.activity_splash;
	}

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		freshStart = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		WirelaneLocationService.shared().warmUp();
		executeEMCRequest( WirelaneAccountService.shared(), new AccountInitRequest() );
	}

	@Override
	public void handleFinishedRequestOnMainThread( EMCServiceRequest request, EMCServiceResponse response )
	{
		super.handleFinishedRequestOnMainThread( request, response );
		freshStart = false;
		handleAnyFinish( request );
	}

	@Override
	public void handleFailedRequestOnMainThread( EMCServiceRequest request, IOException e )
	{
		super.handleFailedRequestOnMainThread( request, e );
		handleAnyFinish( request );
	}

	private void startMap()
	{
		startActivity( new Intent( this, ActivityMap.class ) );
		finish();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// The map is opened whether or not the permissions were granted, posted to the main thread
		// instead of being called directly.
		WirelaneApp.executeOnMainThread( new Runnable()
		{
			@Override
			public void run()
			{
				startMap();
			}
		} );
	}

	private void handleAnyFinish( EMCServiceRequest request )
	{
		if ( request instanceof AccountInitRequest )
		{
			// Both coarse and fine location must be held; missing either one asks for both
			// together.
			if ( !PermissionUtils.hasPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) || !PermissionUtils.hasPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) )
			{
				// Request code 0; the answer arrives in onRequestPermissionsResult, which then
				// opens the map.
				PermissionUtils.requestPermissions( this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 0 );
			}
			else
			{
				startMap();
			}
		}
	}
}
