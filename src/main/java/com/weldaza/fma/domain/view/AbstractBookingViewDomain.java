/*
 * Runs the checks a client must pass before a booking goes ahead: a verified account, complete
 * required profile fields, and billing info when the gym requires it. startFetchingInfo either
 * asks ClientViewDomain to validate an unverified user or starts two parallel fetches: the
 * subscriber's client and the required-field definitions. The two results meet at a
 * CountDownLatch, and the client callback then decides on the main thread whether to call the
 * subclass's proceedWithBooking or to report to the listener L.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.User;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * T is not used in this class; L receives every outcome that stops a booking.
 */
public abstract class AbstractBookingViewDomain<T, L extends AbstractBookingViewDomain.BookingViewDomainListener>
        extends ViewDomain implements ClientViewDomain.ClientViewDomainListener, CreateAccountViewDomain.CreateAccountViewListener {

    public interface BookingViewDomainListener {
        public void userIsNotVerified();
        public void userHasMissingRequiredFields();
        public void userHasMissingBillingInfo();
        public void bookingFinishedWithErrors(Exception e);
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so an instance must be built
     * on the main thread for the posted decision to run there.
     */
    private Handler mHandler = new Handler();
    private CredentialsManager mCredentialsManager;
    private ClientViewDomain mClientViewDomain;
    protected CreateAccountViewDomain mCreateAccountViewDomain;
    /**
     * The latch is created fresh on each subscriber fetch and counted down once by either
     * required-fields callback, success or error.
     */
    private CountDownLatch countdown;
    private L mListener;

    public AbstractBookingViewDomain(Activity pActivity, CredentialsManager credMgr,
                                     L listener) {
        mListener = listener;
        mClientViewDomain = new ClientViewDomain(credMgr, pActivity, this);
        mCreateAccountViewDomain = new CreateAccountViewDomain(credMgr, this);
        mCredentialsManager = credMgr;
    }

    public AbstractBookingViewDomain(Fragment pFragment, CredentialsManager credMgr,
                                     L listener) {
        mListener = listener;
        mClientViewDomain = new ClientViewDomain(credMgr, pFragment, this);
        mCreateAccountViewDomain = new CreateAccountViewDomain(credMgr, this);
        mCredentialsManager = credMgr;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mClientViewDomain != null) {
            mClientViewDomain.onResume();
        }
        // Fills in the singleton when no manager was supplied, so later gym-info and billing
        // checks have one to use.
        if (mCredentialsManager == null) {
            mCredentialsManager = CredentialsManager.getInstance(Application.getInstance());
        }
        if (mCreateAccountViewDomain != null) {
            mCreateAccountViewDomain.onResume();
        }
    }

    /**
     * Callbacks from the client and create-account domains that the booking flow does not act on
     * are left empty here and below.
     */
    @Override
    public void validationWillStart() {
    }

    public L getListener() {
        return mListener;
    }

    public void setListener(L mListener) {
        this.mListener = mListener;
    }

    /**
     * An unverified user goes through client validation, which comes back in
     * validationConnectFinished; a verified user goes straight to the subscriber fetch.
     */
    protected void startFetchingInfo() {
        User user = MBAuth.getUser();
        if (!user.isVerified()) {
            mClientViewDomain.fetchClient();
        } else {
            fetchSubscriberInfo();
        }
    }

    private void fetchSubscriberInfo() {
        // The latch must exist before either fetch starts, because its callbacks count it down and
        // validationSubscriberFinished waits on it.
        countdown = new CountDownLatch(1);
        fetchClientFromSubscriber();
        fetchSubscriberRequiredFields();
    }

    private void fetchClientFromSubscriber() {
        GymSettings settings = null;
        if (mCredentialsManager.getGymInfo() != null) {
            settings = mCredentialsManager.getGymInfo().getSettings();
        }
        // Missing gym info or settings count as create-account disabled.
        boolean createAccountEnabled = (settings != null) ? settings
                .getEnableCreateAccount() : false;
        // Passes true only when the gym allows account creation and the current user is not a
        // subscriber user.
        mClientViewDomain.fetchSubscriberClient(createAccountEnabled && !mCredentialsManager.isSubscriberUser());
    }

    private void fetchSubscriberRequiredFields() {
        mCreateAccountViewDomain.fetchCreateAccountInfo();
        // The fields are complete only once the countries lookup is done too.
        mCreateAccountViewDomain.retrieveCountries();
    }

    private boolean hasAllRequiredFields() {
        // Client values must be copied into the fields before validating; otherwise validation
        // runs on stale or empty values.
        mCreateAccountViewDomain.updateFieldValuesWithClient();
        return mCreateAccountViewDomain.validateFields();
    }

    private boolean hasBillingInfo() {
        // True when billing is not required, or when it is required and a card is on file;
        // required with no card gives false.
        return !mCredentialsManager.isBillingInformationRequired() || mCredentialsManager.isClientCreditCardOnFile();
    }

    private void promptForUpdateMissingRequiredFields() {
        if (mListener != null) {
            mListener.userHasMissingRequiredFields();
        }
    }

    protected abstract void proceedWithBooking();

    protected CredentialsManager getCredentialsManager() {
        return mCredentialsManager;
    }

    @Override
    public void validationConnectFinished(User user, Exception e) {
        // Ignores the passed user and error and re-reads the verification state from MBAuth.
        if (!MBAuth.getUser().isVerified()) {
            if (mListener != null) {
                mListener.userIsNotVerified();
            }
        } else {
            fetchSubscriberInfo();
        }
    }

    @Override
    public void validationSubscriberFinished(final Client mboClient,
                                             final Exception exception) {
        // Stores the client, possibly null, on the application's credentials manager before the
        // decision, so the required-field check can read it.
        Application.getInstance().getCredentialsManager().setClient(mboClient);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait (up to 10 seconds) for the required fields to be fetched
                try {
                    // The await result is ignored, so if neither required-fields callback arrives
                    // within 10 seconds, the decision runs anyway with whatever field data is
                    // present.
                    countdown.await(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Waiting happens off the main thread; the decision and listener calls are posted
                // back to the handler's thread.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        GymSettings settings = null;
                        if (mCredentialsManager.getGymInfo() != null) {
                            settings = mCredentialsManager.getGymInfo().getSettings();
                        }
                        boolean createAccountEnabled = (settings != null) ? settings
                                .getEnableCreateAccount() : false;
                        boolean editProfileEnabled = (settings != null) ? settings
                                .getAllowEditProfile() : false;
                        if (exception == null) {
                            // A null client still goes on to the field checks when create-account
                            // is enabled. Example: mboClient null, createAccountEnabled true,
                            // fields valid, billing not required, so proceedWithBooking runs.
                            if (mboClient != null || createAccountEnabled) {
                                if (hasAllRequiredFields()) {
                                    if (hasBillingInfo()) {
                                        proceedWithBooking();
                                    } else if (!editProfileEnabled) {
                                        String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                                        Exception e = new ApplicationException(message);
                                        if (mListener != null) {
                                            mListener.bookingFinishedWithErrors(e);
                                        }
                                    }
                                    else if (mListener != null) {
                                        mListener.userHasMissingBillingInfo();
                                    }
                                } else if (!editProfileEnabled) {
                                    String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                                    Exception e = new ApplicationException(message);
                                    if (mListener != null) {
                                        mListener.bookingFinishedWithErrors(e);
                                    }
                                } else {
                                    promptForUpdateMissingRequiredFields();
                                }

                            } else {
                                // Reached only with a null client and create-account disabled, so
                                // the fixed create-account-disabled message is used.
                                Exception e;
                                if (!createAccountEnabled) {
                                    String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                                    e = new ApplicationException(message, exception);
                                } else {
                                    e = new ApplicationException(exception.getMessage(), exception);
                                }
                                if (mListener != null) {
                                    mListener.bookingFinishedWithErrors(e);
                                }
                            }
                        } else {
                            // Any fetch error ends the booking; its own message is replaced by the
                            // create-account-disabled text when account creation is off.
                            Exception e = new ApplicationException(exception.getMessage(), exception);
                            if (!createAccountEnabled) {
                                String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                                e = new ApplicationException(message, exception);
                            }
                            if (mListener != null) {
                                mListener.bookingFinishedWithErrors(e);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void validationUsernameChangeRequest(User user, String message) {
    }

    @Override
    public void requiredFieldsFetched(List<CreateAccountViewDomain.CreateAccountFields> fields) {
        // Either callback releases the waiting thread started in validationSubscriberFinished.
        countdown.countDown();
    }

    @Override
    public void requiredFieldsEndedWithErrors(Exception exception) {
        countdown.countDown();
    }

    @Override
    public void validationEmailDoesntExist(String email, String message) {
    }

    @Override
    public void validationAnonymous() {
        // Treats an anonymous user as a failed subscriber fetch, so the listener gets
        // bookingFinishedWithErrors. That call still waits on the latch, which a subscriber fetch
        // must have created.
        Exception anonymousException = new ApplicationException(Application.getInstance().getString(R.string.user_credentials_expired));
        validationSubscriberFinished(null, anonymousException);
    }

    public void resendActivationLink(
            ClientViewDomain.ClientActivationLinkListener mClientActivationLinkListener) {
        // Delegates to ClientViewDomain; the given listener, not L, receives the result.
        mClientViewDomain.resendActivationLink(mClientActivationLinkListener);
    }

    @Override
    public void validationAccountAlreadyExists(String email) {
    }

    @Override
    public void facebookLoginFinishedWithNotLinkedResult(String token) {
    }

    @Override
    public void facebookSignUpFinishedWithError(Exception exception) {
    }

    @Override
    public void asyncAddOrUpdateClientsRequestFinished(
            AddOrUpdateClientResponse response) {
    }

    @Override
    public void asyncAddOrUpdateClientsRequestFinishedWithErrors(
            Exception exception) {
    }

    /**
     * Conversion and account-creation callbacks take no part in the booking decision.
     */
    @Override
    public void prepareForConversion(String username, String password,
                                     EngageUser user) {
    }
}
