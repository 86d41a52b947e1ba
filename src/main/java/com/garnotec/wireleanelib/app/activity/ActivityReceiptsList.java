/*
 * Shows the current account's receipts in a paged list and opens a tapped receipt as a PDF. The
 * list adapter asks the activity for each page. The activity sends a ReceiptsListRequest through
 * the shared account service, and the finished response is routed back into that same adapter.
 * Tapping a row sends a DownloadReceiptRequest instead, and its response hands the downloaded file
 * to ReceiptFileProvider for viewing. From the start to the end of any request, list touches are
 * turned off, and the toolbar loader is shown only for downloads.
 */
package com.garnotec.wireleanelib.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.ReceiptFileProvider;
import com.garnotec.wireleanelib.app.account.DownloadReceiptRequest;
import com.garnotec.wireleanelib.app.account.DownloadReceiptResponse;
import com.garnotec.wireleanelib.app.account.ReceiptsListRequest;
import com.garnotec.wireleanelib.app.account.ReceiptsListResponse;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.account.Receipt;
import com.garnotec.wireleanelib.view.ListItemReceipt;
import com.garnotec.wireleanelib.widget.ExtendedListView;
import com.garnotec.wireleanelib.widget.ObjectListViewAdapter;

public final class ActivityReceiptsList extends ActivityAccountCriticalBase implements AdapterView.OnItemClickListener {

    @AutoView(resourceIdName = "activity_receipt_list_list")
    ExtendedListView activity_receipt_list_list;

    @AutoView(resourceIdName = "activity_receipt_list_account_name")
    CITextView activity_receipt_list_account_name;

    @AutoView(resourceIdName = "toolbar_loader")
    CIProgressBar loader;

    @AutoView(resourceIdName = "toolbar_button_back")
    CIImageView toolbar_button_back;

    /**
     * The adapter only asks for pages through the activity. Results come back asynchronously in
     * handleFinishedRequestOnMainThread, which passes them to addResult.
     */
    private static final class ReceiptsListAdapter extends ObjectListViewAdapter<Receipt> {

        /**
         * Held explicitly because the adapter class is static and has no implicit reference to the
         * activity. Page loads and item views both go through this reference.
         */
        final ActivityReceiptsList activity;

        ReceiptsListAdapter(ActivityReceiptsList activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void loadPage(int offset, int pageSize) {
            activity.loadPage(offset, pageSize);
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent, boolean hasNewData) {
            // Each row view is built by a new ListItemReceipt wrapper for the receipt at this
            // position, with convertView passed along.
            return new ListItemReceipt(activity, convertView, getObject(position)).getView();
        }

    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_receipt_list;
    }

    @Override
    protected void onCreateAfterAccountValidation(Bundle savedInstanceState) {
        // init account name label
        loader.setVisibility(View.INVISIBLE);
        activity_receipt_list_account_name.setText(WirelaneAccountService.shared().getCurrentAccount().getAccountName());
        activity_receipt_list_list.setOnItemClickListener(this);
        // Under right-to-left text, the back button gets the "logout" glyph instead of its layout
        // default.
        if (ResourceUtils.isRTLText()) {
            toolbar_button_back.setCiGlyph("logout");
        }
        toolbar_button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created only once. Later resumes, such as returning from the PDF viewer,
        // keep the pages already loaded instead of starting a new list.
        if (activity_receipt_list_list.getAdapter() == null) {
            activity_receipt_list_list.setAdapter(new ReceiptsListAdapter(this));
        }
    }

    @Override
    protected void onRequestBegin() {
        super.onRequestBegin();
        // disable listview touches
        activity_receipt_list_list.setUserTouchEnabled(false);
    }

    @Override
    protected void onRequestEnd() {
        super.onRequestEnd();
        loader.setVisibility(View.INVISIBLE);
        // enable list view touches
        activity_receipt_list_list.setUserTouchEnabled(true);
    }

    @Override
    public void handleFinishedRequestOnMainThread(EMCServiceRequest request, EMCServiceResponse response) {
        super.handleFinishedRequestOnMainThread(request, response);
        if (response instanceof ReceiptsListResponse) {
            // The cast holds because this activity only ever installs a ReceiptsListAdapter, and
            // list pages are only requested through that adapter after onResume has set it.
            ReceiptsListAdapter adapter = (ReceiptsListAdapter) activity_receipt_list_list.getAdapter();
            adapter.addResult((ReceiptsListResponse) response);
        } else if (response instanceof DownloadReceiptResponse) {
            DownloadReceiptResponse dr = (DownloadReceiptResponse) response;
            ReceiptFileProvider.viewPDFFile(this, dr.file);
        }
    }

    protected void loadPage(int offset, int pageSize) {
        // offset and pageSize come straight from the adapter, so the paging rules live there; this
        // method only wraps them in a request.
        executeEMCRequest(WirelaneAccountService.shared(), new ReceiptsListRequest(offset, pageSize));
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        Object item = list.getItemAtPosition(position);
        // Rows that are not Receipt objects are ignored, so no loader is shown and no request is
        // sent for them.
        if (item instanceof Receipt) {
            loader.setVisibility(View.VISIBLE);
            executeEMCRequest(WirelaneAccountService.shared(), new DownloadReceiptRequest((Receipt) item));
        }
    }

}
