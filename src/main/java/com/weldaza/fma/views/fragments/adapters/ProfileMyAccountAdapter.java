/*
 * Feeds a sectioned account list made of a balance row, a client profile row and rows for
 * purchased services, which are grouped under month-and-year headers taken from their payment
 * date. The constructor reads gym and studio settings from the credentials manager to decide
 * whether the user photo is hidden and which currency formatter to use. Each item row's view type
 * is its MyAccountType ordinal. From that type, getItemResource picks the layout,
 * createItemViewHolder caches the row's views in a holder stored as the view tag, and bindItemView
 * passes the row to a per-type binder that reads that tag back. The profile row may fetch the
 * profile image URL over the network and store it on the signed-in user, so later binds can reuse
 * it.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CircleImageView;
import android.widget.IconButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.StringUtil;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.ProfileImageResponse;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionProvince;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProfileMyAccountAdapter extends SectionArrayAdapter<MyAccountItem<?>> {

  /**
   * Built once in the constructor from the studio locale and region-currency flag. When there are
   * no MBO settings it falls back to the en-US locale code.
   */
  private final NumberFormat currencyFormatter;
  /**
   * May be null. When it has a non-empty name, it replaces the user's own state on the profile
   * row.
   */
  private final WorldRegionProvince currentProvince;
  /**
   * Short, locale-dependent date style shared by the balance row and the service rows.
   */
  private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
  /**
   * Taken from the gym settings and false when the gym info or its settings are missing. Both the
   * profile binder and fetchPhoto read it.
   */
  private boolean hideUserPhoto;

  public ProfileMyAccountAdapter(Context context, CredentialsManager credentialManager,
      List<MyAccountItem<?>> myAccountItems, @Nullable WorldRegionProvince currentProvince) {
    super(context, R.layout.appointment_header_row, android.R.id.text1, myAccountItems,
        new Sectionizer<MyAccountItem<?>>() {
          // Full month name followed by a four-digit year. The result is uppercased below, so each
          // month of each year becomes its own header.
          private DateFormat formatter = new SimpleDateFormat("MMMM yyyy");

          @Override
          public String getSection(MyAccountItem<?> myAccountItem) {
            // Items that are not ClientService, or that have no payment date, all get this empty
            // section name, so the balance and profile rows share one section.
            String sectionName = "";
            Object objectData = myAccountItem.getData();
            if (objectData instanceof ClientService) {
              ClientService clientService = (ClientService) objectData;
              if (clientService.getPaymentDate() != null) {
                sectionName = formatter.format(clientService.getPaymentDate()).toUpperCase();
              }
            }

            return sectionName;
          }
        });

    LocationMBOSettings mboSettings = credentialManager.getMBOSettings();
    final GymSettings settings;

    // A null gym info leaves settings null, which the next step treats as "show the photo".
    if (credentialManager.getGymInfo() != null) {
      settings = credentialManager.getGymInfo().getSettings();
    } else {
      settings = null;
    }

    hideUserPhoto = settings != null ? settings.getHideUserPhoto() : false;

    // initialize formatter
    currencyFormatter = mboSettings != null
        ? CurrencyHelper.getFormatter(mboSettings.getStudioLocale(),
          mboSettings.getUseRegionCurrency())
        : CurrencyHelper.getFormatterFromLocaleCode("en-US");

    this.currentProvince = currentProvince;
  }

  @Override
  public int getItemViewType(int position) {
    // Header rows keep the parent's type. Every other row maps to its MyAccountType ordinal, so
    // each account type recycles only views of its own layout.
    int viewType = super.getItemViewType(position);
    if(viewType == VIEW_TYPE_HEADER){
      return viewType;
    }

    MyAccountItem<?> item = getItem(position);
    return item.getType().ordinal();
  }

  @Override
  public int getViewTypeCount() {
    // Removes one of the parent's types and adds one type per MyAccountType value. For example, a
    // parent count of 2 with three enum values gives 2 - 1 + 3 = 4.
    return super.getViewTypeCount() - 1 + MyAccountItem.MyAccountType.values().length;
  }

  @Override
  protected int getItemResource(int position) {
    int viewTypeInt = getItemViewType(position);
    // The type number came from the ordinal in getItemViewType, so values() turns it back into the
    // enum constant.
    MyAccountItem.MyAccountType viewType = MyAccountItem.MyAccountType.values()[viewTypeInt];

    int resId;

    // Only BalanceInfo and ClientInfo have their own layouts. Every other type shares the service
    // row, and bindAccountItemView casts that row's data to ClientService.
    switch (viewType) {
      case BalanceInfo:
        resId = R.layout.profile_myaccount_balance_row;
        break;
      case ClientInfo:
        resId = R.layout.profile_myaccount_client_row;
        break;
      default:
        resId = R.layout.profile_myaccount_row;
        break;
    }
    return resId;
  }

  @Override
  protected void createItemViewHolder(int position, View rowView) {
    Resources res = getContext().getResources();

    int viewTypeInt = getItemViewType(position);
    MyAccountItem.MyAccountType viewType = MyAccountItem.MyAccountType.values()[viewTypeInt];

    // The holder built here for each type must match the cast its binder makes on
    // rowView.getTag().
    switch (viewType) {
      case BalanceInfo:
      MyAccountBalanceHolder balance = new MyAccountBalanceHolder();
        balance.balance = (TextView) rowView.findViewById(R.id.user_balance);
        balance.unpaidClasses = (TextView) rowView.findViewById(R.id.unpaid_classes);
        rowView.setTag(balance);
        break;
      case ClientInfo:
        MyAccountProfileHolder profile = new MyAccountProfileHolder();
        profile.profilePic = (CircleImageView) rowView.findViewById(R.id.profile_pic);
        profile.name = (TextView) rowView.findViewById(R.id.client_name);
        profile.address = (TextView) rowView.findViewById(R.id.client_address);
        profile.city = (TextView) rowView.findViewById(R.id.client_city);
        profile.zipCodeState = (TextView) rowView.findViewById(R.id.client_state);
        profile.country = (TextView) rowView.findViewById(R.id.client_country);
        profile.phone = (TextView) rowView.findViewById(R.id.client_phone);
        profile.email = (TextView) rowView.findViewById(R.id.client_mail);
        profile.profileEdit = (ImageView) rowView.findViewById(R.id.profile_edit);
        profile.creditCardButton = (Button) rowView.findViewById(R.id.member_card_button);
        profile.syncWithFacebookButton = (IconButton) rowView.findViewById(R.id.fb_button);
        // The Facebook button is tinted once when the view is created, not again on each bind.
        FMAButtonHelper.setButtonBackgroundColor(profile.syncWithFacebookButton,
            res.getColor(R.color.facebook));

        rowView.setTag(profile);
        break;
      default:
        MyAccountServicesHolder service = new MyAccountServicesHolder();
        service.active = (TextView) rowView.findViewById(R.id.item_active);
        service.since = (TextView) rowView.findViewById(R.id.item_active_since);
        service.itemName = (TextView) rowView.findViewById(R.id.item_name);
        service.remaining = (TextView) rowView.findViewById(R.id.item_remaining);
        service.purchaseDate = (TextView) rowView.findViewById(R.id.item_purchased);
        service.expirationDate = (TextView) rowView.findViewById(R.id.item_expires);

        View row = rowView.findViewById(R.id.row);
        View rowampm = rowView.findViewById(R.id.item_row_left);

        // Pressed, focused and selected states all share the selected color. Enabled rows use the
        // normal color and disabled rows the unavailable color.
        StateListDrawable rowBgDrawableStateList =
            createStateDrawableColorBackground(res.getColor(R.color.scheduleBackgroundSelected),
                res.getColor(R.color.scheduleBackgroundNormal),
                res.getColor(R.color.scheduleBackgroundUnavailable));

        row.setBackgroundDrawable(rowBgDrawableStateList);

        // The cast requires the resource to be a StateListDrawable whose state items are
        // LayerDrawables with border and background layers.
        StateListDrawable leftBgDrawableStateList =
            (StateListDrawable) res.getDrawable(R.drawable.class_row_left_bg);
        rowampm.setBackgroundDrawable(leftBgDrawableStateList);

        // retrieve the inner drawables
        LayerDrawable normalBgDrawable =
            (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundNormal), normalBgDrawable);

        // The current state is saved because the next steps switch states only to reach each inner
        // drawable. It is restored at the end.
        int[] currentState = leftBgDrawableStateList.getState();

        // Setting the pressed state makes getCurrent() return the pressed item, so that item can
        // be recolored.
        leftBgDrawableStateList.setState(new int[] { android.R.attr.state_pressed });
        LayerDrawable selectedBgDrawable =
            (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundSelected), selectedBgDrawable);

        // A negated attribute matches "not enabled", which reaches the unavailable item.
        leftBgDrawableStateList
            .setState(new int[] { -android.R.attr.state_enabled });
        LayerDrawable unavailableBgDrawable =
            (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundUnavailable),
            unavailableBgDrawable);

        // Restores the state saved earlier, so the row starts out showing the normal item.
        leftBgDrawableStateList.setState(currentState);

        rowView.setTag(service);
        break;
    }
  }

  /**
   * applies color to left background based on input color
   *
   * @param color
   */
  private void applyColorToLeftBg(int color, LayerDrawable background) {
    Context context = getContext();
    Resources res = context.getResources();

    // Both layers are looked up by id and mutated, so the border and fill can be changed
    // separately without touching drawables held by other rows.
    GradientDrawable selectedBgBorder =
        (GradientDrawable) background.
            findDrawableByLayerId(R.id.border).mutate();
    GradientDrawable selectedBg =
        (GradientDrawable) background.
            findDrawableByLayerId(R.id.background).mutate();

    // calculate border color based on input color

    int borderColor =
        ColorHelper.colorByDarkeningOrLighteningTo(color,
            ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * 0.8f);
    int darkenBackgroundColor =
        ColorHelper.colorByDarkeningOrLighteningTo(color,
            ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);

    // apply calculated border color
    selectedBgBorder
        .setStroke((int) res.getDimension(R.dimen.schedule_time_border_width), borderColor,
            res.getDimension(R.dimen.schedule_time_border_dash_width),
            res.getDimension(R.dimen.schedule_time_border_dash_gap));

    // apply darker color for background
    selectedBg.setColor(darkenBackgroundColor);
  }

  private StateListDrawable createStateDrawableColorBackground(int colorSelected, int normalColor,
      int unavailableColor) {
    // A StateListDrawable picks the first entry that matches, so order matters. A pressed row
    // matches the first entry before the enabled one, and the disabled entry is used only when no
    // earlier entry matches.
    StateListDrawable bgDrawableStateList = new StateListDrawable();

    bgDrawableStateList.addState(new int[] { android.R.attr.state_pressed },
        new ColorDrawable(colorSelected));

    bgDrawableStateList.addState(new int[] { android.R.attr.state_focused },
        new ColorDrawable(colorSelected));

    bgDrawableStateList.addState(new int[] { android.R.attr.state_selected },
        new ColorDrawable(colorSelected));

    bgDrawableStateList.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(
        normalColor));

    // not enabled states
    bgDrawableStateList.addState(new int[] { -android.R.attr.state_enabled }, new ColorDrawable(
        unavailableColor));

    return bgDrawableStateList;
  }

  @Override
  protected void bindItemView(int position, View rowView, ViewGroup parent, int viewType) {
    //Get the item from the dataset and map the data to the listview row
    MyAccountItem.MyAccountType viewItemType =
        MyAccountItem.MyAccountType.values()[viewType];

    switch (viewItemType) {
      case BalanceInfo:
        bindBalanceInfoView(position, rowView, parent);
        break;
      case ClientInfo:
        bindClientInfoView(position, rowView, parent);
        break;
      default:
        bindAccountItemView(position, rowView, parent);
        break;
    }
  }

  private void bindBalanceInfoView(int position, View rowView, ViewGroup parent) {
    MyAccountItem<?> item = getItem(position);
    ClientBalanceItem balanceItem = (ClientBalanceItem) item.getData();

    List<Visit> unpaidClasses = balanceItem.getUnpaidClasses();
    // At most three unpaid classes are shown. With five unpaid visits, the first three are listed
    // as "name shortdate", one per line.
    final String[] unpaidClassesStr =
        new String[Math.min(unpaidClasses.size(), 3)];

    for (int i = 0; i < unpaidClassesStr.length; i++) {
      Visit unpaidClass = unpaidClasses.get(i);
      unpaidClassesStr[i] =
          String.format("%s %s", unpaidClass.getName(),
              dateFormatter.format(unpaidClass.getStartDateTime()));
    }

    MyAccountBalanceHolder holder = (MyAccountBalanceHolder) rowView.getTag();
    holder.balance.setText(currencyFormatter.format(balanceItem.getBalance()));

    // An empty list shows the uppercased "none" string instead of a blank field.
    if (unpaidClassesStr.length > 0) {
      holder.unpaidClasses.setText(StringUtil.join(unpaidClassesStr, "\n"));
    } else {
      holder.unpaidClasses
          .setText(getContext().getString(R.string.profile_myaccount_none).toUpperCase());
    }
  }

  private void bindClientInfoView(int position, View rowView, ViewGroup parent) {
    Resources res = getContext().getResources();
    MyAccountItem<?> item = getItem(position);
    ClientAccountItem clientItem = (ClientAccountItem) item.getData();
    User mboUser = clientItem.getMboUser();
    final MyAccountProfileHolder holder = (MyAccountProfileHolder) rowView.getTag();
    holder.name.setText(mboUser.getFirstname() + " " + mboUser.getLastname());
    holder.email.setText(mboUser.getUsername());

    holder.address.setText(mboUser.getAddress());

    holder.city.setText(mboUser.getCity());

    holder.country.setText(mboUser.getCountry());

    String state;
    // The province is used only when it has a non-empty name. Otherwise the user's stored state is
    // shown.
    if (currentProvince != null && currentProvince.getName() != null
        && !currentProvince.getName().isEmpty()) {
      state = currentProvince.getName();
    } else {
      state = mboUser.getState();
    }

    String zipCode = mboUser.getZip();
    // check state and zip code for empty values
    if (state != null && !"".equals(state) && zipCode != null && !"".equals(zipCode)) {
      holder.zipCodeState.setText(String.format("%1$s, %2$s", zipCode, state));
    } else if (state != null && !"".equals(state)) {
      holder.zipCodeState.setText(state);
    } else {
      holder.zipCodeState.setText(zipCode);
    }

    holder.phone.setText(mboUser.getMobilePhone());

    // GONE removes the picture from the layout. The edit pencil is then moved next to the name
    // further down.
    holder.profilePic.setVisibility(hideUserPhoto ? View.GONE : View.VISIBLE);
    // profile picture preferences
    holder.profilePic.setFillColorResource(R.color.menuPrimaryText);
    holder.profilePic.setBorderColorResource(R.color.menuPrimaryText);
    holder.profilePic.setDefaultImageResId(R.drawable.staff_profile);

    // The URL cached on the signed-in user works as a flag. Null means it has not been fetched
    // yet, an empty string means the fetch failed, and any other value is loaded directly.
    String photoURL = null;
    if (MBAuth.getUser() != null) {
      photoURL = MBAuth.getUser().profileImageUrl;
    }

    // ensures we only do network call one time to get profile image url
    if (photoURL == null) {
      // The response stores the URL on the user and saves it through MBAuth.setUser, so later
      // binds take the cached branch instead of sending a new request.
      MbDataService
          .getServiceInstance()
          .loadUserService()
          .getUserProfileImage(
              new Response.Listener<ProfileImageResponse>() {
                @Override
                public void onResponse(ProfileImageResponse response) {
                  String photoURL = response.getUrl();
                  MBAuth.getUser().profileImageUrl = photoURL;

                  // saves new profile image url
                  MBAuth.setUser(MBAuth.getUser());

                  // redraw
                  fetchPhoto(photoURL, holder, hideUserPhoto);
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                  // An empty string marks the failure, so later binds neither send a new request
                  // nor try to load an image.
                  MBAuth.getUser().profileImageUrl = "";
                }
              });
    } else if (!"".equals(photoURL)) {
      fetchPhoto(photoURL, holder, hideUserPhoto);
    }

    // INVISIBLE rather than GONE keeps the pencil's space in the layout when there is no edit
    // listener.
    holder.profileEdit
        .setVisibility(clientItem.getClientEditOnClickListener() != null ? View.VISIBLE
            : View.INVISIBLE);

    // Rows are recycled, so rules set by the other branch are cleared first by passing 0 before
    // the new anchors are added.
    if (hideUserPhoto) {
      // adjusts position of edit pencil
      RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) holder.profileEdit.getLayoutParams();
      // converts to dps
      int marginLeft =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());

      // positions element to the right of the client name
      params.addRule(RelativeLayout.BELOW, 0);
      params.addRule(RelativeLayout.RIGHT_OF, 0);
      params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
      params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.client_name);
      params.addRule(RelativeLayout.RIGHT_OF, R.id.client_name);

      // sets extra spacing
      params.leftMargin = marginLeft;
      params.topMargin = 0;
    } else {
      // converts to dps
      int marginTop =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15, res.getDisplayMetrics());
      int marginLeft =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -35, res.getDisplayMetrics());

      // adjusts position of edit pencil
      RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) holder.profileEdit.getLayoutParams();

      // positions element below and to the right of the profile picture
      params.addRule(RelativeLayout.BELOW, 0);
      params.addRule(RelativeLayout.RIGHT_OF, 0);
      params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
      params.addRule(RelativeLayout.BELOW, R.id.profile_pic);
      params.addRule(RelativeLayout.RIGHT_OF, R.id.profile_pic);

      // sets extra spacing
      params.leftMargin = marginLeft;
      params.topMargin = marginTop;
    }

    // The picture and the pencil share the same edit listener. When that listener is null, neither
    // of them responds to clicks.
    holder.profilePic.setOnClickListener(clientItem.getClientEditOnClickListener());
    holder.profileEdit.setOnClickListener(clientItem.getClientEditOnClickListener());

    // Without a membership-card listener, the button is hidden but keeps its space in the layout.
    if (clientItem.getMemberShipCardOnClickListener() == null) {
      holder.creditCardButton.setVisibility(View.INVISIBLE);
    } else {
      holder.creditCardButton.setVisibility(View.VISIBLE);
      holder.creditCardButton.setOnClickListener(clientItem.getMemberShipCardOnClickListener());
    }

    holder.syncWithFacebookButton.setOnClickListener(clientItem.getSyncFacebookOnClickListener());
  }

  protected void fetchPhoto(String photoURL, MyAccountProfileHolder holder, boolean hidePhoto) {
    // The image is loaded only for a non-null URL and only when the adapter's hideUserPhoto field
    // is false. The data service's shared image loader fetches it.
    if (photoURL != null && !hideUserPhoto) {
      holder.profilePic.setImageUrl(photoURL, MbDataService.getServiceInstance().getImageLoader());
    }
  }

  protected void bindAccountItemView(int position, View rowView, ViewGroup parent) {
    MyAccountItem<?> item = getItem(position);
    ClientService clientServiceItem = (ClientService) item.getData();
    MyAccountServicesHolder holder = (MyAccountServicesHolder) rowView.getTag();
    holder.itemName.setText(clientServiceItem.getName());

    final Date paidDate = clientServiceItem.getPaymentDate();
    final Date expDate = clientServiceItem.getExpirationDate();
    final Date activeDate = clientServiceItem.getActiveDate();
    holder.expirationDate.setText(getContext().getString(R.string.profile_myaccount_item_expires,
        dateFormatter.format(expDate)));
    holder.purchaseDate.setText(getContext().getString(R.string.profile_myaccount_item_purchased,
        dateFormatter.format(paidDate)));
    // The remaining uses and the total count are passed into one formatted string.
    holder.remaining.setText(getContext().getString(R.string.profile_myaccount_item_remaining,
        clientServiceItem.getRemaining(), clientServiceItem.getCount()));

    // A service counts as expired once its expiration date is before the current time. It is shown
    // as active only when it has not expired and its current flag is set.
    boolean isExpired = expDate.before(Calendar.getInstance().getTime());
    if (!isExpired && clientServiceItem.getCurrent()) {
      holder.since.setVisibility(View.VISIBLE);
      holder.since.setText(getContext().getString(R.string.profile_myaccount_item_since,
          dateFormatter.format(activeDate)));
      holder.active.setText(R.string.profile_myaccount_item_active);
      holder.active.setTextColor(ContextCompat.getColor(getContext(), R.color.successAction));
    } else {
      holder.active.setText(R.string.profile_myaccount_item_inactive);
      holder.active.setTextColor(ContextCompat.getColor(getContext(), R.color.cancelAction));
      // GONE hides the "since" line on inactive rows and also clears any value left over from a
      // recycled active row.
      holder.since.setVisibility(View.GONE);
    }
  }

  @Override
  protected CharSequence getEmptySectionText() {
    return getContext().getString(R.string.profile_myaccount_empty_section);
  }

  /**
   * Caches the views of a generic service row so each bind can skip repeated findViewById lookups.
   */
  private class MyAccountServicesHolder {
    TextView itemName;
    TextView purchaseDate;
    TextView expirationDate;
    TextView remaining;
    TextView active;
    TextView since;
  }

  /**
   * Holds the two text fields of the balance row.
   */
  private class MyAccountBalanceHolder {
    TextView balance;
    TextView unpaidClasses;
  }

  /**
   * Holds the views of the profile row. The binder changes their values, listeners and the
   * pencil's layout rules on every bind.
   */
  private class MyAccountProfileHolder {
    CircleImageView profilePic;
    TextView name;
    TextView address;
    TextView city;
    TextView zipCodeState;
    TextView country;
    TextView phone;
    TextView email;
    public ImageView profileEdit;
    Button creditCardButton;
    IconButton syncWithFacebookButton;
  }
}
