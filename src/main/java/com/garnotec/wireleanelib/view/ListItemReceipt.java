/*
 * Binds one receipt to a list row by filling three text views with its formatted price, formatted
 * date and id. The views are assigned only in initMemberViews, so they must already be bound when
 * super returns.
 */
package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.view.View;

import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.RecyclingViewWrapper;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.data.account.Receipt;

public final class ListItemReceipt extends RecyclingViewWrapper {
    private CITextView item_list_receipt_amount;
    private CITextView item_list_receipt_date;
    private CITextView item_list_receipt_id;

    public ListItemReceipt(Context context,
                           View view,
                           Receipt receipt) {
        super(context, view);
        // Unlike the RFID order row, the label keeps its localized casing. It is joined to the
        // already formatted price with a colon and a space.
        item_list_receipt_amount.setText(ResourceUtils.getLocalizedString("account_text_receipt_amount") + ": "
                + receipt.getFormattedPrice());
        item_list_receipt_date.setText(receipt.getFormattedDate());
        item_list_receipt_id.setText(receipt.getId());
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_list_receipt;
    }

    @Override
    protected void initMemberViews() {
        item_list_receipt_amount = findOrBindView(R.id.item_list_receipt_amount);
        item_list_receipt_date = findOrBindView(R.id.item_list_receipt_date);
        item_list_receipt_id = findOrBindView(R.id.item_list_receipt_id);
    }
}
