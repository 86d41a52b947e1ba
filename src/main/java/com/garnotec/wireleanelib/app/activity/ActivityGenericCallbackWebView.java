/*
 * Declares an empty final class that has no members and no behavior.
 */
package com.garnotec.wireleanelib.app.activity;

public final class ActivityGenericCallbackWebView {
	
}
