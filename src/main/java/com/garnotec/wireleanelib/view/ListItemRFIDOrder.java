/*
 * Binds one placed RFID card order to a list row: the constructor fills the amount, date and
 * address texts, and a caller may then hide the trailing disclosure view, which recycle shows
 * again before the row is reused.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.rfid.PlacedRFIDCardOrder;

/**
 * List item for RFID orders
 */
public final class ListItemRFIDOrder extends RecyclingViewWrapper {
    private CITextView item_list_rfid_order_amount;
    private CITextView item_list_rfid_order_date;
    private CITextView item_list_rfid_order_address;
    private View item_list_rfid_order_disclosure;

    public ListItemRFIDOrder(Context context,
                             View view,
                             PlacedRFIDCardOrder order) {
        super(context, view);
        // The label is upper-cased with the default locale and the amount is cut to an int, so an
        // amount of 3 reads as the label, a colon, a space and 3; intValue() drops any fraction.
        item_list_rfid_order_amount.setText(ResourceUtils.getLocalizedString("account_text_rfid_card_order_amount").toUpperCase()
                + ": " + Integer.toString(order.getAmount().intValue()));
        item_list_rfid_order_date.setText(order.getFormattedDate());
        item_list_rfid_order_address.setText(order.getFormattedAddress());
    }

    /**
     * Returns this so the call can be chained straight onto the constructor.
     */
    public ListItemRFIDOrder setDisclosureVisibility(int visibility) {
        this.item_list_rfid_order_disclosure.setVisibility(visibility);
        return this;
    }

    @Override
    protected void recycle() {
        super.recycle();
        // Without this, a reused row would keep a disclosure that was hidden for an earlier order.
        item_list_rfid_order_disclosure.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_rfid_order;
    }

    @Override
    protected void initMemberViews() {
        item_list_rfid_order_amount = findOrBindView(R.id.item_list_rfid_order_amount);
        item_list_rfid_order_date = findOrBindView(R.id.item_list_rfid_order_date);
        item_list_rfid_order_address = findOrBindView(R.id.item_list_rfid_order_address);
        item_list_rfid_order_disclosure = findOrBindView(R.id.item_list_rfid_order_disclosure);
    }
}
