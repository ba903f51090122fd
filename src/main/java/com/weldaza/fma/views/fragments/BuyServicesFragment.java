/*
 * Lists the services a user can buy, picks some, and passes them to the shopping cart. On the
 * first resume without a list, getServices sends an AsyncGetServicesRequest, and a good response
 * is filtered, sorted and wrapped in a ServicesArrayAdapter. A row tap toggles the row both in the
 * adapter and in selectedPositions, and getSelectedServices maps those positions back to services,
 * which decides whether the add-to-cart button is enabled. Adding resets each chosen service,
 * clears the selection and pushes the cart fragment with the booking arguments. The request is
 * cancelled on pause, and showState ignores results once the view is gone.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.server.api.xml.AsyncGetServicesRequest;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * The studio's pricing options, by type group, limited to the gym's service categories filter and
 * the app's buy services filter and sorted as the gym settings say. The chosen options go to the
 * shopping cart, together with the class (or waitlist place), appointment or workshop the user
 * came to pay for, so that checkout can return to it.
 */
public class BuyServicesFragment extends FMAListFragment {

    /**
     * Each argument is optional: a missing key leaves its field null or false, and that value goes
     * to the cart unchanged.
     */
    public static final String ARG_CLASS = "BuyServicesFragment.ARG_CLASS";
    public static final String ARG_IS_FOR_WAITLIST = "BuyServicesFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_APPOINTMENT = "BuyServicesFragment.ARG_APPOINTMENT";
    public static final String ARG_ENROLLMENT = "BuyServicesFragment.ARG_ENROLLMENT";

    private CredentialsManager credentialsManager;

    private ClassData classToBook;
    private boolean isForWaitlist;
    private Appointment appointmentToBook;
    private ClassSchedule enrollmentToBook;

    /**
     * The request in flight, or null; both callbacks clear it, so a non-null value means a load is
     * running.
     */
    private AsyncGetServicesRequest asyncGetServicesRequest;
    /**
     * Null until the first good response; onResume reads null as "not loaded yet", and
     * onViewCreated reattaches a kept adapter to a rebuilt list.
     */
    private ServicesArrayAdapter adapter;
    /** The checked rows, by list position as in ServicesArrayAdapter. */
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    private TextView stateText;
    private Button retryButton;
    private Button addToCart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            classToBook = (ClassData) args.getSerializable(ARG_CLASS);
            isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) args.getSerializable(ARG_APPOINTMENT);
            enrollmentToBook = (ClassSchedule) args.getSerializable(ARG_ENROLLMENT);
        }
        credentialsManager = getFMAApplication().getCredentialsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_buy_services, container, false);
        stateText = (TextView) v.findViewById(R.id.buy_services_state_text);
        retryButton = (Button) v.findViewById(R.id.buy_services_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getServices();
            }
        });
        addToCart = (Button) v.findViewById(R.id.buy_services_add_to_cart);
        addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSelectedServicesToCart();
            }
        });
        // With checkout turned off the options are only listed (their rows are disabled too).
        addToCart.setVisibility(ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT ? View.GONE : View.VISIBLE);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view gets the adapter that was already loaded, so the list shows again
        // without a new request.
        if (adapter != null) {
            setListAdapter(adapter);
        }
        // The button belongs to the new view, so its enabled state is set again from the kept
        // selection.
        updateAddToCartButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The options are loaded once; coming back from the cart keeps the list.
        if (adapter == null) {
            getServices();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled and cleared on pause; if no list has arrived yet, adapter is still null and
        // the next onResume requests again.
        if (asyncGetServicesRequest != null) {
            asyncGetServicesRequest.cancel();
            asyncGetServicesRequest = null;
        }
    }

    private void getServices() {
        // A retry tap while a request is running cancels the older one, so the field only ever
        // holds the newest request.
        if (asyncGetServicesRequest != null) {
            asyncGetServicesRequest.cancel();
        }
        // Loading text with Retry hidden until one of the callbacks changes the state.
        showState(R.string.screens_b_loading, false);
        asyncGetServicesRequest = new AsyncGetServicesRequest(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d("GetServices error=" + error);
                asyncGetServicesRequest = null;
                showState(R.string.screens_b_buy_services_error, true);
            }
        }, new Response.Listener<GetServicesResponse>() {
            @Override
            public void onResponse(GetServicesResponse response) {
                Timber.d("GetServices response=" + response);
                // Cleared before the result is handled, so a later retry starts from a fresh
                // request.
                asyncGetServicesRequest = null;
                if (response.isSuccess()) {
                    showServices(filterAndSort(response.getServices()));
                } else {
                    showState(R.string.screens_b_buy_services_error, true);
                }
            }
        });
        asyncGetServicesRequest.execute();
    }

    private void showServices(List<Service> services) {
        // A new list makes old positions meaningless, so the selection starts empty.
        selectedPositions.clear();
        adapter = new ServicesArrayAdapter(getActivity(), credentialsManager, services);
        showState(R.string.screens_b_buy_services_empty, false);
        setListAdapter(adapter);
        updateAddToCartButton();
    }

    /**
     * Keeps the services of the gym's service categories (type groups) and, when the app sets a
     * buy services filter, those whose name contains one of its values; then sorts them by the
     * gym's sort order. Blank filter values count as no value.
     */
    private List<Service> filterAndSort(List<Service> services) {
        // Without gym info or settings, there is no category filter and the default sort order is
        // used.
        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        // An empty list means every service passes the category check.
        List<String> categoryIds = nonBlank(settings != null ? settings.getServiceCategoriesIdsFilter() : null);
        List<String> nameFilter = nonBlank(ApplicationConstants.CUSTOMIZATION_BUY_SERVICES_FILTER);

        ArrayList<Service> result = new ArrayList<Service>();
        if (services != null) {
            for (Service service : services) {
                // The type group id is compared as text, so id 12 matches filter value "12"; a
                // service without a type group fails whenever a category filter is set.
                boolean inCategories = categoryIds.isEmpty()
                        || (service.getTypeGroupID() != null && categoryIds.contains(service.getTypeGroupID().toString()));
                boolean inNameFilter = nameFilter.isEmpty();
                for (String value : nameFilter) {
                    // The name is lowercased and the trimmed filter value is used as it stands, so
                    // "yoga" matches a service named "Hot Yoga".
                    if (service.getName().toLowerCase().contains(value)) {
                        inNameFilter = true;
                        break;
                    }
                }
                if (inCategories && inNameFilter) {
                    result.add(service);
                }
            }
        }

        // PRICE_ASC applies when there are no settings or the settings give no sort order.
        final GetServicesSortOrder sortOrder = settings != null && settings.getGetServicesSortOrder() != null
                ? settings.getGetServicesSortOrder() : GetServicesSortOrder.PRICE_ASC;
        Collections.sort(result, new Comparator<Service>() {
            @Override
            public int compare(Service lhs, Service rhs) {
                switch (sortOrder) {
                    case ALPHABETICALLY:
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    case PRICE_DESC:
                        // The arguments are swapped for descending order, so prices 10 and 25 give
                        // the 25 service first.
                        return Double.compare(priceOf(rhs), priceOf(lhs));
                    case PRICE_ASC:
                    default:
                        return Double.compare(priceOf(lhs), priceOf(rhs));
                }
            }
        });
        return result;
    }

    private static double priceOf(Service service) {
        // A service without an online price sorts as 0, so ascending order puts it before every
        // priced service.
        return service.getOnlinePrice() != null ? service.getOnlinePrice() : 0;
    }

    /**
     * Trims each value and drops null and blank ones; null input gives an empty list, which
     * callers read as no filter.
     */
    private static List<String> nonBlank(String[] values) {
        List<String> result = new ArrayList<String>();
        if (values != null) {
            for (String value : values) {
                if (value != null && value.trim().length() > 0) {
                    result.add(value.trim());
                }
            }
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows for which the adapter gives no service are ignored, so they never enter the
        // selection.
        if (adapter.getItem(position) == null) {
            return;
        }
        adapter.toggleItemAtPosition(position);
        // Mirrors the adapter's toggle in the fragment's own map: a first tap stores true, a
        // second stores false and keeps the key.
        selectedPositions.put(position, !selectedPositions.get(position, false));
        updateAddToCartButton();
    }

    private ArrayList<Service> getSelectedServices() {
        ArrayList<Service> selected = new ArrayList<Service>();
        if (adapter != null) {
            // Keys come back in ascending position order, so the services follow list order;
            // entries toggled back to false are skipped.
            for (int i = 0; i < selectedPositions.size(); i++) {
                if (selectedPositions.valueAt(i)) {
                    selected.add(adapter.getItem(selectedPositions.keyAt(i)));
                }
            }
        }
        return selected;
    }

    private void updateAddToCartButton() {
        // Enabled only while at least one row is checked.
        addToCart.setEnabled(!getSelectedServices().isEmpty());
    }

    private void addSelectedServicesToCart() {
        ArrayList<Service> selected = getSelectedServices();
        if (selected.isEmpty()) {
            return;
        }
        // The cart changes quantity and promo of these same objects; a new cart starts them over.
        for (Service service : selected) {
            service.setQuantity(1);
            service.applyPromo(null);
        }
        // The choice goes to the cart, so that it can't be bought again after the sale.
        selectedPositions.clear();
        // Clears the rows' checked state to match the selection map cleared above.
        adapter.clearSelections();
        updateAddToCartButton();
        ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getShoppingCartFragment(
                selected, classToBook, appointmentToBook, enrollmentToBook, isForWaitlist));
    }

    /**
     * Callbacks may arrive after the view is destroyed; then the state views are not touched.
     */
    private void showState(int textId, boolean showRetry) {
        if (getView() == null) {
            return;
        }
        stateText.setText(textId);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }
}
