/*
 * Shows a gym's contact details (address, business hours, comments, phone, email, website and
 * extra links) as rows built from a Contact, with an optional map above them that can expand to
 * fill the screen. When Play services is available and the gym settings do not hide the map,
 * onCreateView attaches a SupportMapFragment and defers setupView until onMapReady; otherwise
 * setupView runs at once. setupView renders any contact already held by the credentials manager,
 * then fetches fresh gym info whose response rebuilds the rows through setContact. Building the
 * rows also places a map marker, resolved on a background thread and posted back to the main
 * thread.
 */
package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconButton;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.ExtraLink;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.server.api.json.GetGymInfoRequest;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ContactArrayAdapter;
import com.weldaza.fma.views.fragments.helpers.ContactBusinessHoursViewFactory;
import com.weldaza.fma.views.widgets.LockableParallaxScrollView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.joanzapata.android.iconify.Iconify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ContactFragment extends FMAFragment implements OnMapReadyCallback {

    protected Handler mHandler = new Handler();

    /**
     * True while the map is expanded; flipped last in toggleMapView and read by the address row's
     * button to choose its chevron.
     */
    private boolean mapOpen;
    private ViewGroup contactViewGroup;
    private ViewGroup mapContainer;
    private SupportMapFragment mapFragment;
    private GoogleMap mapView;
    /**
     * First row added by setContact, which is the address row; its height is kept visible when the
     * map expands.
     */
    private View logoView;
    /**
     * Pixel height the map container returns to when collapsed.
     */
    private int defaultMapHeight;
    private DialogHelper dialogHelper;
    /**
     * The in-flight fetch, or null when none; both callbacks clear it so onPause only cancels a
     * request that is still pending.
     */
    private GetGymInfoRequest getGymInfoRequest;
    private LockableParallaxScrollView scrollView;

    /**
     * True when Play services is not available or the settings ask to hide the map; when true,
     * mapContainer, mapFragment and mapView are never set.
     */
    private boolean hideMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Application application = getFMAApplication();
        CredentialsManager credentials = application.getCredentialsManager();
        GymSettings gymSettings = null;

        if (credentials != null && credentials.getGymInfo() != null) {
            gymSettings = credentials.getGymInfo().getSettings();
        }

        // getHideMap is a boxed Boolean, so missing settings or a null flag both count as false.
        boolean isHideMap = gymSettings != null && gymSettings.getHideMap() != null ? gymSettings.getHideMap() : false;
        dialogHelper = new DialogHelper(getActivity());
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Play services wins over settings: a result other than SUCCESS hides the map even when
        // the gym wants it shown.
        hideMap = code != ConnectionResult.SUCCESS || isHideMap;
        defaultMapHeight = getResources().getDimensionPixelSize(R.dimen.contact_map_default_height);
        View result;

        if (!hideMap) {
            result = inflater.inflate(R.layout.fragment_contact, container, false);
        } else {
            result = inflater.inflate(R.layout.fragment_contact_no_map, container, false);
        }

        contactViewGroup = (ViewGroup) result.findViewById(android.R.id.list);
        // configure the scroll view
        scrollView = (LockableParallaxScrollView) result.findViewById(R.id.contactScrollView);

        if (!hideMap) {
            mapContainer = (ViewGroup) result.findViewById(R.id.mapContainer);
            // Reuses a map fragment the child fragment manager already holds, and adds a new one
            // only when none is found, so the container gets at most one map.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapContainer);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.mapContainer, mapFragment);
                fragmentTransaction.commit();
            }
            // Filling the rows waits for the map, so mapView is set by the time initContactList
            // asks for a marker.
            mapFragment.getMapAsync(this);
         } else {
            // No map layout: rows are filled now, and setupMapWithAddressAndName does nothing
            // because mapView stays null.
            setupView();
        }

        return result;
    }

    /**
     * Renders the cached contact first so the screen is not empty while the request runs, then
     * starts the fetch that replaces it.
     */
    private void setupView() {
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        Contact contact = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getContact() : null;

        if (contact != null) {
            ContactFragment.this.setContact(contact);
        }

        asyncGetContact(credentialsManager);
    }

    /**
     * Uses the adapter only to make row views and adds them directly to contactViewGroup; the
     * hours placeholder becomes a business hours view, or nothing when no day has hours.
     */
    private void setContact(Contact contact) {
        List<ContactInfo> contactInfoList = initContactList(contact);
        ContactArrayAdapter adapter = new ContactArrayAdapter(getActivity(), contactInfoList);

        // Required because setContact runs twice, once for the cached contact and once for the
        // fetched one; without it rows would be duplicated.
        contactViewGroup.removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) != ContactInfo.ContactInfoType.ContactHours.ordinal()) {
                View itemView = adapter.getView(i, null, contactViewGroup);
                contactViewGroup.addView(itemView);
                // Index 0 is the address row, because initContactList always adds it first.
                if (i == 0) {
                    logoView = itemView;
                }
            } else {
                HashMap<String, String> businessHoursMap = initBusinessHoursMap(contact);

                if (!businessHoursMap.isEmpty()) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    View businessHoursView = ContactBusinessHoursViewFactory.getView(getActivity(), getString(R.string.contact_title_hours), businessHoursMap);
                    contactViewGroup.addView(businessHoursView, layoutParams);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Hides the progress dialog here as well, since otherwise only the request's callbacks
        // hide it.
        super.onPause();

        if (getGymInfoRequest != null) {
            getGymInfoRequest.cancel();
            dialogHelper.hideModalProgressDialog();
        }
    }

    /**
     * Asynchronously retrieves the GymInfo object containing the {@link Contact} object.
     *
     * @param credentials the credentials to use
     */
    protected void asyncGetContact(CredentialsManager credentials) {
        // Uses the gym id and credentials from the given manager; the progress dialog stays modal
        // until one of the two callbacks runs or the fragment pauses.
        getGymInfoRequest = new GetGymInfoRequest(credentials.getGymId(), credentials, new Response.Listener<GymInfo>() {
            @Override
            public void onResponse(GymInfo gymInfo) {
                getGymInfoRequest = null;
                ((MainNavigationActivity)getActivity()).updateMenuTabs();
                // Rebuilds every row from the fetched contact, replacing the cached version.
                ContactFragment.this.setContact(gymInfo.getContact());
                dialogHelper.hideModalProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getGymInfoRequest = null;
                dialogHelper.hideModalProgressDialog();
                // Rows already shown from the cached contact stay on screen after the error
                // dialog.
                dialogHelper.showConnectionErrorDialog();
            }
        });

        getGymInfoRequest.execute();
        // Shown right after the request starts; hidden by the response, the error callback or
        // onPause.
        dialogHelper.showModalProgressDialog();
    }

    /**
     * Clears old markers, then on a new thread halves the app icon and resolves a position: the
     * given coordinates when both are present, else the first Geocoder match for the address. A
     * resolved position becomes a titled marker and a camera move at zoom 14 posted to the main
     * thread; an unresolved one leaves the map empty.
     */
    private void setupMapWithAddressAndName(final String address, final String name, final Double lat, final Double lng) {
        if (mapView != null) {
            mapView.clear();
            // Created on the calling main thread, so work posted to it runs on that thread where
            // the map may be touched.
            final Handler handler = new Handler();

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                    // Integer halving rounds down, so a 95 by 95 pixel icon becomes 47 by 47.
                    Bitmap scaled = Bitmap.createScaledBitmap(b, b.getWidth()/2, b.getHeight()/2, false);
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(scaled);
                    LatLng latLng = null;

                    // Both coordinates are needed; a single one falls through to geocoding.
                    if (lat != null && lng != null) {
                        latLng = new LatLng(lat, lng);
                        Timber.d("Using Lat/Long From WAP: " + latLng);
                    }  else {
                        Geocoder geocoder =  new Geocoder(getActivity(), Locale.getDefault());

                        try {
                            // A blocking lookup asking for at most one result, which is why this
                            // runs off the main thread.
                            List<Address> addressList = geocoder.getFromLocationName(address, 1);
                            Timber.d("GeoCoder Addresses: " + addressList);

                            if (addressList != null && addressList.size() > 0) {
                                Address foundAddress = addressList.get(0);
                                latLng = new LatLng(foundAddress.getLatitude(), foundAddress.getLongitude());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (latLng != null) {
                        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14f);
                        final MarkerOptions marker = new MarkerOptions()
                                .position(latLng)
                                .title(name)
                                .icon(bitmapDescriptor);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mapView.addMarker(marker);
                                mapView.animateCamera(cameraUpdate);
                            }
                        });
                    }
                }
            })).start();
        }
    }

    /**
     * Uses a LinkedHashMap so days keep Monday-to-Sunday order for display; days with null or
     * empty hours are left out. For example, hours set only on Monday and Saturday give two
     * entries keyed by their uppercased short names, Monday first.
     */
    private HashMap<String, String> initBusinessHoursMap(Contact contact) {
        HashMap<String, String> businessHoursMap = new LinkedHashMap<>();
        String hour = contact.getMonday();
        if (hour != null && !"".equals(hour)) {
            businessHoursMap.put(DateFormatHelper.getShortDayName(Calendar.MONDAY).toUpperCase(), hour);
        }

        hour = contact.getTuesday();
        if (hour != null && !"".equals(hour)) {
            businessHoursMap.put(DateFormatHelper.getShortDayName(Calendar.TUESDAY).toUpperCase(), hour);
        }

        hour = contact.getWednesday();
        if (hour != null && !"".equals(hour)) {
            businessHoursMap.put(DateFormatHelper.getShortDayName(Calendar.WEDNESDAY).toUpperCase(), hour);
        }

        hour = contact.getThursday();
        if (hour != null && !"".equals(hour)) {
            businessHoursMap.put(DateFormatHelper.getShortDayName(Calendar.THURSDAY).toUpperCase(), hour);
        }

        hour = contact.getFriday();
        if (hour != null && !"".equals(hour)) {
            businessHoursMap.put(DateFormatHelper.getShortDayName(Calendar.FRIDAY).toUpperCase(), hour);
        }

        hour = contact.getSaturday();
        if (hour != null && !"".equals(hour)) {
            businessHoursMap.put(DateFormatHelper.getShortDayName(Calendar.SATURDAY).toUpperCase(), hour);
        }

        hour = contact.getSunday();
        if (hour != null && !"".equals(hour)) {
            businessHoursMap.put(DateFormatHelper.getShortDayName(Calendar.SUNDAY).toUpperCase(), hour);
        }
        return businessHoursMap;
    }

    /**
     * Always adds the address row then the hours placeholder, followed by comments, phone, email,
     * website and each extra link, each only when present. Calling it also starts marker placement
     * on the map.
     */
    private List<ContactInfo> initContactList(Contact contact) {
        List<ContactInfo> items = new ArrayList<ContactInfo>();
        ContactInfo.ContactItemActionClickListener actionClickListener = new ContactInfo.ContactItemActionClickListener() {
            @Override
            public void onContactItemActionClick(View v, ContactInfo item) {
                ContactInfo.ContactInfoType itemType = item.getType();
                // A missing value becomes an empty string, so a URI is still built, such as a bare
                // "tel:".
                String value = StringUtil.isEmpty(item.getInfo()) ? "" : item.getInfo().trim();
                Intent intent;

                if (itemType == ContactInfo.ContactInfoType.ContactEmail) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("mailto:" + value));
                } else if (itemType == ContactInfo.ContactInfoType.ContactPhone) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    // The trimmed phone goes to the dialer rather than calling directly.
                    intent.setData(Uri.parse("tel:" + value));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    // Website and extra link values are parsed as URIs exactly as given after
                    // trimming.
                    intent.setData(Uri.parse(value));
                }

                // Starts the chooser only when at least one activity can handle the intent;
                // otherwise an error dialog is shown.
                List<ResolveInfo> intentActions = getActivity().getPackageManager().queryIntentActivities(intent, 0);

                if (intentActions != null && intentActions.size() > 0) {
                    getActivity().startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
                } else {
                    dialogHelper.showErrorDialog(new ApplicationException(getString(R.string.contact_invalid_intent_action)));
                }
            }
        };

        String address = contact.getAddress();
        // The map uses only the first address line, before address2 is appended.
        setupMapWithAddressAndName(address, contact.getTitle(), contact.getLatitude(), contact.getLongitude());

        if (contact.getAddress2() != null) {
            // address2 is put on its own line in the displayed text only.
            address  += "\n" + contact.getAddress2();
        }

        // set some default values for the first item which is for the map.
        ContactInfo item = new ContactInfo();
        item.setInfo(address);
        item.setTitle(getString(R.string.contact_title_address));
        item.setType(ContactInfo.ContactInfoType.ContactLogo);
        // The toggle is wired only with a map, since toggleMapView needs mapContainer and mapView.
        if (!hideMap) {
            item.setActionListener(new ContactInfo.ContactItemActionClickListener() {
                @Override
                public void onContactItemActionClick(View v, ContactInfo item) {
                    IconButton iconButton = (IconButton) v;
                    // Reads mapOpen before toggleMapView flips it, so a collapsed map shows the up
                    // chevron as it expands and the down chevron as it collapses.
                    iconButton.setText(!mapOpen ? Iconify.IconValue.fa_chevron_circle_up.formattedName() : Iconify.IconValue.fa_chevron_circle_down.formattedName());
                    toggleMapView();
                }
            });
        }

        items.add(item);

        // placeholder for the hours.
        item = new ContactInfo();
        // Carries no text; its position tells setContact where to put the business hours view.
        item.setType(ContactInfo.ContactInfoType.ContactHours);
        items.add(item);

        String comments = contact.getComments();
        if (comments != null && !"".equals(comments)) {
            item = new ContactInfo();
            item.setType(ContactInfo.ContactInfoType.ContactNormal);
            item.setInfo(comments);
            item.setTitle(getString(R.string.contact_title_comments));
            items.add(item);
        }

        String phone = contact.getPhone();
        if (phone != null && !"".equals(phone)) {
            item = new ContactInfo();
            item.setType(ContactInfo.ContactInfoType.ContactPhone);
            item.setInfo(phone);
            // The phone number is also passed as a format argument to the title string.
            item.setTitle(getString(R.string.contact_title_phone, phone));
            item.setActionListener(actionClickListener);
            items.add(item);
        }

        String email = contact.getEmail();
        if (email != null && !"".equals(email)) {
            item = new ContactInfo();
            item.setType(ContactInfo.ContactInfoType.ContactEmail);
            item.setInfo(email);
            item.setTitle(getString(R.string.contact_title_email));
            item.setActionListener(actionClickListener);
            items.add(item);
        }

        String website = contact.getWebsite();
        if (website != null && !"".equals(website)) {
            item = new ContactInfo();
            // Website and extra links share the button type and the same click handler.
            item.setType(ContactInfo.ContactInfoType.ContactButton);
            item.setInfo(website);
            item.setTitle(getString(R.string.contact_title_website));
            item.setActionListener(actionClickListener);
            items.add(item);
        }

        List<ExtraLink> extraLinks = contact.getExtraLinks();
        if (extraLinks != null && extraLinks.size() > 0) {
            for (ExtraLink extraLink : extraLinks) {
                item = new ContactInfo();
                item.setType(ContactInfo.ContactInfoType.ContactButton);
                item.setInfo(extraLink.getUrl());
                item.setTitle(extraLink.getLabel());
                item.setActionListener(actionClickListener);
                items.add(item);
            }
        }

        return items;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before setupView so marker placement and toggling can use it.
        mapView = map;
        UiSettings settings =  map.getUiSettings();

        // disable gestures.
        settings.setScrollGesturesEnabled(false);
        settings.setZoomGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);

        setupView();
    }

    /**
     * Expanding sizes the map to the fragment height minus the address row, so the toggle button
     * stays visible; for example 1200 px minus a 200 px row gives 1000 px. It also enables map
     * panning and zooming and locks the outer scroll view, and collapsing undoes each step.
     */
    private void toggleMapView() {
        int containerHeight = getView().getHeight();
        int fullScreenHeight = containerHeight - logoView.getHeight();
        ViewGroup.LayoutParams layoutParams = mapContainer.getLayoutParams();

        // mapOpen still holds the old state here, so a closed map gets gestures enabled as it
        // opens.
        mapView.getUiSettings().setScrollGesturesEnabled(!mapOpen);
        mapView.getUiSettings().setZoomGesturesEnabled(!mapOpen);

        if (scrollView != null) {
            // Outer scrolling is locked while the map is open so drags reach the map.
            scrollView.setScrollingEnabled(mapOpen);
        }

        layoutParams.height = mapOpen ? defaultMapHeight : fullScreenHeight;
        mapContainer.setLayoutParams(layoutParams);
        // Flipped last because every step above reads the state from before the toggle.
        mapOpen = !mapOpen;
    }
}
