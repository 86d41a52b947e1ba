/*
 * Runs a screen that either activates a new RFID card or edits an existing one for the current
 * account. Whether the launching intent carries a serialized card decides the mode, and a list
 * adapter binds that card's number, short reference and long reference to editable rows, followed
 * by a fixed disclaimer row. Editing any row reveals a save/discard bar. Saving in edit mode sends
 * the card at once. In activate mode, saving checks mandatory fields, asks for confirmation, looks
 * the number up, and activates only if the lookup returns no cards. While a request runs the
 * controls are locked, and a successful edit or activation returns RESULT_OK with a message and
 * closes the screen.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.util.Constructor;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.android.sdk.util.ObjectConstructor;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.dialog.YesNoDialog;
import com.garnotec.wireleanelib.app.rfid.RFIDCardEditRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDCardEditResponse;
import com.garnotec.wireleanelib.app.rfid.RFIDCardGetRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsActivateRequest;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsActivateResponse;
import com.garnotec.wireleanelib.app.rfid.RFIDCardsListResponse;
import com.garnotec.wireleanelib.app.rfid.RFIDError;
import com.garnotec.wireleanelib.app.rfid.WirelaneRFIDService;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;
import com.garnotec.wireleanelib.view.ListItemEditField;
import com.garnotec.wireleanelib.view.ListItemEditListener;
import com.garnotec.wireleanelib.widget.EditableFieldBinding;
import com.garnotec.wireleanelib.widget.ExtendedListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public final class ActivityRFIDCardEdit extends ActivityAccountCriticalBase {

	/**
	 * Set once during creation, the mode decides the title, the save label, whether the number is
	 * read-only, and which request the save button sends.
	 */
	private enum Mode {
		ACTIVATE,
		EDIT
	}

	@AutoView(resourceIdName = "toolbar_loader")
	CIProgressBar loader;

	@AutoView(resourceIdName = "toolbar_button_back")
	CIImageView toolbar_button_back;


	@AutoView(resourceIdName = "activity_rfid_card_edit_title")
	CITextView activity_rfid_card_edit_title;

	@AutoView(resourceIdName = "activity_rfid_card_edit_account_name")
	CITextView activity_rfid_card_edit_account_name;

	@AutoView(resourceIdName = "activity_rfid_card_edit_list")
	ExtendedListView activity_rfid_card_edit_list;

	@AutoView(resourceIdName = "activity_rfid_card_edit_editbar")
	View activity_rfid_card_edit_editbar;

	@AutoView(resourceIdName = "activity_rfid_card_edit_discard_button")
	CITextView activity_rfid_card_edit_discard_button;

	@AutoView(resourceIdName = "activity_rfid_card_edit_save_button")
	CITextView activity_rfid_card_edit_save_button;



	/**
	 * The adapter's bindings write edits straight into this object, so replacing it leaves any
	 * existing adapter bound to the old card until a new adapter is built.
	 */
	private RFIDCard card;
	private Mode mode;




	/* Activity methods */

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_rfid_card_edit;
	}

	@Override
	protected void onCreateAfterAccountValidation(Bundle savedInstanceState) {
		try {
			// A serialization failure is rethrown unchecked, so the activity fails outright
			// instead of showing a partly filled card.
			card = IntentUtils.deserializeJSONExtra(getIntent(), ActivityExtras.EXTRA_RFID_CARD, new RFIDCard(), MergeClassConverter.SHARED);
		} catch (SerializationException e) {
			throw new RuntimeException(e);
		}
		// A null result from the extra selects activate mode with an empty card; any card supplied
		// by the caller means edit mode.
		if (card == null) {
			mode = Mode.ACTIVATE;
			card = new RFIDCard();
		} else {
			mode = Mode.EDIT;
		}
		// getCurrentAccount() is dereferenced without a null check, so an account must already be
		// current when this runs.
		activity_rfid_card_edit_account_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
		activity_rfid_card_edit_list.setAdapter(new RFIDCardEditAdapter(this));
		loader.setVisibility(View.INVISIBLE);
		// With right-to-left text the back button shows the "logout" glyph instead of its default
		// one.
		if (ResourceUtils.isRTLText()) {
			toolbar_button_back.setCiGlyph("logout");
		}
		toolbar_button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//UI components
		activity_rfid_card_edit_editbar.setVisibility(View.INVISIBLE);
		switch (mode) {
			case ACTIVATE:
				activity_rfid_card_edit_title.setText(ResourceUtils.getLocalizedString("account_text_rfid_activate_card"));
				activity_rfid_card_edit_save_button.setText(ResourceUtils.getLocalizedString("account_text_rfid_activate"));
				break;
			case EDIT:
				activity_rfid_card_edit_title.setText(ResourceUtils.getLocalizedString("account_text_rfid_card_edit"));
				activity_rfid_card_edit_save_button.setText(ResourceUtils.getLocalizedString("account_text_save"));
				break;
		}
		activity_rfid_card_edit_discard_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mode) {
					case ACTIVATE:
						// Discard in activate mode drops all typed values by binding a brand new
						// card.
						card = new RFIDCard(); //New one for the sake of clean new
						break;
					case EDIT:
						try {
							// Edit mode re-reads the intent extra, because earlier edits were
							// already written into the previous card object; this restores the
							// values the screen was opened with.
							card = IntentUtils.deserializeJSONExtra(getIntent(), ActivityExtras.EXTRA_RFID_CARD, new RFIDCard(), MergeClassConverter.SHARED);
						} catch (SerializationException e) {
							throw new RuntimeException(e);
						}
						break;
				}
				//Reload list
				//move values from the card to the respective edit texts again
				activity_rfid_card_edit_list.setAdapter(new RFIDCardEditAdapter(ActivityRFIDCardEdit.this));
				//hide editbar buttons 
				AnimationUtils.blendOut(activity_rfid_card_edit_editbar);
			}
		});
		activity_rfid_card_edit_save_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mode) {
					case ACTIVATE:
						// Only the number row is mandatory, so an empty number gives [0] and
						// nothing is sent; a filled number gives an empty list and the dialog
						// appears.
						ArrayList<Integer> errorRow = ((RFIDCardEditAdapter) activity_rfid_card_edit_list.getAdapter()).validateData();
						if (CollectionsUtils.isEmpty(errorRow)) {
							doShowDialog(YesNoDialog.newInstance(ResourceUtils.getLocalizedString("account_text_rfid_cards"),
								ResourceUtils.getLocalizedString("account_text_rfid_active_confirm_message"), 
								ResourceUtils.getLocalizedString("account_text_rfid_activate"), 
								ResourceUtils.getLocalizedString("common_text_cancel"), 
								new YesNoDialog.YesNoListener() {
									@Override
									public void onYesClicked() {
										// Confirming starts with a lookup of the typed number
										// rather than the activation itself; the activation is
										// decided in handleFinishedRequestOnMainThread.
										executeEMCRequest(WirelaneRFIDService.shared(), new RFIDCardGetRequest(card.getNumber(), true));
									}

									@Override
									public void onNoClicked() {
									}
								})
							);
						}
						break;
					case EDIT:
						// Edit mode skips validateData; the number is read-only there, and the
						// other fields are optional.
						executeEMCRequest(WirelaneRFIDService.shared(), new RFIDCardEditRequest(card));
						break;
				}
			}
		});
	}

	/**
	 * Only animates when the bar is hidden, so a stream of per-keystroke change events does not
	 * restart the blend-in each time.
	 */
	void showEditBar() {
		//Show editbar
		if (activity_rfid_card_edit_editbar.getVisibility() != View.VISIBLE) {
			AnimationUtils.blendIn(activity_rfid_card_edit_editbar);
		}
	}

	@Override
	protected void onRequestBegin() {
		super.onRequestBegin();
		// Save, discard and list touch are disabled for the whole request so a second request
		// cannot start while one is in flight; onRequestEnd re-enables all three.
		loader.setVisibility(View.VISIBLE);

		activity_rfid_card_edit_save_button.setEnabled(false);
		activity_rfid_card_edit_discard_button.setEnabled(false);
		activity_rfid_card_edit_list.setUserTouchEnabled(false);
	}

	@Override
	protected void onRequestEnd() {
		super.onRequestEnd();
		loader.setVisibility(View.INVISIBLE);
		activity_rfid_card_edit_save_button.setEnabled(true);
		activity_rfid_card_edit_discard_button.setEnabled(true);
		activity_rfid_card_edit_list.setUserTouchEnabled(true);
	}

	@Override
	public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
		super.handleFinishedRequestOnMainThread(request, response);
		// This branch is the middle step of activation: a non-empty card list means the number
		// already exists and only a message is shown, while an empty list sends the activate
		// request. The return keeps the lookup response away from the checks below.
		if (mode == Mode.ACTIVATE && request instanceof RFIDCardGetRequest && response instanceof RFIDCardsListResponse) {
			//Returned wth existing card, meaning it is already activated, don't invoke activate
			if (!CollectionsUtils.isEmpty(((RFIDCardsListResponse) response).cards)) {
				showMessage(ResourceUtils.getLocalizedString("account_text_rfid_card_already_activated"));
			} else {//carry on with activating if we got nothing from the returned response
				executeEMCRequest(WirelaneRFIDService.shared(), new RFIDCardsActivateRequest(card));
			}
			return;
		}
		// A successful edit or activation hands a display message back to the caller through the
		// result intent and closes the screen.
		if (response instanceof RFIDCardEditResponse) {
			setResult(RESULT_OK, new Intent().putExtra(ActivityExtras.EXTRA_DISPLAY_MESSAGE, ResourceUtils.getLocalizedString("account_text_rfid_update_successful")));
			finish();
			return;
		}
		if (response instanceof RFIDCardsActivateResponse) {
			setResult(RESULT_OK, new Intent().putExtra(ActivityExtras.EXTRA_DISPLAY_MESSAGE, ResourceUtils.getLocalizedString("account_text_rfid_activate_successful")));
			finish();
		}
	}

	@Override
	public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException exception) {
		super.handleFailedRequestOnMainThread(request, exception);
		// The exception is compared to the RFIDError constant with equals, so only that error gets
		// the invalid-number text; every other failure goes to the common communication error.
		if (RFIDError.INVALID_RFID_CARD_NUMBER.equals(exception)) {
			showMessage(ResourceUtils.getLocalizedString("account_text_rfid_activate_invalid_number"));
		} else {
			showCommonCommunicationError(exception);
		}
	}

	/* Private Classes */

	private static final class RFIDCardEditAdapter extends BaseAdapter implements ListItemEditListener {

		/**
		 * Sentinel marking the disclaimer row; plain Object equals is identity, so only this
		 * instance matches.
		 */
		final static Object DISCLAIMER_ITEM = new Object();
		/**
		 * Rows are fixed in the order number, short reference, long reference, disclaimer;
		 * validateData reports indices in this order.
		 */
		final Object[] data;
		final ActivityRFIDCardEdit activity;



		/**
		 * Every value passes here and no error text is produced, so the only check is the
		 * mandatory-empty test in validateData.
		 */
		@Override
		public boolean validateValue(EditableFieldBinding binding, String value) {
			return true;
		}

		@Override
		public String getErrorText(EditableFieldBinding binding, String value) {
			return null;
		}

		RFIDCardEditAdapter(ActivityRFIDCardEdit activity) {
			this.activity = activity;
			// The number is mandatory and is locked in edit mode, while the short and long
			// references are capped at 15 and 255 characters.
			data = new Object[] {
					new EditableFieldBinding(activity.card, RFIDCard.FIELD_MAPPINGS_MAP.get("number"), ResourceUtils.getLocalizedString("account_text_rfid_number")).setReadonly(activity.mode == Mode.EDIT).setMandatory(true),
					new EditableFieldBinding(activity.card, RFIDCard.FIELD_MAPPINGS_MAP.get("short_reference"), ResourceUtils.getLocalizedString("account_text_rfid_short_reference")).setMaxLength(15),
					new EditableFieldBinding(activity.card, RFIDCard.FIELD_MAPPINGS_MAP.get("long_reference"), ResourceUtils.getLocalizedString("account_text_rfid_card_long_reference")).setMaxLength(255),
					DISCLAIMER_ITEM
			};
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public boolean isEnabled(int position) {
			// The disclaimer row is disabled, so the list treats it as not clickable.
			return !DISCLAIMER_ITEM.equals(data[position]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// The count must match the two values getItemViewType returns (0 for bindings, 1 for
			// the disclaimer), so the list only hands a recycled view to a row of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (data[position] instanceof EditableFieldBinding) {
				return 0;
			}
			if (DISCLAIMER_ITEM.equals(data[position])) {
				return 1;
			}
			throw new RuntimeException("Invalid adapter data");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = data[position];
			if (item instanceof EditableFieldBinding) {
				// Passes the recycled view plus a flag saying whether one exists, and registers
				// this adapter as the change listener, which is how edits reach showEditBar.
				return new ListItemEditField(activity, convertView, (EditableFieldBinding) item, convertView != null, this).getView();
			}
			if (DISCLAIMER_ITEM.equals(item)) {
				// The disclaimer text never changes, so a recycled view is returned as-is;
				// otherwise a styled, full-width text view is built once.
				return convertView != null ? convertView : ObjectConstructor.construct(new CITextView(activity), new Constructor<CITextView>() {
					@Override
					public CITextView construct(CITextView instance) {
						instance.setCiTextSize("text_h4");
						instance.setCiFont("regular");
						instance.setCiTextColor("app_text_dark");
						instance.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						instance.setText(ResourceUtils.getLocalizedString("account_text_rfid_reference_disclaimer"));
						return instance;
					}
				});
			}
			throw new RuntimeException("Invalid adapter data");
		}

		@Override
		public void onValueChanged(EditableFieldBinding binding, String value) {
			activity.showEditBar();
		}

		@Override
		public void onMappedValueChanged(EditableFieldBinding binding, Map.Entry<String, String> mappedValue) {
			activity.showEditBar();
		}

		/**
		 * Collects the positions of mandatory bindings whose current value is empty. A
		 * SerializationException while reading a value is only logged, so that field is not
		 * counted as empty. With an empty number this returns [0] and triggers the redraw.
		 */
		ArrayList<Integer> validateData() {
			ArrayList<Integer> mandatoryEmptyIndices = new ArrayList<>();
			for (int i = 0; i < data.length; i++) {
				if (data[i] instanceof EditableFieldBinding && ((EditableFieldBinding) data[i]).isMandatory()) {
					try {
						if (TextUtils.isEmpty(((EditableFieldBinding) data[i]).getValue())) {
							mandatoryEmptyIndices.add(i);
						}
					} catch (SerializationException e) {
						ServiceLog.e(e);
					}
				}
			}
			if (!mandatoryEmptyIndices.isEmpty()) {//Will show error messages
				notifyDataSetChanged();
			}
			return mandatoryEmptyIndices;
		}
	}
}
