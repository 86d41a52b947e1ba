/*
 * Shows the current account's RFID cards in two tabs, active and inactive, and lets the user
 * select cards in an edit mode to deactivate or activate them in bulk. Each tab has its own
 * adapter subclass. The adapter asks the activity to load data, the activity pulls the whole
 * account through the account service, and the finished response is filtered by the adapter's card
 * status and handed back to it. Saving asks the current adapter for an activate or deactivate
 * request, may confirm it in a dialog, and runs it through the RFID service; when it finishes, the
 * list gets a fresh adapter and a count message is shown. The adapter attached to the list is the
 * shared state that the tab, edit-bar and save logic all reach through currentAdapter.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.graphics.CustomColorSet;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.text.CISpannableStringBuilder;
import com.garnotec.android.sdk.text.ClickableMarkupSpan;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.Constructor;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.util.ObjectConstructor;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIButton;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.AccountDataResponse;
import com.garnotec.wireleanelib.app.account.PullAccountDataRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.dialog.YesNoDialog;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsActivateRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsActivateResponse;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsDeactivateRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsDeactivateResponse;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsListResponse;
import com.garnotec.wireleanelib.app.rfid.WirelaneRFIDService;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;
import com.garnotec.wireleanelib.view.ListItemRFIDCard;
import com.garnotec.wireleanelib.widget.ExtendedListView;
import com.garnotec.wireleanelib.widget.ObjectListViewAdapter;

import java.io.IOException;
import java.util.HashSet;

public final class ActivityRFIDManagement extends ActivityAccountCriticalBase implements AdapterView.OnItemClickListener {
	
	/**
	 * Only one request code exists; its ordinal, 0 for EDIT_CARD, is what startActivityForResult
	 * receives.
	 */
	private static enum RequestCode {
		EDIT_CARD
	}
	
	@AutoView(resourceIdName = "toolbar_button_back")
	CIImageView toolbar_button_back;
	@AutoView(resourceIdName = "toolbar_loader")
	CIProgressBar loader;
	
	@AutoView(resourceIdName = "activity_rfid_management_list")
	ExtendedListView activity_rfid_management_list;

	@AutoView(resourceIdName = "activity_rfid_management_account_name")
	CITextView activity_rfid_management_account_name;
	@AutoView(resourceIdName = "activity_rfid_management_mode_active")
	CITextView activity_rfid_management_mode_active;
	@AutoView(resourceIdName = "activity_rfid_management_mode_inactive")
	CITextView activity_rfid_management_mode_inactive;
	@AutoView(resourceIdName = "activity_rfid_management_edit_button")
	View activity_rfid_management_edit_button;

	@AutoView(resourceIdName = "activity_rfid_management_editbar")
	View activity_rfid_management_editbar;
	@AutoView(resourceIdName = "activity_rfid_management_discard_button")
	CITextView activity_rfid_management_discard_button;
	@AutoView(resourceIdName = "activity_rfid_management_save_button")
	CITextView activity_rfid_management_save_button;
	@AutoView(resourceIdName = "activity_rfid_management_action_all")
	CIButton activity_rfid_management_action_all;
	
	/**
	 * Null until the first account pull finishes; handleFinishedRequestOnMainThread then stores
	 * the pulled account here, and the adapters read seat and order limits from it.
	 */
	private WirelaneAccount account = null;
	
	/**
	 * Falls back to the service's current account while no pulled account has arrived.
	 */
	public WirelaneAccount getAccount() {
		return account == null ? WirelaneAccountService.shared().getCurrentAccount() : account;
	}
	
	/**
	 * The tab state lives only in the selected flag set by toggleSelection; unless the active tab
	 * is selected, the view counts as inactive.
	 */
	private RFIDCard.Status currentViewStatus() {
		return activity_rfid_management_mode_active.isSelected() ? RFIDCard.Status.ACTIVE : RFIDCard.Status.INACTIVE;
	}
	
	/**
	 * Builds an adapter for whichever tab is selected; it returns null only for a status other
	 * than ACTIVE or INACTIVE.
	 */
	private RFIDCardsAdapterBase getNewAdapter() {
		RFIDCardsAdapterBase adapter = null;
		
		switch (currentViewStatus()) {
		case ACTIVE:
			adapter = new ActiveRFIDCardsAdapter(this);
			break;
		case INACTIVE:
			adapter = new InactiveRFIDCardsAdapter(this);
			break;
		default:
			adapter = null;
			break;
		}
		return adapter;
	}
	
	/**
	 * Prefers the adapter attached to the list; when none is attached, a new one is built but not
	 * attached, so it is not the one the list displays.
	 */
	private RFIDCardsAdapterBase currentAdapter() {
		RFIDCardsAdapterBase currentAdapter = activity_rfid_management_list.getAdapter() instanceof RFIDCardsAdapterBase ? (RFIDCardsAdapterBase) activity_rfid_management_list.getAdapter() : null;
		if (currentAdapter == null) {
			currentAdapter = getNewAdapter();
		}
		return currentAdapter;
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_rfid_management;
	}
	
	/**
	 * Highlights the chosen tab with a bottom border and dark text and greys out the others;
	 * currentViewStatus reads the selected flag set here, so this must run before getNewAdapter.
	 */
	private void toggleSelection(CITextView selected, CITextView... deselected) {
		selected.setSelected(true);
		selected.setBottomBorder(CustomColorSet.cached(this).getColor("app_highlight"), ResourceUtils.getDimension(R.dimen.dimen_content_padding_regular));
		selected.setTextColor(CustomColorSet.cached(this).getColor("app_text_dark"));
		for (CITextView item : deselected) {
			item.setSelected(false);
			item.setBottomBorder(0, 0.0f);
			item.setTextColor(CustomColorSet.cached(this).getColor("app_grey"));
		}
		// At this point the list may still hold the previous tab's adapter, which is why the tab
		// handlers call setEditBarVisibility again after attaching the new one.
		setEditBarVisibility(false);
	}
	
	@Override
	protected void onCreateAfterAccountValidation(Bundle savedInstanceState) {
		// Starts on the active tab; onResume attaches the matching adapter.
		toggleSelection(activity_rfid_management_mode_active, activity_rfid_management_mode_inactive);
		activity_rfid_management_mode_active.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending RFID-service requests tagged with this screen's uuid are dropped before
				// the tab switch; then the tab, a new adapter and the edit bar are updated, in
				// that order.
				WirelaneRFIDService.shared().cancelAllRequests(uuid());
				toggleSelection(activity_rfid_management_mode_active, activity_rfid_management_mode_inactive);
				activity_rfid_management_list.setAdapter(getNewAdapter());
				// Repeated after the new adapter is attached, so the save and select-all buttons
				// reflect the new adapter rather than the old one.
				setEditBarVisibility(false);
			}
		});
		activity_rfid_management_mode_inactive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WirelaneRFIDService.shared().cancelAllRequests(uuid());
				toggleSelection(activity_rfid_management_mode_inactive, activity_rfid_management_mode_active);
				activity_rfid_management_list.setAdapter(getNewAdapter());
				setEditBarVisibility(false);
			}
		});
		
		activity_rfid_management_edit_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RFIDCardsAdapterBase adapter = currentAdapter();
				// Edit mode is entered or left only when the list has cards; with zero cards the
				// tap does nothing.
				if (adapter != null && adapter.getDataCount() > 0) {
					adapter.toggleEditMode();
				}
			}
		});
		
		// The toolbar loader is shown only while a save request runs; see saveEditedData.
		loader.setVisibility(View.GONE);
		
		// In right-to-left text the back button uses the glyph named logout.
		if (ResourceUtils.isRTLText()) {
			toolbar_button_back.setCiGlyph("logout");
		}
		toolbar_button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Reads the name from the service's account, because the pulled account field is still
		// null at creation.
		activity_rfid_management_account_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
		
		activity_rfid_management_list.setOnItemClickListener(this);
		
		// The edit bar starts hidden and is later faded in and out by setEditBarVisibility.
		activity_rfid_management_editbar.setVisibility(View.GONE);
		activity_rfid_management_discard_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the bar first; toggleEditMode then flips edit mode and clears the
				// selection.
				setEditBarVisibility(false);
				currentAdapter().toggleEditMode();
			}
		});
		
		activity_rfid_management_save_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEditedData();
			}
		});
		
		// Stays hidden until the current adapter is in edit mode.
		activity_rfid_management_action_all.setVisibility(View.GONE);
		activity_rfid_management_action_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects every card in the current tab and saves at once, so the same limit
				// checks and confirmation apply as for a manual selection.
				currentAdapter().performAllAction();
				saveEditedData();
			}
		});
		
	}
	
	/**
	 * Runs as each request begins; the loader and the edit button's visibility are left as they
	 * are, because saveEditedData sets them itself.
	 */
	private void deactivateControls() {
		activity_rfid_management_edit_button.setEnabled(false);
		activity_rfid_management_list.setUserTouchEnabled(false);
		activity_rfid_management_mode_active.setEnabled(false);
		activity_rfid_management_mode_inactive.setEnabled(false);
		activity_rfid_management_save_button.setEnabled(false);
		activity_rfid_management_discard_button.setEnabled(false);
		activity_rfid_management_action_all.setEnabled(false);
		activity_rfid_management_list.setUserTouchEnabled(false);
	}
	
	/**
	 * Reverses deactivateControls, and also restores the edit button and hides the loader that a
	 * save request had swapped in.
	 */
	private void activateControls() {
		activity_rfid_management_list.setUserTouchEnabled(true);
		activity_rfid_management_edit_button.setVisibility(View.VISIBLE);
		loader.setVisibility(View.GONE);
		activity_rfid_management_edit_button.setEnabled(true);
		activity_rfid_management_list.setUserTouchEnabled(true);
		activity_rfid_management_mode_active.setEnabled(true);
		activity_rfid_management_mode_inactive.setEnabled(true);
		activity_rfid_management_save_button.setEnabled(true);
		activity_rfid_management_discard_button.setEnabled(true);
		activity_rfid_management_action_all.setEnabled(true);
	}
	
	/**
	 * Inactive tab: its action activates the selected cards, after an account check and an
	 * order-limit check, and asks for confirmation first.
	 */
	private static final class InactiveRFIDCardsAdapter extends RFIDCardsAdapterBase {

		InactiveRFIDCardsAdapter(ActivityRFIDManagement activity) {
			super(activity);
		}

		@Override
		RFIDCard.Status getCardStatus() {
			return RFIDCard.Status.INACTIVE;
		}

		@Override
		String getActionTitle() {
			return ResourceUtils.getLocalizedString("account_text_rfid_activate");
		}
		
		@Override
		String getAllActionTitle() {
			return ResourceUtils.getLocalizedString("account_text_rfid_activate_all");	
		}

		@Override
		EMCServiceRequest getActionRequest() {
			// An empty selection yields no request, so saveEditedData does nothing.
			if (!editSelected.isEmpty()) {
				if (!activity.getAccount().isActive()) {
					activity.showMessage(ResourceUtils.getLocalizedString("account_text_rfid_blocked_account"));
					return null;
				}
				
				// A negative order limit skips this check. Example: with a limit of 2 and 3
				// selected cards, 2 < 3, so the message shows 3 for @selected and 2 for @restcount
				// and no request is built; a limit of 3 would pass.
				if (activity.getAccount().getRFIDOrderLimit() >= 0 && activity.getAccount().getRFIDOrderLimit() < editSelected.size()) {
		    		activity.showMessage(ResourceUtils.getLocalizedString("account_text_rfid_max_selected").replace("@selected", Integer.toString(editSelected.size())).replace("@restcount", Integer.toString(activity.getAccount().getRFIDOrderLimit())));
		    		return null;
				}
				return new RFIDCardsActivateRequest(editSelected.toArray(new RFIDCard[0]));
			}
			return null; 
		}

		@Override
		String getActionConfirmationMessage() {
			return ResourceUtils.getLocalizedString("account_text_rfid_active_confirm_message");
		}
		
	}
	
	/**
	 * Active tab: its action deactivates the selected cards without confirmation, and it adds a
	 * footer row whose text links to ordering or activating cards while seats remain.
	 */
	private static final class ActiveRFIDCardsAdapter extends RFIDCardsAdapterBase implements ClickableMarkupSpan.OnSpanClickListener {

		/**
		 * Placeholders substituted into the localized footer strings; the order and activate ones
		 * also become clickable spans reported to onClick.
		 */
		static final String MARKUP_COUNT = "@count";
		static final String MARKUP_MAX_COUNT = "@maxcount";
		static final String MARKUP_REST_COUNT = "@restcount";
		static final String MARKUP_ORDER = "@order";
		static final String MARKUP_ACTIVATE = "@activate";
		
		ActiveRFIDCardsAdapter(ActivityRFIDManagement activity) {
			super(activity);
		}

		@Override
		RFIDCard.Status getCardStatus() {
			return RFIDCard.Status.ACTIVE;
		}

		@Override
		String getActionTitle() {
			return ResourceUtils.getLocalizedString("account_text_rfid_deactivate");
		}
		
		@Override
		String getAllActionTitle() {
			return ResourceUtils.getLocalizedString("account_text_rfid_deactivate_all");
		}
		
		CITextView getFooterTextView(View recycled) {
			// A recycled footer is reused as is; only a new one gets styled
			if (recycled instanceof CITextView) {
				return (CITextView) recycled;
			}
			
			return ObjectConstructor.construct(new CITextView(activity), new Constructor<CITextView>() {
				@Override
				public CITextView construct(CITextView object) {
					object.setCiTextColor("app_text_dark");
					object.setCiFont("regular");
					object.setCiTextSize("text_body");
					return object;
				}
			});
		}
		
		/**
		 * Footer for zero active cards. Counts are inserted in the regular style; then the order
		 * and activate placeholders are replaced with upper-cased labels in the medium style, with
		 * this adapter as their click listener.
		 */
		CITextView getEmptyCardsTextView(View recycled) {
			CITextView footerTextView = getFooterTextView(recycled);
			footerTextView.setText(new CISpannableStringBuilder(footerTextView.getContext())
					.putStyle("regular", "regular", "text_body", "app_text_dark")
					.putStyle("medium", "medium", "text_body", "app_text_dark")
					.setStyle("regular")
					.append(ResourceUtils.getLocalizedString("account_text_rfid_no_active_cards_markup"))
					.append(ResourceUtils.getLocalizedString("account_text_rfid_active_rest_count"))
					.replace(MARKUP_COUNT, Integer.toString(getDataCount()))
					.replace(MARKUP_MAX_COUNT, Integer.toString(activity.account.getSeatLimit()))
					.replace(MARKUP_REST_COUNT, Integer.toString(activity.account.getRFIDOrderLimit()))
					.setStyle("medium")
					.replace(MARKUP_ORDER, ResourceUtils.getLocalizedString("account_text_rfid_order").toUpperCase(), this)
					.replace(MARKUP_ACTIVATE, ResourceUtils.getLocalizedString("account_text_rfid_activate").toUpperCase(), this)
					.build());
			// Clickable spans in a TextView react to taps only when a link movement method is set.
			footerTextView.setMovementMethod(new LinkMovementMethod());
			return footerTextView;
		}
		
		/**
		 * Same as the empty-cards footer but with the count text; used while seats are left.
		 */
		CITextView getCurrentMaxTextView(View recycled) {
			CITextView footerTextView = getFooterTextView(recycled);
			footerTextView.setText(new CISpannableStringBuilder(footerTextView.getContext())
					.putStyle("regular", "regular", "text_body", "app_text_dark")
					.putStyle("medium", "medium", "text_body", "app_text_dark")
					.setStyle("regular")
					.append(ResourceUtils.getLocalizedString("account_text_rfid_active_count_cards_markup"))
					.append(ResourceUtils.getLocalizedString("account_text_rfid_active_rest_count"))
					.replace(MARKUP_COUNT, Integer.toString(getDataCount()))
					.replace(MARKUP_MAX_COUNT, Integer.toString(activity.account.getSeatLimit()))
					.replace(MARKUP_REST_COUNT, Integer.toString(activity.account.getRFIDOrderLimit()))
					.setStyle("medium")
					.replace(MARKUP_ORDER, ResourceUtils.getLocalizedString("account_text_rfid_order").toUpperCase(), this)
					.replace(MARKUP_ACTIVATE, ResourceUtils.getLocalizedString("account_text_rfid_activate").toUpperCase(), this)
					.build());
			footerTextView.setMovementMethod(new LinkMovementMethod());
			return footerTextView;
		}

		/**
		 * Plain text with only the count and the seat limit, so no order or activate links are
		 * offered once the limit is reached.
		 */
		CITextView getMaxTextView(View recycled) {
			CITextView footerTextView = getFooterTextView(recycled);
			footerTextView.setText(ResourceUtils.getLocalizedString("account_text_rfid_active_count_cards_markup").replace(MARKUP_COUNT, Integer.toString(getDataCount())).replace(MARKUP_MAX_COUNT, Integer.toString(activity.account.getSeatLimit())));
			return footerTextView;
		}
		
		@Override
		protected View getLastItemView(View recycled) {
			View view = null;
			if (getDataCount() <= 0) {
				view = getEmptyCardsTextView(recycled);
			} else if (getDataCount() < activity.account.getSeatLimit()) {
				view = getCurrentMaxTextView(recycled);
			} else {
				view = getMaxTextView(recycled);
			}
			return view;
		}

		@Override
		EMCServiceRequest getActionRequest() {
			// Deactivation has no limit checks; any non-empty selection becomes a request.
			if (!editSelected.isEmpty()) {
				return new RFIDCardsDeactivateRequest(editSelected.toArray(new RFIDCard[0]));
			}
			return null;
		}

		@Override
		String getActionConfirmationMessage() {
			// No confirmation text, so saveEditedData sends the request directly.
			return null;
		}

		@Override
		public void onClick(String markup) {
			if (MARKUP_ORDER.equalsIgnoreCase(markup)) {
				if (CollectionsUtils.isEmpty(WirelaneAccountService.shared().getCurrentAccount().getPaymentMethods())) {
		    		activity.showMessage(ResourceUtils.getLocalizedString("account_text_payment_no_payment_method"));
				} else if (getDataCount() >= activity.account.getSeatLimit()) {
					activity.showMessage(ResourceUtils.getLocalizedString("account_text_rfid_max_reached"));
				} else {
					activity.startActivity(new Intent(activity, ActivityRFIDCardOrder.class));
				}
			} else if (MARKUP_ACTIVATE.equalsIgnoreCase(markup)) {
				if (getDataCount() >= activity.account.getSeatLimit()) {
					activity.showMessage(ResourceUtils.getLocalizedString("account_text_rfid_max_reached"));
				} else {
					activity.startActivity(new Intent(activity, ActivityRFIDCardEdit.class));
				}
			}
		}
		
	}
	
	/**
	 * Shared adapter logic. Paging is delegated to the activity, and edit mode with its set of
	 * selected cards is kept here; subclasses supply the status, labels, confirmation text and
	 * action request.
	 */
	private static abstract class RFIDCardsAdapterBase extends ObjectListViewAdapter<RFIDCard> implements ListItemRFIDCard.OnEditSelectionListener {

		final ActivityRFIDManagement activity;
		/**
		 * Cards ticked in edit mode; cleared whenever edit mode toggles, and turned into the
		 * action request on save.
		 */
		final HashSet<RFIDCard> editSelected = new HashSet<RFIDCard>();
    	boolean isEditing = false;
    	
		RFIDCardsAdapterBase(ActivityRFIDManagement activity) {
			super(activity);
			this.activity = activity;
		}
		
		protected void performAllAction() {
			// Walks every position and marks each card selected through onEditStateChanged so the
			// edit bar updates as well; any item that is not an RFIDCard is skipped.
			for (int i = 0; i < getCount(); i ++) {
				Object item = getItem(i);
				if (item instanceof RFIDCard) {
					onEditStateChanged((RFIDCard) item, true);
				}
			}
			// Redraws the rows so each card shows as selected.
			notifyChange();
		}
		
		@Override
		protected void loadPage(int pageOffset, int pageSize) {
			// The activity answers asynchronously; cards arrive in
			// handleFinishedRequestOnMainThread, filtered by this adapter's status.
			activity.loadCards(pageOffset, pageSize, getCardStatus());
		}

		abstract RFIDCard.Status getCardStatus();
		
		abstract String getActionTitle();
		
		abstract String getActionConfirmationMessage();
		
		abstract String getAllActionTitle();

	    public int getEditSelectedCount() {
	    	return editSelected.size();
	    }
	    
		@Override
		protected View getItemView(int position, View recycled, ViewGroup parent, boolean recyclable) {
			Object object = getItem(position);
			if (object instanceof RFIDCard) {
				// Each row is built with the current edit flag and whether its card is in the
				// selection, and it reports toggles back through onEditStateChanged.
				return new ListItemRFIDCard(activity, recycled, (RFIDCard) object, isEditing, editSelected.contains(object)).setListener(this).getView();
			} else {
				// Rows must be cards; any other data item is treated as an error.
				throw new RuntimeException("Invalid adapter data");
			}
		}
		
		/**
		 * Flipping edit mode always empties the selection, so entering or leaving starts with
		 * nothing selected; the edit bar follows the new mode and the rows are redrawn.
		 */
		void toggleEditMode() {
			isEditing = !isEditing;
			editSelected.clear();
			activity.setEditBarVisibility(isEditing);
			notifyChange();
		}
		
		public boolean isEditing() {
			return isEditing;
		}

		abstract EMCServiceRequest getActionRequest();
		
		@Override
		public void onEditStateChanged(RFIDCard item, boolean isNowSelected) {
			if (isNowSelected) {
				editSelected.add(item);
			} else {
				editSelected.remove(item);
			}
			// The bar stays visible only while something is selected; deselecting the last card
			// hides it even though edit mode stays on.
			activity.setEditBarVisibility(!editSelected.isEmpty());
		}

	}
	
	/**
	 * Pulls the whole current account rather than one page; the result is split by status when it
	 * arrives.
	 */
	void loadCards(int offset, int limit, RFIDCard.Status status) {
		executeEMCRequest(WirelaneAccountService.shared(), new PullAccountDataRequest(WirelaneAccountService.shared().getCurrentAccount()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object itemObject = parent.getItemAtPosition(position);
		if (itemObject instanceof RFIDCard) {
			try {
				// The tapped card goes to the edit screen as a JSON extra; if serialization fails,
				// the error is logged and nothing opens.
				Intent intent = IntentUtils.serializeJSONExtra(new Intent(this, ActivityRFIDCardEdit.class), ActivityExtras.EXTRA_RFID_CARD, (RFIDCard) itemObject, MergeClassConverter.SHARED);
				startActivityForResult(intent, RequestCode.EDIT_CARD.ordinal());
			} catch (SerializationException e) {
				ServiceLog.e(e);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any returning screen may carry a message extra, which is shown whatever the request or
		// result code.
		String displayMessage = IntentUtils.getIntentStringExtra(data, ActivityExtras.EXTRA_DISPLAY_MESSAGE);
		if (!TextUtils.isEmpty(displayMessage)) {
			showMessage(displayMessage);
		}
	}
	
	/**
	 * Fades the edit bar in or out only when its visibility actually changes, and sets the save
	 * label from the current adapter on the way in.
	 */
	void setEditBarVisibility(boolean visible) {
		if (visible && activity_rfid_management_editbar.getVisibility() != View.VISIBLE) {
			activity_rfid_management_save_button.setText(currentAdapter().getActionTitle());
			AnimationUtils.blendIn(activity_rfid_management_editbar);
		} else if (!visible && activity_rfid_management_editbar.getVisibility() == View.VISIBLE) {
			AnimationUtils.blendOut(activity_rfid_management_editbar, View.GONE);
		}
		
		// Save is enabled only when at least one card is selected, and its colour follows the
		// enabled state.
		activity_rfid_management_save_button.setEnabled(currentAdapter().getEditSelectedCount() > 0);
		activity_rfid_management_save_button.setCiTextColor(activity_rfid_management_save_button.isEnabled() ? "app_highlight" : "app_grey");
		
		// The select-all button follows edit mode, not the visible flag, so it can stay shown
		// while the bar is hidden.
		if (currentAdapter().isEditing()) {
			if (activity_rfid_management_action_all.getVisibility() != View.VISIBLE) {
				activity_rfid_management_action_all.setText(currentAdapter().getAllActionTitle());
				AnimationUtils.blendIn(activity_rfid_management_action_all);
			}
		} else {
			if (activity_rfid_management_action_all.getVisibility() == View.VISIBLE) {
				AnimationUtils.blendOut(activity_rfid_management_action_all, View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing when the adapter builds no request, as after an empty selection or a failed
	 * check. Without confirmation text the request runs at once; otherwise a yes/no dialog is
	 * shown first.
	 */
	private void saveEditedData() {
		final EMCServiceRequest actionRequest = currentAdapter().getActionRequest();
		String confirmationMessage = currentAdapter().getActionConfirmationMessage();
		if (actionRequest != null) {
			if (TextUtils.isEmpty(confirmationMessage)) {
				// The edit button gives way to the loader until activateControls restores it at
				// request end.
				activity_rfid_management_edit_button.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
				this.executeEMCRequest(WirelaneRFIDService.shared(), actionRequest);
				return;
			} else {
				doShowDialog(YesNoDialog.newInstance(ResourceUtils.getLocalizedString("account_text_rfid_cards"), confirmationMessage, currentAdapter().getActionTitle(), ResourceUtils.getLocalizedString("common_text_cancel"),
						new YesNoDialog.YesNoListener() {
					@Override
					public void onYesClicked() {
						// The request is built again from the adapter that is current when yes is
						// tapped, so the limit checks run against the selection at that moment.
						final EMCServiceRequest actionRequest = currentAdapter().getActionRequest();
						if (actionRequest != null) {
							activity_rfid_management_edit_button.setVisibility(View.GONE);
							loader.setVisibility(View.VISIBLE);
							executeEMCRequest(WirelaneRFIDService.shared(), actionRequest);
						}
					}
					@Override
					public void onNoClicked() {}
				}));
			}
		}
	}
	
	@Override
	protected void onRequestBegin() {
		super.onRequestBegin();
		// Every request, including the account pull, locks the controls until it ends.
		deactivateControls();
	}
	
	@Override
	protected void onRequestEnd() {
		super.onRequestEnd();
		activateControls();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume attaches a fresh adapter, which drops edit mode and the selection, so the
		// list starts over after returning from the edit or order screens.
		activity_rfid_management_list.setAdapter(getNewAdapter());
		activateControls();
	}
	
	@Override
	public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
		super.handleFinishedRequestOnMainThread(request, response);
		
		// An account pull stores the account and refills the current adapter with only the cards
		// of its status.
		if (request instanceof PullAccountDataRequest && response instanceof AccountDataResponse) {
			account = ((AccountDataResponse) response).account;
			RFIDCardsAdapterBase adapter = currentAdapter();
			if (adapter != null) {
				adapter.reset();
				adapter.addResult(new RFIDCardsListResponse(((AccountDataResponse) response).account.getRFIDCardsWithStatus(adapter.getCardStatus())));
			}
			// Refreshes the edit bar for the refilled adapter.
			setEditBarVisibility(false);
		} else {
			// Any other finished request replaces the adapter, which discards the selection; the
			// count message then reads, for example, 3 followed by a space and the localized
			// success text.
			activity_rfid_management_list.setAdapter(getNewAdapter());
			if (response instanceof RFIDCardsActivateResponse) {
				showMessage(Integer.toString(((RFIDCardsActivateResponse) response).count) + " " + ResourceUtils.getLocalizedString("account_text_rfid_activate_successful"));
			} else if (response instanceof RFIDCardsDeactivateResponse) {
				showMessage(Integer.toString(((RFIDCardsDeactivateResponse) response).count) + " " + ResourceUtils.getLocalizedString("account_text_rfid_deactivate_successful"));
			}
		}
	}

	@Override
	public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException error) {
		super.handleFailedRequestOnMainThread(request, error);
		// Any failed request, including a failed activate or deactivate, puts the current adapter
		// into its retry state.
		currentAdapter().setRetry();
	}
	
}
