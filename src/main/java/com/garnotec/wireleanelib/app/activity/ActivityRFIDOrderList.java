/*
 * Shows the account's placed RFID card orders as a paged, read-only list. Each resume builds a new
 * RFIDOrderListAdapter, which asks the activity for pages through loadPage. The activity turns
 * each page into an RFIDOrdersListRequest, and on the main thread it adds each list response to
 * the adapter. List touch is turned off while a request is running.
 */
package com.garnotec.wireleanelib.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.rfid.RFIDOrdersListRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDOrdersListResponse;
import com.garnotec.wireleanelib.app.rfid.WirelaneRFIDService;
import com.garnotec.wireleanelib.data.rfid.PlacedRFIDCardOrder;
import com.garnotec.wireleanelib.view.ListItemRFIDOrder;
import com.garnotec.wireleanelib.widget.ExtendedListView;
import com.garnotec.wireleanelib.widget.ObjectListViewAdapter;

public final class ActivityRFIDOrderList extends ActivityAccountCriticalBase 
{
	// ---------------------------------------------------------------------------------------------
	// CONSTANTS.
	// ---------------------------------------------------------------------------------------------
	
	@Override protected int getContentLayoutId ()
	{
		return R.layout.activity_rfid_order_list;
	}
	
	// ---------------------------------------------------------------------------------------------
	// DATA.
	// ---------------------------------------------------------------------------------------------
	
	@AutoView(resourceIdName = "activity_rfid_order_list_account_name")
	CITextView 			activity_rfid_order_list_account_name;
	
	@AutoView(resourceIdName = "toolbar_button_back")
	CIImageView 		toolbar_button_back;
	
	@AutoView(resourceIdName = "activity_rfid_order_list_list")
	ExtendedListView 	activity_rfid_order_list_list;
	
	// ---------------------------------------------------------------------------------------------
	// CONSTRUCTION.
	// ---------------------------------------------------------------------------------------------
	
	@Override protected void onCreateAfterAccountValidation(Bundle savedInstanceState) 
	{
		// Shows the current account's name in the header; the orders belong to that account.
		activity_rfid_order_list_account_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
		
		// In right-to-left layouts the back button gets a different glyph.
		if (ResourceUtils.isRTLText())
			toolbar_button_back.setCiGlyph("logout");
		
		toolbar_button_back.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v) 
			{
				onBackPressed();
			}
		});
	}
	
	@Override protected void onResume() 
	{
		super.onResume();
		// A new adapter on each resume starts the list from scratch, so orders placed in the
		// meantime show up.
		activity_rfid_order_list_list.setAdapter(new RFIDOrderListAdapter(this));
	}
	
	// ---------------------------------------------------------------------------------------------
	// CALLBACKS.
	// ---------------------------------------------------------------------------------------------
	
	@Override protected void onRequestBegin() 
	{
		super.onRequestBegin();
		// Touch is locked on the list only while a page request runs, and onRequestEnd unlocks it.
		activity_rfid_order_list_list.setUserTouchEnabled(false);
	}
	
	@Override protected void onRequestEnd() 
	{
		super.onRequestEnd();
		activity_rfid_order_list_list.setUserTouchEnabled(true);
	}

	@Override public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) 
	{
		super.handleFinishedRequestOnMainThread(request, response);
		// Casts the adapter from onResume; each list response is appended there as a loaded page.
		if(response instanceof RFIDOrdersListResponse)
			((RFIDOrderListAdapter) activity_rfid_order_list_list.getAdapter()).addResult((RFIDOrdersListResponse) response);
	}
	
	// ---------------------------------------------------------------------------------------------
	// PAGING.
	// ---------------------------------------------------------------------------------------------
	
	protected void loadPage(int pageIndex, int pageSize) 
	{
		// Index and size come from the adapter's paging, unchanged.
		executeEMCRequest(WirelaneRFIDService.shared(), new RFIDOrdersListRequest(pageIndex, pageSize));
	}
	
	// ---------------------------------------------------------------------------------------------
	// INTERNALS.
	// ---------------------------------------------------------------------------------------------
	
	private static final class RFIDOrderListAdapter extends ObjectListViewAdapter<PlacedRFIDCardOrder> 
	{
		// -----------------------------------------------------------------------------------------
		// DATA.
		// -----------------------------------------------------------------------------------------
		
		final ActivityRFIDOrderList 		activity;
		
		// -----------------------------------------------------------------------------------------
		// CONSTRUCTION.
		// -----------------------------------------------------------------------------------------
		
		public RFIDOrderListAdapter(ActivityRFIDOrderList activity) 
		{
			// Keeps the activity so page requests and row views can use it.
			super(activity);
			this.activity = activity;
		}
		
		// -----------------------------------------------------------------------------------------
		// BASE ADAPTER.
		// -----------------------------------------------------------------------------------------
		
		@Override protected void loadPage(int pageIndex, int pageSize) 
		{
			// Page loads go through the activity, because it owns request execution and result
			// delivery.
			activity.loadPage(pageIndex, pageSize);
		}
		
		/**
		 * Rows are display-only; nothing happens when one is tapped.
		 */
		@Override public boolean isEnabled(int position) 
		{
			return false;
		}

		@Override protected View getItemView(int position, View convertView, ViewGroup parent, boolean positioned) 
		{
			// The disclosure mark is hidden because rows lead nowhere, unlike the latest order row
			// on the order screen.
			return new ListItemRFIDOrder(activity, convertView,  getObject(position)).setDisclosureVisibility(View.INVISIBLE).getView();
		}

		// -----------------------------------------------------------------------------------------
	}

}
