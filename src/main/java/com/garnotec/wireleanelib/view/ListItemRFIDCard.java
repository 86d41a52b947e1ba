package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.rfid.RFIDCard;

/**
 * Row for one RFID card. When editable, a selection checkbox replaces the icon.
 */
public final class ListItemRFIDCard extends RecyclingViewWrapper {
    /**
     * The listener type for edit state selection changes
     */
    public static interface OnEditSelectionListener {
        /**
         * Called when the selection state of the RFID card changes in the user interface
         *
         * @param card     The card being selected or unselected
         * @param selected The new selection state of the card
         */
        public void onEditStateChanged(RFIDCard card, boolean selected);
    }

    /**
     * The UI components of the RFID card
     */
    private CheckBox item_list_rfid_card_check;
    private CIImageView item_list_rfid_card_icon;
    private CITextView item_list_rfid_card_id;
    private CITextView item_list_rfid_card_short_ref;
    private CITextView item_list_rfid_card_long_ref;

    // Reference to the card
    private final RFIDCard card;

    // Reference to the edit state change listener
    private OnEditSelectionListener listener;


    /**
     * Creates a new list item RFID card object
     *
     * @param context    The Android context object
     * @param view       The main view to be manipulated
     * @param card       The RFID card passed to the list item for representation
     * @param editable   If true, then the selection check box is shown instead of the icon
     * @param editState  If true, then the item will be selected by default
     */
    public ListItemRFIDCard(Context context, View view, RFIDCard card, boolean editable, boolean editState) {
        super(context, view);
        this.card = card;

        item_list_rfid_card_icon.setVisibility(editable ? View.GONE : View.VISIBLE);
        item_list_rfid_card_id.setText(ResourceUtils.getLocalizedString("account_text_rfid_number").toUpperCase() + ": " + card.getNumber());
        item_list_rfid_card_short_ref.setText(card.getShort_reference());
        item_list_rfid_card_long_ref.setText(card.getLong_reference());
        // Checked before the listener is attached below, so the initial state does not fire
        // onEditStateChanged.
        item_list_rfid_card_check.setChecked(editState);
        item_list_rfid_card_check.setVisibility(editable ? View.VISIBLE : View.GONE);

        // Make sure we are aware of card state changes
        item_list_rfid_card_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                // The listener is read at event time, so one set after construction still applies.
                // Without a listener the change is ignored.
                if (listener != null)
                    listener.onEditStateChanged(ListItemRFIDCard.this.card, selected);
            }
        });
    }

    public OnEditSelectionListener getListener() {
        return listener;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ListItemRFIDCard setListener(OnEditSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void recycle() {
        super.recycle();
        // The checkbox listener is removed before reuse, so the next item setting its checked
        // state cannot report to this card.
        item_list_rfid_card_check.setOnCheckedChangeListener(null);
        setListener(null);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_rfid_card;
    }

    @Override
    protected void initMemberViews() {
        item_list_rfid_card_icon = (CIImageView) findOrBindView(R.id.item_list_rfid_card_icon);
        item_list_rfid_card_check = (CheckBox) findOrBindView(R.id.item_list_rfid_card_check);
        item_list_rfid_card_id = (CITextView) findOrBindView(R.id.item_list_rfid_card_id);
        item_list_rfid_card_short_ref = (CITextView) findOrBindView(R.id.item_list_rfid_card_short_ref);
        item_list_rfid_card_long_ref = (CITextView) findOrBindView(R.id.item_list_rfid_card_long_ref);
    }
}
