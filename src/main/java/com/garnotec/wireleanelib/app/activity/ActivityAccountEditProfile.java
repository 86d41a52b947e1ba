/*
 * Shows the logged-in account's profile as an editable list and saves or discards changes through
 * account service requests. The nested section enum decides row order, titles, visibility and
 * field bindings. The adapter flattens the visible sections into header rows, field rows and a
 * trailing spacer, and reports edits back to the activity. On the first resume the activity pulls
 * account data, and each AccountDataResponse replaces the adapter. Any edit reveals an edit bar
 * whose save button checks mandatory fields before sending a put request, while its discard button
 * pulls the account again.
 */
package com.garnotec.wireleanelib.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.lang.FieldMapping;
import com.garnotec.android.sdk.lang.SerializationException;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.android.sdk.widget.CITextView;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.AccountDataResponse;
import com.garnotec.wireleanelib.app.account.AccountRefreshRequest;
import com.garnotec.wireleanelib.app.account.PullAccountDataRequest;
import com.garnotec.wireleanelib.app.account.PutAccountDataRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.data.account.AccountAddress;
import com.garnotec.wireleanelib.data.account.WirelaneAccount;
import com.garnotec.wireleanelib.data.account.WirelaneAccount.Salutation;
import com.garnotec.wireleanelib.view.ListItemCategoryTitleH3;
import com.garnotec.wireleanelib.view.ListItemEditCombo;
import com.garnotec.wireleanelib.view.ListItemEditField;
import com.garnotec.wireleanelib.view.ListItemEditListener;
import com.garnotec.wireleanelib.widget.ComboSelectorView;
import com.garnotec.wireleanelib.widget.EditableFieldBinding;
import com.garnotec.wireleanelib.widget.ExtendedListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public final class ActivityAccountEditProfile
    extends
    ActivityAccountCriticalBase {

  /**
   * Declaration order sets row order, because fillData walks values() in sequence; each visible
   * section adds one header row followed by its bindings.
   */
  private static enum EditProfileSections {
    GENERAL,
    SALUTATION,
    COMPANY_INFO,
    USER_INFO,
    ADDRESS_INFO,
    ;

    /**
     * Only GENERAL and ADDRESS_INFO have titles; the empty string for the others makes the adapter
     * draw a thin untitled separator instead of a header.
     */
    public String getTitle() {
      switch (this) {
      case ADDRESS_INFO:
        return ResourceUtils.getLocalizedString("account_text_address_information");
      case GENERAL:
        return ResourceUtils.getLocalizedString("account_text_contact_information");
      case COMPANY_INFO:
      case USER_INFO:
      case SALUTATION:
      default:
        return "";
      }
    }

    /**
     * Builds fresh bindings on each call, tied either to the account itself or to
     * account.getAddress(), so the fields shown come from those objects; the mandatory flags set
     * here are what validateData checks.
     */
    public EditableFieldBinding[] getBindings(WirelaneAccount account) {
      switch (this) {
      case ADDRESS_INFO:
        return new EditableFieldBinding[] {
          new EditableFieldBinding(account.getAddress(),
                                   AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("street"),
                                   ResourceUtils.getLocalizedString("account_text_street"))
              .setMandatory(true),
          new EditableFieldBinding(account.getAddress(),
                                   AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("house_number"),
                                   ResourceUtils.getLocalizedString("account_text_house_number"))
              .setMandatory(true),
          new EditableFieldBinding(account.getAddress(),
                                   AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("zip_code"),
                                   ResourceUtils.getLocalizedString("account_text_zipcode"))
              .setMandatory(true),
          new EditableFieldBinding(account.getAddress(),
                                   AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("city"),
                                   ResourceUtils.getLocalizedString("account_text_city"))
              .setMandatory(true),
          new EditableFieldBinding(account.getAddress(),
                                   AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("country"),
                                   ResourceUtils.getLocalizedString("account_text_country"))
              .setEnumeratedMap(WirelaneAccountService.shared().getConfig().getSupportedCountryMap())
              .setMandatory(true),
        };
      // Customer number and e-mail are read-only, so isEnabled turns their rows off.
      case GENERAL:
        return new EditableFieldBinding[] {
          new EditableFieldBinding(account,
                                   WirelaneAccount.JSON_MAPPINGS_MAP.get("account_id"),
                                   ResourceUtils.getLocalizedString("account_text_customer_number"))
              .setReadonly(true),
          new EditableFieldBinding(account,
                                   WirelaneAccount.JSON_MAPPINGS_MAP.get("email"),
                                   ResourceUtils.getLocalizedString("account_text_email"))
              .setReadonly(true),
        };
      case COMPANY_INFO:
        return new EditableFieldBinding[] {
          new EditableFieldBinding(account,
                                   WirelaneAccount.JSON_MAPPINGS_MAP.get("company_name"),
                                   ResourceUtils.getLocalizedString("account_text_company_name"))
              .setMandatory(true),
          new EditableFieldBinding(account,
                                   WirelaneAccount.JSON_MAPPINGS_MAP.get("vat_number"),
                                   ResourceUtils.getLocalizedString("account_text_vat_number"))
              .setMandatory(true),
        };
      case USER_INFO:
        return new EditableFieldBinding[] {
          new EditableFieldBinding(account.getAddress(),
                                   AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("first_name"),
                                   ResourceUtils.getLocalizedString("account_text_first_name"))
              .setMandatory(true),
          new EditableFieldBinding(account.getAddress(),
                                   AccountAddress.ACCOUNT_ADDRESS_MAPPINGS_MAP.get("last_name"),
                                   ResourceUtils.getLocalizedString("account_text_last_name"))
              .setMandatory(true),
          new EditableFieldBinding(account,
                                   WirelaneAccount.JSON_MAPPINGS_MAP.get("phone_number"),
                                   ResourceUtils.getLocalizedString("account_text_phone"))
              .setMandatory(true),
        };
      // The comparator orders the choices by the ordinal of the Salutation each title maps to, not
      // alphabetically.
      case SALUTATION:
        return new EditableFieldBinding[] {
          new EditableFieldBinding(account,
                                   WirelaneAccount.JSON_MAPPINGS_MAP.get("salutation"),
                                   ResourceUtils.getLocalizedString("account_text_salutation"))
              .setEnumeratedMap(Salutation.enumeratedValues(), true)
              .setEnumeratedComparator(new Comparator<String>() {
                @Override
                public int compare(String salut0, String salut1) {
                  return Integer.compare(Salutation.salutationByTitle(salut0).ordinal(),
                                         Salutation.salutationByTitle(salut1).ordinal());
                }
              })
              .setPreferCurrentValue(false)
        };
      default:
        return new EditableFieldBinding[0];
      }
    }

    /**
     * Only COMPANY_INFO can be hidden, and only for accounts that are not company accounts; this
     * is checked again every time fillData runs.
     */
    boolean isVisible(WirelaneAccount account) {
      switch (this) {
      case COMPANY_INFO:
        return account.isCompanyAccount();
      default:
        return true;
      }
    }

  }

  /**
   * Flattens the visible sections into one row list and acts as the edit listener for every field
   * row, passing changes on to the owning activity.
   */
  private static final class EditProfileAdapter
      extends
      BaseAdapter
      implements
      ListItemEditListener {

    /**
     * Sentinel for the last row; it is matched with equals, which for a plain Object is identity.
     */
    private static final Object  ITEM_BOTTOM_SPACER    = new Object();

    private static final int     ITEM_TYPE_EMPTY_TITLE          = 0;
    private static final int     ITEM_TYPE_SECTION_TITLE        = 1;
    private static final int     ITEM_TYPE_EDITABLE_FIELD       = 2;
    private static final int     ITEM_TYPE_COMBO_FIELD          = 3;
    private static final int     ITEM_TYPE_BOTTOM_SPACER        = 4;
    /**
     * getViewTypeCount returns this array's length, and ListView requires every value from
     * getItemViewType to be below it, so a new row type needs an entry here.
     */
    private static final int[]   ITEM_TYPES            = new int[] { ITEM_TYPE_EMPTY_TITLE,
                                                                     ITEM_TYPE_SECTION_TITLE,
                                                                     ITEM_TYPE_EDITABLE_FIELD,
                                                                     ITEM_TYPE_COMBO_FIELD, 
                                                                     ITEM_TYPE_BOTTOM_SPACER };

    final ActivityAccountEditProfile activity;
    final WirelaneAccount            account;

    /**
     * fillData replaces this list rather than changing it; its indexes are the adapter positions
     * that validateData reports.
     */
    ArrayList<Object>                data;

    EditProfileAdapter(ActivityAccountEditProfile activity, WirelaneAccount account) {
      super();
      this.activity = activity;
      this.account = account;

      fillData();
    }

    // Rebuilds the rows; returns true if the number of rows changed.
    private boolean fillData() {
      boolean dataChanged = false;
      // Worked count for a company account: GENERAL 1+2, SALUTATION 1+1, COMPANY_INFO 1+2,
      // USER_INFO 1+3, ADDRESS_INFO 1+5, plus the spacer, gives 19 rows; an account that is not a
      // company account gives 16.
      int oldSize = data != null ? data.size() : 0;
      this.data = new ArrayList<>();
      for (EditProfileSections section : EditProfileSections.values()) {
        if (section.isVisible(account)) {
          data.add(section);
          data.addAll(Arrays.asList(section.getBindings(account)));
        }
      }
      data.add(ITEM_BOTTOM_SPACER);
      // Only the count is compared, so a rebuild that swaps rows but keeps the same size reports
      // no change.
      dataChanged = data.size() != oldSize;
      return dataChanged;
    }

    /**
     * A changed row count invalidates the list so it drops its old layout; an unchanged count only
     * redraws the rows.
     */
    void updateData() {
      if (fillData()) {
        notifyDataSetInvalidated();
      } else {
        notifyDataSetChanged();
      }
    }

    @Override
    public int getCount() {
      return data.size();
    }

    @Override
    public Object getItem(int position) {
      return data.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are positions, so they shift whenever a section appears or disappears.
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      // Checks run in this order: sections first (split by empty title), then bindings (split by
      // whether enumerated titles exist), then the spacer; anything else throws.
      Object data = getItem(position);
      if (data instanceof EditProfileSections) {
        return TextUtils.isEmpty(((EditProfileSections) data).getTitle()) ? ITEM_TYPE_EMPTY_TITLE
                                                                          : ITEM_TYPE_SECTION_TITLE;
      }
      if (data instanceof EditableFieldBinding) {
        return CollectionsUtils.isEmpty(((EditableFieldBinding) data).getEnumeratedTitles()) ? ITEM_TYPE_EDITABLE_FIELD
                                                                                             : ITEM_TYPE_COMBO_FIELD;
      }
      if (ITEM_BOTTOM_SPACER.equals(data)) {
        return ITEM_TYPE_BOTTOM_SPACER;
      }
      throw new RuntimeException("Invalid adapter data");
    }

    @Override
    public boolean isEnabled(int position) {
      // Only editable bindings are enabled; headers, separators, the spacer and read-only fields
      // can't be selected.
      Object data = getItem(position);
      if (data instanceof EditableFieldBinding) {
        return !((EditableFieldBinding) data).isReadonly();
      }
      return false;
    }

    @Override
    public int getViewTypeCount() {
      return ITEM_TYPES.length;
    }

    /**
     * Zip code and house number share one input type, the phone number gets another, and every
     * other field uses 1; the result goes to setEditFieldInputType.
     */
    private int getMappingInputType(FieldMapping fieldMapping) {
      switch (fieldMapping.FieldName) {
      case "zip_code":
      case "house_number":
        return 2;
      case "phone_number":
        return 3;
      default:
        return 1;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Object data = getItem(position);
      if (data instanceof EditProfileSections) {
        EditProfileSections section = (EditProfileSections) data;
        // Untitled sections render as a plain full-width view 2 pixels high; a recycled
        // convertView of the same view type is returned as it is.
        if (TextUtils.isEmpty(section.getTitle())) {
          View empty = convertView;
          if (empty == null) {
            empty = new View(activity);
            empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
          }
          return empty;
        }
        // Titled sections and field rows pass convertView to their list item helpers, which build
        // the row view or reuse the old one.
        return new ListItemCategoryTitleH3(activity, convertView, section.getTitle()).getView();
      }
      if (data instanceof EditableFieldBinding) {
        EditableFieldBinding binding = (EditableFieldBinding) data;
        // Bindings without enumerated titles become text fields with an input type chosen by their
        // mapping; the others become combo rows that report picks through this adapter.
        if (CollectionsUtils.isEmpty(binding.getEnumeratedTitles())) {
          return new ListItemEditField(activity, convertView, binding, true, this)
              .setEditFieldInputType(getMappingInputType(binding.getMapping()))
              .getView();
        } else {
          return new ListItemEditCombo(activity, convertView, binding)
              .setListItemEditListener(this)
              .getView();
        }
      }
      if (ITEM_BOTTOM_SPACER.equals(data)) {
        View spacer = convertView;
        if (spacer == null) {
          spacer = new View(activity);
          // The spacer is as tall as the edit bar plus 10, read only when the view is first
          // created; a recycled spacer keeps its earlier height, and a bar not yet laid out
          // reports a height of 0.
          spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            activity.activity_account_edit_profile_editbar.getHeight()
                                                                + 10));
        }
        return spacer;
      }
      throw new RuntimeException("Invalid adapter data");
    }

    /**
     * Any value is accepted while typing and no error text is shown; emptiness of mandatory fields
     * is checked only by validateData on save.
     */
    @Override
    public boolean validateValue(EditableFieldBinding binding, String value) {
      return true;
    }

    @Override
    public String getErrorText(EditableFieldBinding binding, String value) {
      return "";
    }

    /**
     * Every typed change reveals the edit bar through valueChanged.
     */
    @Override
    public void onValueChanged(EditableFieldBinding binding, String newValue) {
      activity.valueChanged();
    }

    @Override
    public void onMappedValueChanged(EditableFieldBinding binding, Map.Entry<String, String> newValue) {
      // A salutation pick rebuilds all rows through updateData, running isVisible again for each
      // section before the edit bar is shown.
      if (binding.getMapping().FieldName.equals("salutation")) {
        updateData();
      }
      activity.valueChanged();
    }

    /**
     * Returns the positions of mandatory bindings whose value is empty, in row order. Example: a
     * company account with an empty street gives [13], because the ADDRESS_INFO header sits at 12.
     * A SerializationException is logged and that field counts as valid.
     */
    ArrayList<Integer> validateData() {
      ArrayList<Integer> invalidFields = new ArrayList<>();
      for (int x = 0; x < data.size(); x++) {
        if (data.get(x) instanceof EditableFieldBinding
            && ((EditableFieldBinding) data.get(x)).isMandatory()) {
          try {
            if (TextUtils.isEmpty(((EditableFieldBinding) data.get(x)).getValue())) {
              invalidFields.add(x);
            }
          } catch (SerializationException e) {
            ServiceLog.e(e);
          }
        }
      }
      // Rows are redrawn only when at least one field failed.
      if (!invalidFields.isEmpty()) {
        notifyDataSetChanged();
      }
      return invalidFields;
    }
  }

  @AutoView(resourceIdName = "toolbar_button_back")
  CIImageView            toolbar_button_back;
  @AutoView(resourceIdName = "toolbar_loader")
  CIProgressBar          loader;
  @AutoView(resourceIdName = "activity_account_edit_profile_list")
  ExtendedListView       activity_account_edit_profile_list;
  @AutoView(resourceIdName = "activity_account_edit_profile_editbar")
  View                   activity_account_edit_profile_editbar;
  @AutoView(resourceIdName = "activity_account_edit_profile_discard_button")
  View                   activity_account_edit_profile_discard_button;
  @AutoView(resourceIdName = "activity_account_edit_profile_save_button")
  View                   activity_account_edit_profile_save_button;
  @AutoView(resourceIdName = "activity_account_edit_profile_account_name")
  CITextView             activity_account_edit_profile_account_name;
  /**
   * Hidden at start; showComboSelector shows it and tags it with the binding it is editing.
   */
  @AutoView(resourceIdName = "activity_account_edit_profile_combo_selector")
  ComboSelectorView      activity_account_edit_profile_combo_selector;

  @Override
  protected int getContentLayoutId() {
    return R.layout.activity_account_edit_profile;
  }

  /**
   * Runs only after the base class has confirmed a login. The list has no adapter yet; onResume
   * starts the first pull.
   */
  @Override
  protected void onCreateAfterAccountValidation(Bundle savedInstanceState) {
    // Under right-to-left text the back button uses the glyph named logout instead of its default
    // one.
    if (ResourceUtils.isRTLText()) {
      toolbar_button_back.setCiGlyph("logout");
    }
    toolbar_button_back.setVisibility(View.VISIBLE);
    toolbar_button_back.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    loader.setVisibility(View.INVISIBLE);
    activity_account_edit_profile_combo_selector.setVisibility(View.GONE);
    activity_account_edit_profile_account_name.setText(WirelaneAccountService.shared()
                                                                             .getCurrentAccount().getAccountName());

    // The edit bar starts hidden, and valueChanged blends it in after the first edit.
    activity_account_edit_profile_editbar.setVisibility(View.INVISIBLE);
    activity_account_edit_profile_discard_button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Discarding pulls the account again; the resulting AccountDataResponse installs a new
        // adapter, dropping the old adapter and the edits it held.
        AnimationUtils.blendOut(activity_account_edit_profile_editbar);
        executeEMCRequest(WirelaneAccountService.shared(), new PullAccountDataRequest(
            WirelaneAccountService.shared().getCurrentAccount()));
      }
    });

    // Any touch on the list closes the soft keyboard.
    activity_account_edit_profile_list.setUserTouchListener(new ExtendedListView.UserTouchListener() {

      @Override
      public void onUserTouchEvent(MotionEvent event) {
        hideKeyboard();
      }
    });

    activity_account_edit_profile_save_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Save checks fields first. On failure, the list jumps to the first invalid row only if
        // that row is off screen, and nothing is sent.
        ArrayList<Integer> invalidFields = ((EditProfileAdapter) activity_account_edit_profile_list.getAdapter()).validateData();
        if (!invalidFields.isEmpty()) {
          int rowToScrollTo = invalidFields.get(0);
          if (rowToScrollTo < activity_account_edit_profile_list.getFirstVisiblePosition()
              || rowToScrollTo > activity_account_edit_profile_list.getLastVisiblePosition()) {
            activity_account_edit_profile_list.setSelection(rowToScrollTo);
          }
        } else {
          AnimationUtils.blendOut(activity_account_edit_profile_editbar);
          // Sends the adapter's account object, the one its bindings were built on.
          executeEMCRequest(WirelaneAccountService.shared(), new PutAccountDataRequest(
              ((EditProfileAdapter) activity_account_edit_profile_list.getAdapter()).account));
        }
      }
    });
  }

  /**
   * The adapter calls this for every typed or picked change, so the edit bar appears as soon as
   * anything is edited.
   */
  void valueChanged() {
    AnimationUtils.blendIn(activity_account_edit_profile_editbar);
  }

  /**
   * While a request runs, the loader shows and list touches are turned off, so fields can't be
   * edited mid-request; onRequestEnd restores both.
   */
  @Override
  protected void onRequestBegin() {
    super.onRequestBegin();
    loader.setVisibility(View.VISIBLE);
    activity_account_edit_profile_list.setUserTouchEnabled(false);
  }

  @Override
  protected void onRequestEnd() {
    super.onRequestEnd();
    loader.setVisibility(View.INVISIBLE);
    activity_account_edit_profile_list.setUserTouchEnabled(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only a resume with no adapter yet pulls data; later resumes keep the current adapter and any
    // unsaved edits.
    if (activity_account_edit_profile_list.getAdapter() == null) {
      executeEMCRequest(WirelaneAccountService.shared(), new PullAccountDataRequest(
          WirelaneAccountService.shared().getCurrentAccount()));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen closes the combo selector without animation.
    hideComboSelector(false);
  }

  @Override
  public void handleFinishedRequestOnMainThread(EMCServiceRequest request,
                                                EMCServiceResponse response) {
    super.handleFinishedRequestOnMainThread(request, response);
    // Every account data response, whatever request produced it, installs a new adapter on the
    // returned account and hides the edit bar if it is showing.
    if (response instanceof AccountDataResponse) {
      activity_account_edit_profile_list.setAdapter(new EditProfileAdapter(this,
                                                                           ((AccountDataResponse) response).account));
      if (activity_account_edit_profile_editbar.getVisibility() == View.VISIBLE) {
        AnimationUtils.blendOut(activity_account_edit_profile_editbar);
      }
    }
  }

  @Override
  public void handleFailedRequestOnMainThread(EMCServiceRequest request, IOException error) {
    super.handleFailedRequestOnMainThread(request, error);
    // After the base handling, failures are reported through the shared communication error
    // display.
    showCommonCommunicationError(error);
  }

  @Override
  public EMCServiceResponse handleFinishedRequestOnExecutorThread(EMCServiceRequest request,
                                                                  EMCServiceResponse response) throws IOException {
    // Runs on the worker thread: after a put, an account refresh is executed synchronously before
    // the response moves on; a failed refresh is only logged and doesn't fail the put.
    if (request instanceof PutAccountDataRequest) {
      try {
        WirelaneAccountService.shared().executeRequest(new AccountRefreshRequest());
      } catch (IOException e) {
        ServiceLog.e(e);
      }
    }
    return super.handleFinishedRequestOnExecutorThread(request, response);
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open combo selector; only a second press leaves the activity.
    if (activity_account_edit_profile_combo_selector.getVisibility() == View.VISIBLE) {
      hideComboSelector(true);
    } else {
      super.onBackPressed();
    }
  }

  void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    View focus = getCurrentFocus();
    // With nothing focused, the list's window token is used so the keyboard can still be hidden.
    if (focus == null) {
      focus = activity_account_edit_profile_list;
    }
    if (imm != null) {
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  /**
   * The callback captures this binding, so each call replaces the previous callback with one for
   * the new binding.
   */
  void showComboSelector(final EditableFieldBinding binding) {
    hideKeyboard();
    activity_account_edit_profile_combo_selector.setCallbacks(new ComboSelectorView.ComboSelectorViewCallbacks() {

      @Override
      public void itemSelected(ComboSelectorView itemSelectorView, int itemIndex, String itemTitle) {
        try {
          // The chosen title is written into the binding, then all rows are rebuilt so the combo
          // row's text and any section that depends on it are refreshed.
          binding.setValue(itemTitle);
        } catch (SerializationException exc) {
          ServiceLog.e(exc);
        }
        ((EditProfileAdapter) activity_account_edit_profile_list.getAdapter()).updateData();
        hideComboSelector(true);
      }
    });
    activity_account_edit_profile_combo_selector.setTag(binding);
    // Blends in only when hidden, so opening it again for another field just swaps the items and
    // the callback.
    if (activity_account_edit_profile_combo_selector.getVisibility() != View.VISIBLE) {
      AnimationUtils.blendIn(activity_account_edit_profile_combo_selector);
    }
    try {
      // The items are the binding's enumerated titles, with its current value passed along; a
      // SerializationException is logged.
      activity_account_edit_profile_combo_selector.setItems(binding.getEnumeratedTitles(),
                                                            binding.getValue());
    } catch (SerializationException exc) {
      ServiceLog.e(exc);
    }
  }

  void hideComboSelector(boolean animated) {
    // Does nothing when the selector isn't visible; an animated close fades it out, otherwise it
    // is hidden at once.
    if (activity_account_edit_profile_combo_selector.getVisibility() == View.VISIBLE) {
      if (animated) {
        AnimationUtils.blendOut(activity_account_edit_profile_combo_selector);
      } else {
        activity_account_edit_profile_combo_selector.setVisibility(View.GONE);
      }
    }
  }

}
