package com.garnotec.android.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.garnotec.android.sdk.app.EMCApplication;

public final class PermissionUtils
{
	/**
	 * Checks whether the given context has been granted a permission
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean hasPermission(Context context, String permission)
	{
		// checkSelfPermission exists only from API 23; below that, the PackageManager lookup for
		// this package gives the same answer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		}
		else
		{
			return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
	}
	
	/**
	 * Run-time permission check for e.g. read contacts, accept calls etc.s
	 * @param permission
	 * @return
	 */
	public static boolean hasPermission(String permission)
	{
		// Checks against the context returned by EMCApplication.i().
		return hasPermission(EMCApplication.i(), permission);
	}
	
	/**
	 * Asknowledge for permission to the users (for e.g. read contacts, accept calls)
	 * @param activity
	 * @param permissions
	 * @param requestCode
	 */
	public static void requestPermissions(AppCompatActivity activity, String[] permissions, int requestCode)
	{
		// Runtime requests exist only from API 23; below it nothing is requested and no result
		// callback follows.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			activity.requestPermissions(permissions, requestCode);
		}
	}
}
