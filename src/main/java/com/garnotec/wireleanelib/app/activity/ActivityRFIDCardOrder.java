/*
 * Runs the screen for ordering RFID cards: it builds an editable order for the current account,
 * shows the latest placed order above it, and submits the order after a confirmation dialog. On
 * resume it pulls account data, and on the executor thread it chains a request for the latest
 * orders. When that list response reaches the main thread, RFIDCardOrderAdapter is rebuilt from
 * the shared fields account, latest and order. The adapter flattens the enum sections into one
 * list of title, order, field and spacer rows. The save button checks that list for empty
 * mandatory fields before anything is sent.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.AccountDataResponse;
import com.garnotec.wireleanelib.app.account.PullAccountDataRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.dialog.YesNoDialog;
import com.garnotec.wireleanelib.app.rfid.RFIDOrdersLatestRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDOrdersListResponse;
import com.garnotec.wireleanelib.app.rfid.RFIDPlaceOrderRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDPlaceOrderResponse;
import com.garnotec.wireleanelib.app.rfid.WirelaneRFIDService;
import com.garnotec.wireleanelib.data.account.AccountAddress;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;
import com.garnotec.wireleanelib.data.rfid.PendingRFIDCardOrder;
import com.garnotec.wireleanelib.data.rfid.PlacedRFIDCardOrder;
import com.garnotec.wireleanelib.view.ListItemCategoryTitleH3;
import com.garnotec.wireleanelib.view.ListItemEditCombo;
import com.garnotec.wireleanelib.view.ListItemEditField;
import com.garnotec.wireleanelib.view.ListItemEditListener;
import com.garnotec.wireleanelib.view.ListItemRFIDOrder;
import com.garnotec.wireleanelib.widget.EditableFieldBinding;
import com.garnotec.wireleanelib.widget.ExtendedListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ActivityRFIDCardOrder extends ActivityAccountCriticalBase implements AdapterView.OnItemClickListener
{
	// ---------------------------------------------------------------------------------------------
	// CONSTANTS.
	// ---------------------------------------------------------------------------------------------
	
	@Override protected int getContentLayoutId ()
	{
		return R.layout.activity_rfid_card_order;
	}
	
	// ---------------------------------------------------------------------------------------------
	// DATA.
	// ---------------------------------------------------------------------------------------------

	@AutoView(resourceIdName = "activity_rfid_card_order_account_name")
	CITextView 			activity_rfid_card_order_account_name;
	
	@AutoView(resourceIdName = "toolbar_button_back")
	CIImageView 		toolbar_button_back;
	
	@AutoView(resourceIdName = "toolbar_loader")
	CIProgressBar 		loader;
	
	@AutoView(resourceIdName = "activity_rfid_card_order_editbar")
	View 				activity_rfid_card_order_editbar;
	
	@AutoView(resourceIdName = "activity_rfid_card_order_discard_button")
	CITextView 			activity_rfid_card_order_discard_button;
	
	@AutoView(resourceIdName = "activity_rfid_card_order_save_button")
	CITextView 			activity_rfid_card_order_save_button;
	
	@AutoView(resourceIdName = "activity_rfid_card_order_list")
	ExtendedListView 	activity_rfid_card_order_list;
	
	// ---------------------------------------------------------------------------------------------
	
	private WirelaneAccount 		account;
	
	/**
	 * Latest placed order, shown as the first section; stays null until the orders list response
	 * arrives.
	 */
	private PlacedRFIDCardOrder		latest				= null;
	/**
	 * Order under edit; the adapter's field bindings write into this object and its address, and
	 * it is what gets submitted.
	 */
	private PendingRFIDCardOrder 	order				= null;
	
	// ---------------------------------------------------------------------------------------------
	// CONSTRUCTION.
	// ---------------------------------------------------------------------------------------------
	
	public ActivityRFIDCardOrder()
	{
		super();
	}

	@Override protected void onCreateAfterAccountValidation(Bundle savedInstanceState) 
	{
		// Built from the current account on every creation, so edits are not restored from
		// savedInstanceState.
		order = new PendingRFIDCardOrder(WirelaneAccountService.shared().getCurrentAccount());
		
		activity_rfid_card_order_account_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
		loader.setVisibility(View.INVISIBLE);
		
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
		activity_rfid_card_order_discard_button.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v) 
			{
				// Discard replaces the order with a fresh one, and the adapter is rebuilt so the
				// field bindings point at the new object instead of the edited one.
				order = new PendingRFIDCardOrder(WirelaneAccountService.shared().getCurrentAccount());
				// Without account data the order count section cannot be built, so the list is
				// left alone until the account load finishes.
				if (account != null)
					activity_rfid_card_order_list.setAdapter(new RFIDCardOrderAdapter(ActivityRFIDCardOrder.this));
			}
		});
		activity_rfid_card_order_save_button.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v) 
			{
				// The adapter only exists after account data and latest orders have loaded, so
				// saving earlier does nothing.
				if (activity_rfid_card_order_list.getAdapter() == null)
					return;
				// Returns the list positions of empty mandatory fields, in ascending order.
				ArrayList<Integer> mvp = ((RFIDCardOrderAdapter) activity_rfid_card_order_list.getAdapter()).validateData();
				if(!mvp.isEmpty())
				{
					// Scrolls only when the first offending field is off screen; for example,
					// position 6 with rows 0 to 5 visible makes it the selected row.
					final int itemIdx = mvp.get(0).intValue();
					if (itemIdx < activity_rfid_card_order_list.getFirstVisiblePosition() ||  itemIdx > activity_rfid_card_order_list.getLastVisiblePosition())
						activity_rfid_card_order_list.setSelection(itemIdx);
				}
				else
				{
					doShowDialog(YesNoDialog.newInstance(ResourceUtils.getLocalizedString("account_text_rfid_cards"), ResourceUtils.getLocalizedString("account_text_rfid_active_confirm_message"), ResourceUtils.getLocalizedString("account_text_rfid_order"), ResourceUtils.getLocalizedString("common_text_cancel"), new YesNoDialog.YesNoListener()
					{
						@Override public void onYesClicked() 
						{
							// Places the current order; success arrives as an
							// RFIDPlaceOrderResponse in handleFinishedRequestOnMainThread.
							executeEMCRequest(WirelaneRFIDService.shared(), new RFIDPlaceOrderRequest(order));
						}
						
						@Override public void onNoClicked() 
						{
							// DO NOTHING.
						}
					}));
				}
			}
		});
		activity_rfid_card_order_list.setOnItemClickListener(this);
	}
	
	@Override protected void onResume() 
	{
		super.onResume();
		// Loads again when either the list or the account is missing, so coming back to a loaded
		// screen keeps the user's edits.
		if(activity_rfid_card_order_list.getAdapter() == null || account == null)
			executeEMCRequest(WirelaneAccountService.shared(), new PullAccountDataRequest(WirelaneAccountService.shared().getCurrentAccount()));
	}
	
	// ---------------------------------------------------------------------------------------------
	// CALLBACKS.
	// ---------------------------------------------------------------------------------------------
	
	@Override protected void onRequestBegin() 
	{
		super.onRequestBegin();
		// Controls are locked while a request runs, so the order cannot be saved, discarded or
		// edited at the same time; onRequestEnd unlocks them.
		loader.setVisibility(View.VISIBLE);
		activity_rfid_card_order_save_button.setEnabled(false);
		activity_rfid_card_order_discard_button.setEnabled(false);
		activity_rfid_card_order_list.setUserTouchEnabled(false);
	}
	
	@Override protected void onRequestEnd() 
	{
		super.onRequestEnd();
		loader.setVisibility(View.INVISIBLE);
		activity_rfid_card_order_save_button.setEnabled(true);
		activity_rfid_card_order_discard_button.setEnabled(true);
		activity_rfid_card_order_list.setUserTouchEnabled(true);
	}

	@Override public EMCServiceResponse handleFinishedRequestOnExecutorThread(final EMCServiceRequest request, final EMCServiceResponse response) throws IOException 
	{
		// Chains the second request on the executor thread, so the main thread receives the latest
		// orders response rather than the account data response. The account field is set before
		// the adapter is built from it.
		if (request instanceof PullAccountDataRequest)
		{
			account = ((AccountDataResponse) response).account;
			return WirelaneRFIDService.shared().executeRequest(new RFIDOrdersLatestRequest());
		}
		else
		{
			return super.handleFinishedRequestOnExecutorThread(request, response);
		}
	}
	
	@Override public void handleFinishedRequestOnMainThread(final EMCServiceRequest request, final EMCServiceResponse response) 
	{
		super.handleFinishedRequestOnMainThread(request, response);
		// The list response comes from the chained request above; latest becomes its first order,
		// and the whole adapter is rebuilt from it.
		if(response instanceof RFIDOrdersListResponse)
		{
			latest = CollectionsUtils.first(((RFIDOrdersListResponse)response).orders);
			activity_rfid_card_order_list.setAdapter(new RFIDCardOrderAdapter(this));
		}
		else if(response instanceof RFIDPlaceOrderResponse)
		{
			// Hands a success message back to the caller through the result intent, then closes
			// the screen.
			setResult(RESULT_OK, new Intent().putExtra(ActivityExtras.EXTRA_DISPLAY_MESSAGE, ResourceUtils.getLocalizedString("account_text_rfid_order_successful")));
			finish();
		}
	}
	
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Only the latest order row opens the full order history; field rows are left to their own
		// views.
		if(parent.getItemAtPosition(position) instanceof PlacedRFIDCardOrder)
			startActivity(new Intent(this, ActivityRFIDOrderList.class));
	}
	
	@Override public void handleFailedRequestOnMainThread(final EMCServiceRequest request, final IOException e) 
	{
		super.handleFailedRequestOnMainThread(request, e);
		// All failed requests, including the chained one, show the same communication error.
		showCommonCommunicationError(e);
	}
	
	// ---------------------------------------------------------------------------------------------
	// INTERNALS.
	// ---------------------------------------------------------------------------------------------
	
	private enum AdapterSections
	{
		/**
		 * Each constant is also put into the adapter data as its section's title row, and
		 * getItemViewType recognises it there by type.
		 */
		LATEST_ORDER,
		PENDING_ORDER_COUNT,
		PENDING_ORDER_ADDRESS;
		
		/**
		 * Maps each section to its localized header text.
		 */
		public String getTitle()
		{
			switch (this) 
			{
			case LATEST_ORDER 			: return ResourceUtils.getLocalizedString("account_text_rfid_card_order_latest");	
			case PENDING_ORDER_COUNT 	: return ResourceUtils.getLocalizedString("account_text_rfid_card_order_new");
			case PENDING_ORDER_ADDRESS 	: return ResourceUtils.getLocalizedString("account_text_rfid_card_order_address");

			default : return "";
			}
		}
		
		/**
		 * Returns the rows of one section, bound to the given order and limited by the given
		 * account.
		 */
		public Object[] getItems(WirelaneAccount account, PendingRFIDCardOrder order)
		{
			switch (this) 
			{
			// For LATEST_ORDER the order argument is the activity's latest field, so a null or
			// non-placed value leaves the section empty and fillData skips it.
			case LATEST_ORDER 			: return order instanceof PlacedRFIDCardOrder ? new Object[]{order} : new Object[0];
			case PENDING_ORDER_COUNT 	: 
				final EditableFieldBinding eFieldBinding = new EditableFieldBinding(order, PendingRFIDCardOrder.FIELD_MAPPINGS_MAP.get("amount"), ResourceUtils.getLocalizedString("account_text_rfid_card_order_amount"));
				// A positive limit turns the amount field into a pick list of 1 to the limit, for
				// example limit 3 gives keys and titles "1", "2" and "3"; a limit of zero or below
				// leaves a free text field.
				if(account.getRFIDOrderLimit() > 0) 
				{
					HashMap<String, String> enumeratedMap = new HashMap<String, String>();
					for (int i = 1; i <= account.getRFIDOrderLimit(); i++)
					{
						enumeratedMap.put(Integer.toString(i), Integer.toString(i));
					}
					eFieldBinding.setEnumeratedMap(enumeratedMap);
				}
				return new Object[]{eFieldBinding};
			// Every address field is mandatory, so validateData checks all of them; the country
			// field picks from the supported country map.
			case PENDING_ORDER_ADDRESS : return new EditableFieldBinding[]
			{
			new EditableFieldBinding(order.getAddress(), AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("first_name"), ResourceUtils.getLocalizedString("account_text_first_name")).setMandatory(true),
			new EditableFieldBinding(order.getAddress(), AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("last_name"), ResourceUtils.getLocalizedString("account_text_last_name")).setMandatory(true),
			new EditableFieldBinding(order.getAddress(), AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("street"), ResourceUtils.getLocalizedString("account_text_street")).setMandatory(true),
			new EditableFieldBinding(order.getAddress(), AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("house_number"), ResourceUtils.getLocalizedString("account_text_house_number")).setMandatory(true),
			new EditableFieldBinding(order.getAddress(), AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("zip_code"), ResourceUtils.getLocalizedString("account_text_zipcode")).setMandatory(true),
			new EditableFieldBinding(order.getAddress(), AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("city"), ResourceUtils.getLocalizedString("account_text_city")).setMandatory(true),
			new EditableFieldBinding(order.getAddress(), AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("country"), ResourceUtils.getLocalizedString("account_text_country")).setEnumeratedMap(WirelaneAccountService.shared().getConfig().getSupportedCountryMap()).setMandatory(true)
			};
			default : return new Object[0];
			}
		}
	}
	// ---------------------------------------------------------------------------------------------
	
	private static final class RFIDCardOrderAdapter extends BaseAdapter implements ListItemEditListener
	{
		// -----------------------------------------------------------------------------------------
		// CONSTANTS.
		// -----------------------------------------------------------------------------------------
		
		static final int ITEM_TYPE_SECTION_TITLE 	= 0;
		/**
		 * Type ids run from 0 to 5 without gaps, as BaseAdapter needs values below
		 * getViewTypeCount.
		 */
		static final int ITEM_TYPE_LATEST_ORDER 	= 1;
		static final int ITEM_TYPE_ORDER_FIELD 		= 2;
		static final int ITEM_TYPE_BOTTOM_SPACER	= 3;
		static final int ITEM_TYPE_SECTION_SPACER	= 4;
		static final int ITEM_TYPE_ORDER_COMBO		= 5;
		
		/**
		 * Sentinel objects; the equals checks on them work by identity, so only these exact
		 * instances count as spacer rows.
		 */
		static final Object ITEM_BOTTOM_SPACER 		= new Object();
		static final Object ITEM_SECTION_SPACER		= new Object();
		
		/**
		 * Its length is the view type count, so a new item type has to be added here as well.
		 */
		static final int ITEM_TYPES[] =
		{
			ITEM_TYPE_SECTION_TITLE,
			ITEM_TYPE_LATEST_ORDER,
			ITEM_TYPE_ORDER_FIELD,
			ITEM_TYPE_BOTTOM_SPACER,
			ITEM_TYPE_SECTION_SPACER,
			ITEM_TYPE_ORDER_COMBO
		};
		
		// -----------------------------------------------------------------------------------------
		// DATA.
		// -----------------------------------------------------------------------------------------
		
		final ArrayList<Object>	data		= new ArrayList<Object>();
		final ActivityRFIDCardOrder		activity;
		
		// -----------------------------------------------------------------------------------------
		// CONSTRUCTION.
		// -----------------------------------------------------------------------------------------
		
		RFIDCardOrderAdapter(ActivityRFIDCardOrder activity)
		{
			super();
			this.activity 	= activity;
			// Built once, with a snapshot of the activity's account, latest and order; changing
			// those later needs a new adapter.
			fillData();
		}
		
		// -----------------------------------------------------------------------------------------
		
		void fillData()
		{
			// Produces, for example, 15 rows when a latest order exists: title, order and spacer,
			// then the count title, the amount field and a spacer, then the address title, 7
			// fields and the bottom spacer; without a latest order it is 12.
			data.clear();
			
			Object items[];
			
			// LATEST ORDER.
			
			items = AdapterSections.LATEST_ORDER.getItems(activity.account, activity.latest);
			if (!CollectionsUtils.isEmpty(items))
			{
				data.add(AdapterSections.LATEST_ORDER);
				data.addAll(Arrays.asList(items));
				data.add(ITEM_SECTION_SPACER);
			}
			
			// PENDING ORDER.
			
			data.add(AdapterSections.PENDING_ORDER_COUNT);
			// Needs a non-null account, since the count section reads its RFID order limit.
			data.addAll(Arrays.asList(AdapterSections.PENDING_ORDER_COUNT.getItems(activity.account, activity.order)));
			data.add(ITEM_SECTION_SPACER);
			
			data.add(AdapterSections.PENDING_ORDER_ADDRESS);
			data.addAll(Arrays.asList(AdapterSections.PENDING_ORDER_ADDRESS.getItems(activity.account, activity.order)));
			data.add(ITEM_BOTTOM_SPACER);
		}
		
		/**
		 * Positions in data are the list positions, so the returned indices can go straight to
		 * setSelection; with no latest order an empty street is reported as 6.
		 */
		ArrayList<Integer> validateData()
		{
			final ArrayList<Integer> mvp = new ArrayList<Integer>();
			for (int i = 0; i < data.size(); i++)
			{
				if (data.get(i) instanceof EditableFieldBinding && ((EditableFieldBinding)data.get(i)).isMandatory())
				{
					try 
					{
						// A field whose value cannot be read is logged and not reported as empty.
						if (TextUtils.isEmpty(((EditableFieldBinding)data.get(i)).getValue()))
						mvp.add(i);		
					}
					catch (SerializationException e) 
					{
						ServiceLog.e(e);
					}		
				}
			}
			// Rows are only redrawn when something is missing, so they refresh to the current
			// state of their bindings.
			if(!mvp.isEmpty())
				notifyDataSetChanged();
			return mvp;
		}

		// -----------------------------------------------------------------------------------------
		// BASE ADAPTER.
		// -----------------------------------------------------------------------------------------
		
		@Override public int getCount() 
		{
			return data.size();
		}

		@Override public Object getItem(int position) 
		{
			return data.get(position);
		}

		@Override public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Only field rows and the latest order row react to taps; titles and spacers do not.
		 */
		@Override public boolean isEnabled(int position) 
		{
			final Object dataItem = data.get(position);
			return (
					dataItem instanceof EditableFieldBinding
					||
					dataItem instanceof PlacedRFIDCardOrder
					);
		}
		
		// -----------------------------------------------------------------------------------------

		@Override public int getViewTypeCount() 
		{
			return ITEM_TYPES.length;
		}
		
		@Override public int getItemViewType(int position) 
		{
			final Object dataItem = data.get(position);
			if(dataItem instanceof AdapterSections)
				return ITEM_TYPE_SECTION_TITLE;
			if(dataItem instanceof PlacedRFIDCardOrder)
				return ITEM_TYPE_LATEST_ORDER;
			// Pick lists and text fields are told apart as in getView, so a recycled row always
			// matches the kind it is reused for.
			if(dataItem instanceof EditableFieldBinding)
				return CollectionsUtils.isEmpty(((EditableFieldBinding)dataItem).getEnumeratedTitles()) ? ITEM_TYPE_ORDER_FIELD : ITEM_TYPE_ORDER_COMBO;
			// Spacers are checked after the typed cases; any other object is a programming error
			// and fails fast.
			if(ITEM_BOTTOM_SPACER.equals(dataItem))
				return ITEM_TYPE_BOTTOM_SPACER;
			if(ITEM_SECTION_SPACER.equals(dataItem))
				return ITEM_TYPE_SECTION_SPACER;
			throw new RuntimeException("Invalid adapter data");
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent) 
		{
			final View view;
			final Object dataItem = data.get(position);	
			if(dataItem instanceof AdapterSections)
				view = new ListItemCategoryTitleH3(activity, convertView, ((AdapterSections)dataItem).getTitle()).getView();
			else if (dataItem instanceof PlacedRFIDCardOrder)
				view = new ListItemRFIDOrder(activity, convertView, (PlacedRFIDCardOrder) dataItem).getView();
			else if (dataItem instanceof EditableFieldBinding)
			{
				final EditableFieldBinding fieldBinding = (EditableFieldBinding) dataItem;
				// Same test as in getItemViewType: bindings with enumerated titles become combo
				// rows, the rest text fields.
				if(CollectionsUtils.isEmpty(fieldBinding.getEnumeratedTitles()))
					view = new ListItemEditField(activity, convertView, fieldBinding, convertView != null, this).getView();
				else
					view = new ListItemEditCombo(activity, convertView, fieldBinding).getView();
			}
			else if(ITEM_BOTTOM_SPACER.equals(dataItem))
			{
				if(convertView == null)
				{
					view = new View(activity);
					// The height is read from the edit bar when the row is first built, plus 10; a
					// reused spacer keeps the height it had.
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.activity_rfid_card_order_editbar.getHeight() + 10));
				}
				else
				{
					view = convertView;
				}
			}
			else if(ITEM_SECTION_SPACER.equals(dataItem))
			{
				if(convertView == null)
				{
					view = new View(activity);
					// A recycled view here is always a section spacer, because getItemViewType
					// gives spacers their own type.
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ResourceUtils.getDimension(R.dimen.dimen_content_padding_medium)));
				}
				else
				{
					view = convertView;
				}
			}
			
			else
			{
				throw new RuntimeException("Invalid adapter data");
			}
			
			return view;
		}
		
		/**
		 * Any value is accepted while typing; empty mandatory fields are only caught by
		 * validateData on save.
		 */
		@Override public boolean validateValue(EditableFieldBinding eFieldBinding, String value) 
		{
			return true;
		}
		
		// -----------------------------------------------------------------------------------------
		
		@Override public String getErrorText(EditableFieldBinding binding, String value) 
		{
			// No inline error text is shown for any field.
			return null;
		}
		
		/**
		 * Edits need no handling here, because the field bindings write the values into the order.
		 */
		@Override public void onValueChanged(EditableFieldBinding binding, String value) 
		{
		}
		@Override public void onMappedValueChanged(EditableFieldBinding binding, Map.Entry<String, String> mappedValue) 
		{
		}
		
		// -----------------------------------------------------------------------------------------
	}

}
