package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.listeners.AsyncListProviderListener;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;

import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

/**
 * Base of the schedule lists of one MBO tab (classes, appointments, workshops). The tab comes in
 * the arguments from MainNavigationActivity.switchToScheduleFragment; the list is built by the
 * tab's AsyncListAdapterProvider, and a click opens the fragment the provider gives for the row.
 * The list is loaded again each time the screen shows; ARG_RELOAD_DATA (set when the tab is
 * chosen in the menu) starts the screen over on today with a new provider.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ScheduleMainAbstract extends FMAListFragment implements AsyncListProviderListener {

    // Key of the MBOTab, a Serializable, in the fragment arguments.
    public static final String ARG_TAB_DATA = "ScheduleMainAbstract.ARG_TAB_DATA";
    // When true, the next view drops the old provider, adapter and start date. onCreateView sets
    // it back to false, so a later view with the same arguments keeps them.
    public static final String ARG_RELOAD_DATA = "ScheduleMainAbstract.ARG_RELOAD_DATA";

    protected CredentialsManager credentialsManager;
    protected DialogHelper dialogHelper;

    protected MBOTab mboTab;
    protected AsyncListAdapterProvider provider;
    /** The adapter of the last success; the provider refills this same adapter. */
    protected ListAdapter adapter;
    /** The first day the list shows. */
    protected Date startDate;

    protected SwipeRefreshLayout refreshLayout;
    private TextView stateText;
    private Button retryButton;

    /**
     * The provider that builds this tab's list.
     */
    protected abstract AsyncListAdapterProvider createProvider(MBOTab tab);

    /**
     * The text shown when the loaded list has no rows.
     */
    protected abstract String getEmptyMessage();

    protected int getLayoutResource() {
        return R.layout.fragment_schedule_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by createProvider, which first runs in onCreateView, after this.
        credentialsManager = getFMAApplication().getCredentialsManager();
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResource(), container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
                R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        stateText = (TextView) v.findViewById(R.id.schedule_state_text);
        retryButton = (Button) v.findViewById(R.id.schedule_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });

        // switchFragment reuses this fragment for another tab of the same kind and replaces the
        // arguments (with ARG_RELOAD_DATA set), so the tab is read again on each new view.
        Bundle args = getArguments();
        boolean reload = args != null && args.getBoolean(ARG_RELOAD_DATA);
        // The provider outlives the view, for example while a detail screen is on the stack. A
        // returning view keeps it and its rows unless a reload was asked for.
        if (provider == null || reload) {
            // The old provider keeps this listener: a response it is already building still calls
            // it, and is dropped there as not of the current provider.
            if (provider != null) {
                provider.cancelRequest();
            }
            mboTab = args != null ? (MBOTab) args.getSerializable(ARG_TAB_DATA) : null;
            // Cleared so onViewCreated does not show the previous tab's rows.
            adapter = null;
            // The start date is set only with a new provider, so a screen kept open past midnight
            // still starts at the earlier day.
            startDate = today();
            provider = createProvider(mboTab);
            provider.setAsyncListAdapterListener(this);
            if (args != null) {
                // Reset so that coming back from a detail screen keeps this provider and its rows.
                args.putBoolean(ARG_RELOAD_DATA, false);
            }
        } else {
            // The kept provider gets the current activity, which may not be the one it was created
            // with.
            provider.setContext(getActivity());
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onListViewCreated(getListView());
        // Rows from an earlier load show at once, while onResume loads them again.
        if (adapter != null) {
            setListAdapter(adapter);
        }
    }

    /**
     * Called once the list view exists, before the adapter is set on it.
     */
    protected void onListViewCreated(ListView listView) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from a detail screen, so the list is always
        // refreshed.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (provider != null) {
            provider.cancelRequest();
        }
        // The request was just cancelled, so no callback is relied on to stop the indicator.
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Loads the list from startDate again.
     */
    protected void loadData() {
        // The loading text only replaces an empty list. With rows shown, the swipe indicator alone
        // shows progress.
        if (adapter == null || adapter.isEmpty()) {
            showState(getString(R.string.screens_b_loading), false);
        }
        refreshLayout.setRefreshing(true);
        provider.setDateParam(startDate);
        provider.startRequest();
    }

    @Override
    public void onAsyncCallSuccess(AsyncListAdapterProvider asyncProvider, ListAdapter listAdapter) {
        // A response of a provider this screen no longer uses is dropped.
        if (asyncProvider != provider) {
            return;
        }
        // Kept even without a view, so the next onViewCreated can show it.
        adapter = listAdapter;
        if (getView() == null) {
            return;
        }
        refreshLayout.setRefreshing(false);
        // Replaces the loading or error text and hides the retry button.
        showState(getEmptyMessage(), false);
        // Set only when the provider returns an adapter other than the one the list already holds.
        if (getListAdapter() != listAdapter) {
            setListAdapter(listAdapter);
        }
        onListLoaded(listAdapter);
    }

    /**
     * Called after a successful load has been shown.
     */
    protected void onListLoaded(ListAdapter listAdapter) {
    }

    @Override
    public void onAsyncCallError(AsyncListAdapterProvider asyncProvider, String errorMessage) {
        // Unlike a success, an error of an old provider or one that arrives with no view leaves
        // nothing behind.
        if (asyncProvider != provider || getView() == null) {
            return;
        }
        Timber.d("Schedule list error=" + errorMessage);
        refreshLayout.setRefreshing(false);
        // Rows already shown stay; the error then comes as a dialog. An empty screen shows it in
        // place of the list, with a retry button.
        if (adapter != null && !adapter.isEmpty()) {
            dialogHelper.showConnectionErrorDialog();
        } else {
            showState(getString(R.string.screens_b_schedule_error), true);
        }
    }

    private void showState(String text, boolean showRetry) {
        stateText.setText(text);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Fragment fragment = provider.getFragmentFromListPosition(l, position);
        // A null fragment means the row opens nothing.
        if (fragment != null) {
            ((MainNavigationActivity) getActivity()).addFragmentToStack(fragment);
        }
    }

    // Midnight at the start of today, in the default time zone. For example, 14:35:12.500 becomes
    // 00:00:00.000 of the same day.
    protected static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
