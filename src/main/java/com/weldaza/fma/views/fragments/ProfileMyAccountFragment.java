/*
 * Loads and shows a signed-in client's account page as a list of profile details, account balance
 * with unpaid classes, and recent services. Each setup starts three strands of requests: programs
 * then services, balances then unpaid visits, and countries then the user's province. Each strand
 * counts a shared latch down once. A background thread waits on that latch and then builds the
 * adapter on the UI thread, while a second latch holds the province lookup until the balance reply
 * and the country list arrive. onPause cancels the requests and interrupts both waiting threads,
 * and a Facebook login callback feeds its token into account linking.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientServicesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientVisitsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetProgramsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyAccountAdapter;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.ThirdPartyProviderSignUpModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

/**
 * initialSetup is overridden here, and the swipe-to-refresh gesture calls it again, so each run
 * creates fresh latches and restarts every request.
 */
public class ProfileMyAccountFragment extends ProfileAbstractListFragment {

    /**
     * Filled from the services response and sorted with that response's date comparator. setUpList
     * turns each entry into an AccountService row, and when the list is empty a pricing-options
     * section header is added.
     */
    private List<ClientService> services = new ArrayList<>();
    /**
     * The program IDs held here filter the services request, so this list must be filled before
     * getAsyncGetClientServicesRequest runs.
     */
    private List<Program> programs = new ArrayList<>();
    /**
     * Cleared and refilled by each unpaid-visits reply, and this list object is handed to the
     * balance item in setUpList.
     */
    protected List<Visit> unpaidVisits = new ArrayList<>();

    protected SwipeRefreshLayout refreshLayout;

    private AsyncGetProgramsRequest asyncGetProgramsRequest;
    private AsyncGetClientServicesRequest asyncGetClientServicesRequest;
    private AsyncGetClientAccountBalancesRequest asyncGetClientAccountBalancesRequest;
    private AsyncGetClientVisitsRequest asyncGetVisitsRequest;

    /**
     * Starts at 3, one count per strand: the programs/services chain, the balances/unpaid-visits
     * chain and the province lookup. Error, unsuccessful reply, non-subscriber shortcut and
     * success each count their strand down once.
     */
    private CountDownLatch countdown;
    /**
     * Starts at 2. One count comes from the balances chain's first reply or its non-subscriber
     * shortcut, and one comes from retrieveCountries. The province lookup begins only when this
     * reaches zero.
     */
    private CountDownLatch provinceRequestCountdown;
    private Thread setUpListThread;
    private Thread provinceThread;
    private Request<WorldRegionCountry[]> countryRequest;
    private Request<WorldRegionProvince[]> provinceRequest;
    /**
     * Kept across setups; when it is non-empty, retrieveCountries counts the province latch down
     * at once, in addition to the count from the fresh request.
     */
    private Set<WorldRegionCountry> countries;
    /**
     * Chosen by exact match on the user's country name, and read only by the province thread to
     * request that country's provinces.
     */
    private WorldRegionCountry currentCountry;
    /**
     * The province whose code equals the user's numeric state; it is passed to the adapter and
     * stays null until a match is found.
     */
    private WorldRegionProvince currentProvince;
    private CredentialsManager credentialsManager;
    protected DialogHelper dialogHelper;

    // Facebook callback
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Receives the outcome of the login started from the sync dialog; these calls arrive only
     * because onActivityResult forwards results to callbackManager.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // User didn't synch their account - let's do it.
            linkFacebookToken(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            // A cancelled login is shown as an error carrying the localized cancel message.
            ApplicationException error = new ApplicationException(getString(R.string.dialog_facebook_user_cancel));
            dialogHelper.showErrorDialog(error);
        }

        @Override
        public void onError(FacebookException e) {
            dialogHelper.showErrorDialog(e);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so these are ready for the refresh listener, the
        // request callbacks and the Facebook callback.
        credentialsManager = getFMAApplication().getCredentialsManager();
        dialogHelper = new DialogHelper(getActivity());

        // The SDK is initialized with the application context before the login callback is
        // registered on the next line.
        FacebookSdk.sdkInitialize(Application.getInstance().getApplicationContext());
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is required for Facebook login to work.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_myaccount, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // These four colors cycle in the refresh spinner.
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh reruns the whole setup, replacing both latches and restarting
                // every request.
                initialSetup();
            }
        });
        return v;
    }

    @Override
    protected void initialSetup() {
        // On a first load, with no adapter yet, a blocking progress dialog is shown; a refresh of
        // a visible list only animates the spinner. setUpList and onPause hide both.
        if (getListAdapter() == null) {
            dialogHelper.showModalProgressDialog();
        } else {
            refreshLayout.setRefreshing(true);
        }

        // The latches must exist before any request starts, because the non-subscriber paths count
        // them down synchronously inside these calls.
        countdown = new CountDownLatch(3);
        provinceRequestCountdown = new CountDownLatch(2);
        // This strand supplies one count of countdown, after the services request ends or is
        // skipped.
        getAsyncGetProgramsRequest();
        //only the second request takes data about the account balance
        getAsyncGetClientAccountBalancesRequest();
        // Starts the country request and the province thread, which supplies the third count of
        // countdown.
        retrieveProvinces();

        // Waiting happens off the main thread because await blocks; the list is then built back on
        // the UI thread. If the fragment has been detached by then, the activity is null and the
        // list is skipped. onPause interrupts the wait, as the requests it cancels never count down.
        setUpListThread = new Thread(new Runnable() {
            public void run() {

                try {
                    countdown.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            setUpList();
                        }
                    });
                }
            }
        });
        setUpListThread.start();
    }

    @Override
    protected boolean requestForIsUserVerified() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dropping the adapter makes the next initialSetup treat its load as a first load and show
        // the modal dialog again.
        if (getListAdapter() != null) {
            setListAdapter(null);
        }

        // Each request is cancelled and nulled so that the cancel checks at the top of the request
        // methods skip it next time.
        if (asyncGetProgramsRequest != null) {
            asyncGetProgramsRequest.cancel();
            asyncGetProgramsRequest = null;
        }

        if (asyncGetClientServicesRequest != null) {
            asyncGetClientServicesRequest.cancel();
            asyncGetClientServicesRequest = null;
        }

        if (asyncGetClientAccountBalancesRequest != null) {
            asyncGetClientAccountBalancesRequest.cancel();
            asyncGetClientAccountBalancesRequest = null;
        }

        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }

        if (countryRequest != null) {
            countryRequest.cancel();
            countryRequest = null;
        }

        if (provinceRequest != null) {
            provinceRequest.cancel();
            provinceRequest = null;
        }

        if (setUpListThread != null) {
            setUpListThread.interrupt();
        }

        // Interrupting the province thread while it waits makes it count countdown once and
        // return.
        if (provinceThread != null) {
            provinceThread.interrupt();
        }

        // Both loading indicators are hidden here because an interrupted setup never reaches
        // setUpList.
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * The first reply counts the province latch and, on success, stores the client and chains into
     * the unpaid-visits request, which supplies this strand's countdown count. An error counts
     * both latches at once.
     */
    private void getAsyncGetClientAccountBalancesRequest(){

        if (asyncGetClientAccountBalancesRequest != null) {
            asyncGetClientAccountBalancesRequest.cancel();
        }

        // Non-subscribers have no balance, so unpaid visits are emptied and both latches count
        // down right away, which lets the province lookup proceed.
        if (!credentialsManager.isSubscriberUser()) {
            if (unpaidVisits != null) {
                unpaidVisits.clear();
            }
            countdown.countDown();
            provinceRequestCountdown.countDown();
        } else {

            asyncGetClientAccountBalancesRequest = new AsyncGetClientAccountBalancesRequest(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    countdown.countDown();
                    provinceRequestCountdown.countDown();
                    asyncGetClientAccountBalancesRequest = null;
                }
            }, new Response.Listener<GetClientAccountBalancesResponse>() {
                @Override
                public void onResponse(GetClientAccountBalancesResponse response) {

                    // The province latch counts down on any reply, successful or not, before
                    // success is checked.
                    provinceRequestCountdown.countDown();
                    asyncGetClientAccountBalancesRequest = null;
                    if (response.isSuccess()) {
                        // setUpList reads the stored client as mboClient to decide whether the
                        // credit card action and the balance row appear.
                        credentialsManager.setClient(response.getClient());
                        getAsyncGetClientUnpaidClassesRequest();
                    } else {
                        // An unsuccessful reply ends the chain here, so it must count countdown
                        // itself.
                        countdown.countDown();
                    }
                }
            });
            asyncGetClientAccountBalancesRequest.execute();
        }
    }

    /**
     * First step of the programs chain. A successful reply replaces the program list and moves on
     * to services, while an error or unsuccessful reply ends the chain with one count.
     */
    private void getAsyncGetProgramsRequest() {

        if (asyncGetProgramsRequest != null) {
            asyncGetProgramsRequest.cancel();
        }

        // Non-subscribers get no programs or services, so both lists are emptied and the chain
        // counts down immediately.
        if (!credentialsManager.isSubscriberUser()) {
            if (programs != null) {
                programs.clear();
            }

            if (services != null) {
                services.clear();
            }

            countdown.countDown();
        } else {

            asyncGetProgramsRequest = new AsyncGetProgramsRequest(false, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (programs != null) {
                        programs.clear();
                    }
                    asyncGetClientServicesRequest = null;
                    countdown.countDown();
                }
            }, new Response.Listener<GetProgramsResponse>() {
                @Override
                public void onResponse(GetProgramsResponse response) {
                    asyncGetProgramsRequest = null;
                    if (response.isSuccess()) {
                        programs.clear();
                        programs.addAll(response.getPrograms());
                        // Services start only after the programs are stored, since their IDs go
                        // into the services request.
                        getAsyncGetClientServicesRequest();
                    } else {
                        countdown.countDown();
                    }
                }
            });
            asyncGetProgramsRequest.execute();
        }
    }

    /**
     * Second step of the programs chain; it counts countdown once on every path.
     */
    private void getAsyncGetClientServicesRequest() {

        if (asyncGetClientServicesRequest != null) {
            asyncGetClientServicesRequest.cancel();
        }

        if (!credentialsManager.isSubscriberUser()) {
            if (services != null) {
                services.clear();
            }
            countdown.countDown();
        } else {
            // The window runs from two months before now up to now. Calendar clamps the day, so
            // from the 31st, going back into a 30-day month starts on the 30th.
            Calendar c = new GregorianCalendar();
            c.add(Calendar.MONTH, -2);
            Date fromDate = c.getTime();
            Date toDate = Calendar.getInstance().getTime();

            // Copies program IDs in order: programs with IDs 4 and 9 give {4, 9}, and an empty
            // program list sends an empty array.
            int[] programIDs = new int[programs.size()];
            for (int i = 0; i < programs.size(); i++) {
                programIDs[i] = programs.get(i).getId();
            }

            asyncGetClientServicesRequest = new AsyncGetClientServicesRequest(fromDate, toDate,
                    programIDs, null, false, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    asyncGetClientServicesRequest = null;
                    countdown.countDown();
                }
            }, new Response.Listener<GetClientServicesResponse>() {
                @Override
                public void onResponse(GetClientServicesResponse response) {
                    asyncGetClientServicesRequest = null;
                    // An unsuccessful reply keeps the previous services list but still counts
                    // down.
                    if (response.isSuccess()) {
                        services.clear();
                        services.addAll(response.getClientServices());
                        Collections.sort(services, GetClientServicesResponse.getSaleItemComparatorByDate());
                    }

                    countdown.countDown();
                }
            });
            asyncGetClientServicesRequest.execute();
        }

    }

    /**
     * Runs on the UI thread once all three strands have counted down. Rows are added in a fixed
     * order: client info, then balance, then one row per service.
     */
    private void setUpList() {

        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }
        Client mboClient = credentialsManager.getClient();
        // Profile editing is offered only when gym settings exist and allow it; missing gym info
        // leaves it off.
        boolean showClientEdit = settings != null ? settings.getAllowEditProfile() : false;

        List<MyAccountItem<?>> adapterList = new ArrayList<>();
        List<MyAccountItem<?>> accountItems = MyAccountItem.createList(services, MyAccountItem.MyAccountType.AccountService);

        // The client info row appears when either a client record or an authenticated user exists,
        // so either value set on the item may be null.
        if (mboClient != null || MBAuth.getUser() != null) {
            ClientAccountItem clientAccountItem = new ClientAccountItem();
            clientAccountItem.setMboClient(mboClient);
            clientAccountItem.setMboUser(MBAuth.getUser());

            // The credit card action needs a client record, so it is wired only when one exists.
            if (mboClient != null) {
                clientAccountItem.setMemberCreditCardOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getProfileUpdateCCFragment());
                    }
                });
            }

            // The Facebook sync action is wired whenever the client info row is shown.
            clientAccountItem.setSyncFacebookOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogHelper.showSyncFacebookAccountDialog(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // A current, unexpired Facebook token is linked directly.
                                    // Otherwise a login starts, and its result reaches
                                    // facebookCallback through onActivityResult.
                                    AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
                                    if (facebookAccessToken != null && !facebookAccessToken.isExpired()) {
                                        linkFacebookToken(facebookAccessToken.getToken());
                                    } else {
                                        List<String> permissions = new ArrayList<>();
                                        // Passing this fragment routes the login result back to
                                        // its onActivityResult; the permission list is empty.
                                        LoginManager.getInstance().logInWithPublishPermissions(ProfileMyAccountFragment.this, permissions);
                                    }
                                    break;
                                }
                                default:
                                    break; // Do nothing
                            }
                        }
                    });
                }
            });

            if (showClientEdit) {
                clientAccountItem.setClientEditOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getProfileUpdateMyInfoFragment());
                    }
                });
            }

            MyAccountItem<ClientAccountItem> clientItem = new MyAccountItem<ClientAccountItem>();
            clientItem.setData(clientAccountItem);
            clientItem.setType(MyAccountItem.MyAccountType.ClientInfo);
            adapterList.add(clientItem);
        }

        // The balance row shows the client's account balance, so it appears only with a client
        // record; it shares the unpaidVisits list.
        if (mboClient != null) {
            ClientBalanceItem balanceItem = new ClientBalanceItem();
            balanceItem.setBalance(mboClient.getAccountBalance());
            balanceItem.setUnpaidClasses(unpaidVisits);

            MyAccountItem<ClientBalanceItem> balanceAccountItem = new MyAccountItem<ClientBalanceItem>();
            balanceAccountItem.setData(balanceItem);
            balanceAccountItem.setType(MyAccountItem.MyAccountType.BalanceInfo);
            adapterList.add(balanceAccountItem);
        }
        // Service rows follow the info and balance rows.
        adapterList.addAll(accountItems);

        // currentProvince is passed as found by the province thread and may be null.
        ProfileMyAccountAdapter listAdapter = new ProfileMyAccountAdapter(getActivity(),
                credentialsManager,
                adapterList,
                currentProvince);

        setListAdapter(listAdapter);

        // With no services, a single pricing-options section header is added to the adapter.
        if (services.size() == 0) {
            String[] sections = new String[1];
            sections[0] = getString(R.string.profile_myaccount_pricing_options);
            listAdapter.addSections(sections);
        }

        // Clears both indicators, whichever one initialSetup showed.
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Last step of the balances chain; it counts countdown once whether the visits request fails
     * or succeeds.
     */
    private void getAsyncGetClientUnpaidClassesRequest() {

        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }

        // The visits window covers the six months up to now.
        Calendar c = new GregorianCalendar();
        c.add(Calendar.MONTH, -6);
        Date fromDate = c.getTime();
        Date toDate = Calendar.getInstance().getTime();

        asyncGetVisitsRequest = new AsyncGetClientVisitsRequest(fromDate, toDate, true, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncGetVisitsRequest = null;
                unpaidVisits.clear();
                countdown.countDown();
            }
        }, new Response.Listener<GetVisitsResponse>() {
            @Override
            public void onResponse(GetVisitsResponse response) {
                asyncGetVisitsRequest = null;
                // The list is cleared before success is checked, so an unsuccessful reply leaves
                // no unpaid classes shown.
                unpaidVisits.clear();
                if (response.isSuccess()) {
                    List<Visit> visits = response.getVisits();
                    // Sorting with the response's date comparator and then reversing puts the
                    // visits in the opposite order to that comparator.
                    Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                    Collections.reverse(visits);
                    unpaidVisits.addAll(visits);
                }
                countdown.countDown();
            }
        });

        asyncGetVisitsRequest.execute();
    }

    /**
     * After starting the country request, the thread waits on the province latch and then resolves
     * the user's province. Each early return counts countdown once, and the province request
     * counts it in both its listeners.
     */
    private void retrieveProvinces() {
        retrieveCountries();

        provinceThread = new Thread(new Runnable() {
            public void run() {
                try {
                    provinceRequestCountdown.await();
                } catch (InterruptedException e) {
                    Timber.e("Caught InterruptedException waiting to begin province request");
                    // Counting down even when interrupted keeps the list latch from being left one
                    // short; the interrupt flag is then restored.
                    countdown.countDown();
                    Thread.currentThread().interrupt();
                    return;
                }

                // Without an authenticated user there is no country or state to look up.
                final User user = MBAuth.getUser();
                if (user == null) {
                    countdown.countDown();
                    return;
                }
                final String countryName = user.getCountry();
                final String provinceId = user.getState();

                // if any of these values are blank, then we can't retrieve the province
                if (countryName == null || countryName.isEmpty() ||
                        provinceId == null || provinceId.isEmpty()) {
                    countdown.countDown();
                    return;
                }

                // check if the user's state is an ID number; if not, then we don't need to retrieve the state
                if (!provinceId.matches("[0-9]+")) {
                    countdown.countDown();
                    return;
                }

                // Country names are compared exactly. countries stays null when the country
                // request failed and none were kept from before.
                if (countries != null) {
                    for (WorldRegionCountry country : countries) {
                        if (country.getName().equals(countryName)) {
                            currentCountry = country;
                            break;
                        }
                    }
                }
                if (currentCountry == null) {
                    Timber.e("Couldn't identify user's country");
                    countdown.countDown();
                    return;
                }

                // Cancels any province request left from an earlier setup.
                if (provinceRequest != null) {
                    provinceRequest.cancel();
                }
                // The request is stored so onPause can cancel it.
                provinceRequest = MbDataService.getServiceInstance().loadUserService().getProvinceList(currentCountry, new Response.Listener<WorldRegionProvince[]>() {
                    @Override
                    public void onResponse(WorldRegionProvince[] provinces) {
                        // Linear match on province code: a state of "12" selects the province
                        // whose code is "12". No match leaves currentProvince as it was.
                        for (int i = 0; i < provinces.length; i++) {
                            if (provinces[i].getCode().equals(provinceId)) {
                                currentProvince = provinces[i];
                                break;
                            }
                        }

                        countdown.countDown();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e("Failed to receive provinces");
                        countdown.countDown();
                    }
                });
            }
        });
        provinceThread.start();
    }

    /**
     * A fresh country request is always issued. Its reply replaces countries, and both reply and
     * failure count the province latch, so the waiting thread is released either way.
     */
    private void retrieveCountries() {
        if (countryRequest != null) {
            countryRequest.cancel();
        }
        // A non-empty cached set counts the province latch down right away, in addition to the
        // count from the request below.
        if (countries != null && countries.size() > 0) {
            provinceRequestCountdown.countDown();
        }

        countryRequest = MbDataService.getServiceInstance().loadUserService().getCountryList(new Response.Listener<WorldRegionCountry[]>() {
            @Override
            public void onResponse(WorldRegionCountry[] result) {
                // The returned array becomes a set, so entries equal by equals collapse into one.
                countries = new HashSet<WorldRegionCountry>(Arrays.asList(result));
                provinceRequestCountdown.countDown();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.e("Failed to receive countries");
                provinceRequestCountdown.countDown();
            }
        });
    }

    // Links the given Facebook token to the logged-in user; does nothing without a user token.
    protected void linkFacebookToken(String facebookToken) {
        // Linking needs the MBAuth user token; without one the method returns before any dialog
        // appears.
        final Token token = MBAuth.getUserToken();
        if (token == null) return;

        dialogHelper.showModalProgressDialog();

        // The site ID from the gym credentials is sent as the subscriber ID.
        String subscriberID = credentialsManager.getGymCredentials().getSiteid();
        MbDataService.getServiceInstance()
                .loadUserService().linkExistingThirdPartyProvider(subscriberID,
                token,
                "0",
                facebookToken,
                new Response.Listener<ThirdPartyProviderSignUpModel>() {
                    @Override
                    public void onResponse(ThirdPartyProviderSignUpModel updatedToken) {
                        // No errors = we're done
                        dialogHelper.hideModalProgressDialog();
                        // Success is reported through a dialog; the returned model is not used.
                        dialogHelper.showSuccessDialog(getString(R.string.profile_link_facebook_success), null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog is hidden before the error dialog is shown.
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showErrorDialog(error);
                    }
                });
    }

}
