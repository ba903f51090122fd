/*
 * Collects payment for a list of services, optionally tied to a class, an appointment or an
 * enrollment schedule, and posts a shopping-cart checkout. On every resume it fills the cardholder
 * name and postal code from the signed-in client. It also fetches the accepted card types and the
 * client record that tells whether a stored card exists; the stored-card checkbox then switches
 * between the stored-card summary and the new-card form. Checkout sums the services' prices plus
 * truncated tax, runs a Luhn check on a new card number, and sends either the full card details or
 * the stored card's last four digits. When the server reports a penny difference, checkout is
 * posted again with that amount. Fetched data and booking targets are kept in the instance-state
 * bundle, so a recreated fragment can skip the fetches.
 */
package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetAcceptedCardTypeRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.CreditCardHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.Iconify;
import com.galrelor.data.services.MBAuth;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import timber.log.Timber;

/**
 * Screen that pays for the selected services; it listens to focus changes itself so that fields
 * are trimmed when they lose focus.
 */
public class CheckoutFragment extends FMAFragment implements View.OnFocusChangeListener {
    /**
     * Argument keys supplied by the caller; onSaveInstanceState reuses the same keys, so restored
     * values overwrite the arguments in onCreate.
     */
    public static final String ARG_SERVICES = "CheckoutFragment.ARG_SERVICES";
    public static final String ARG_USE_ACCOUNT_BALANCE = "CheckoutFragment.ARG_USE_ACCOUNT_BALANCE";
    public static final String ARG_CLASS = "CheckoutFragment.ARG_CLASS";
    public static final String ARG_IS_FOR_WAITLIST = "CheckoutFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_APPOINTMENT = "CheckoutFragment.ARG_APPOINTMENT";
    public static final String ARG_CLASS_SCHEDULE = "CheckoutFragment.ARG_CLASS_SCHEDULE";

    /**
     * Keys for data fetched at runtime (stored card, accepted card types, fetch flag), saved so a
     * recreated fragment need not fetch it again.
     */
    private final static String CLIENT_CC_SAVED_STATE = "CheckoutFragment.CLIENT_CC_SAVED_STATE";
    private final static String VALID_CC_SAVED_STATE = "CheckoutFragment.VALID_CC_SAVED_STATE";
    private final static String INFO_RETRIEVED_SAVED_STATE = "CheckoutFragment.INFO_RETRIEVED_SAVED_STATE";

    private Button checkout;
    private EditText cardNumber;
    private EditText cardHolderName;
    private EditText cardExpirationDate;
    private EditText postalCode;
    private ViewGroup newBillingCCView;

    //Dialog
    private DialogHelper dialogHelper;

    //Selected expiration date
    private String selectedExpDateMonth;
    /**
     * Together with the month string above, this stays null until changeDate accepts a date; both
     * are passed unchanged to the new-card checkout request.
     */
    private String selectedExpDateYear;
    private ViewGroup useStoredCCView;
    private TextView storedCCInfo;
    private CheckBox useStoredCC;

    //UI Stubs
    private ArrayList<Service> selectedServices;
    /**
     * When true, the displayed total subtracts a positive account balance, and the flag is also
     * sent with the checkout request.
     */
    private boolean useAccountBalance;
    private TextView grandTotal;
    private TextView acceptedCards;
    /**
     * Null means not yet fetched or the fetch failed, which makes asyncGetAcceptedCard request the
     * list again.
     */
    private ArrayList<String> cardTypes;
    /**
     * Set only after a successful client fetch; with clientCC still null it stops the client
     * lookup from repeating when the client has no stored card.
     */
    private boolean infoRetrieved;

    //Saved client CC
    private ClientCreditCard clientCC;

    /**
     * Async container
     */
    private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
    /**
     * Pending requests are held so onPause can cancel them; each response handler clears its field
     * once the request is done.
     */
    private AsyncGetAcceptedCardTypeRequest asyncGetAcceptedCardRequest;
    private AsyncGetClientsRequest asyncGetClientsRequest;
    private AsyncValidateLoginRequest asyncValidateLoginRequest;
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;

    /**
     * Class object
     */
    private ClassData classToBook;
    /**
     * Booking targets: at most one is used after checkout, checked in the order class,
     * appointment, enrollment schedule, to choose the detail screen to open.
     */
    private ClassSchedule enrollmentClassScheduleToBook;
    private boolean isForWaitlist;
    private Appointment appointmentToBook;

    //Currency formatter
    private NumberFormat currencyFormatter;

    //Short expiration date format
    private final SimpleDateFormat formatterYYYYMM = new SimpleDateFormat("MM/yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first and saved state second, so after recreation the saved values
        // win; useAccountBalance comes only from the arguments.
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            selectedServices = (ArrayList<Service>) args.getSerializable(ARG_SERVICES);
            useAccountBalance = args.getBoolean(ARG_USE_ACCOUNT_BALANCE);
            classToBook = (ClassData) args.getSerializable(ARG_CLASS);
            isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) args.getSerializable(ARG_APPOINTMENT);
            enrollmentClassScheduleToBook = (ClassSchedule) args.getSerializable(ARG_CLASS_SCHEDULE);
        }

        // Restores fetched data as well, so onResume's fetch methods find it and skip the network.
        if (savedInstanceState != null) {
            clientCC = (ClientCreditCard)savedInstanceState.get(CLIENT_CC_SAVED_STATE);
            cardTypes = savedInstanceState.getStringArrayList(VALID_CC_SAVED_STATE);
            infoRetrieved = savedInstanceState.getBoolean(INFO_RETRIEVED_SAVED_STATE);
            selectedServices = (ArrayList<Service>) savedInstanceState.getSerializable(ARG_SERVICES);
            classToBook = (ClassData) savedInstanceState.getSerializable(ARG_CLASS);
            isForWaitlist = savedInstanceState.getBoolean(ARG_IS_FOR_WAITLIST);
            enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState.getSerializable(ARG_CLASS_SCHEDULE);
            appointmentToBook = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);
        }

        // The formatter follows the studio's locale and region-currency setting, and all totals
        // shown on screen go through it.
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        final LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
        currencyFormatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the form fields; the new-card form starts hidden until updateUI decides what to
        // show.
        View v = inflater.inflate(R.layout.fragment_checkout, container, false);

        newBillingCCView = (ViewGroup) v.findViewById(R.id.new_credit_card);
        checkout = (Button) v.findViewById(R.id.checkout);
        cardNumber = (EditText) v.findViewById(R.id.card_number);
        cardHolderName = (EditText) v.findViewById(R.id.cardholder_name);
        cardExpirationDate = (EditText) v.findViewById(R.id.expiration_date);
        postalCode = (EditText) v.findViewById(R.id.postal_code);
        // Each field loses surrounding whitespace when it loses focus, through onFocusChange.
        cardNumber.setOnFocusChangeListener(this);
        cardHolderName.setOnFocusChangeListener(this);
        cardExpirationDate.setOnFocusChangeListener(this);
        postalCode.setOnFocusChangeListener(this);

        grandTotal = (TextView) v.findViewById(R.id.grand_total);
        acceptedCards = (TextView) v.findViewById(R.id.checkout_accepted_cards);
        useStoredCCView = (ViewGroup) v.findViewById(R.id.stored_credit_card);
        storedCCInfo = (TextView) v.findViewById(R.id.stored_cc_info);
        useStoredCC = (CheckBox) v.findViewById(R.id.use_stored_cc);

        // Configure the view's "billing info" text
        TextView textCheckoutBillingInfo = (TextView) v.findViewById(R.id.textCheckoutBillingInfo);
        // Puts the lock icon glyph in front of the billing-information label.
        String checkoutBillingInfoText = String.format("%1$s %2$s", Iconify.IconValue.fa_lock.formattedName(), getString(R.string.checkout_billing_information));
        textCheckoutBillingInfo.setText(checkoutBillingInfoText);

        //Adjust hint alpha
        cardNumber.setHintTextColor(ColorHelper.adjustAlpha(cardNumber.getTextColors().getDefaultColor(), 0.7f));
        cardHolderName.setHintTextColor(ColorHelper.adjustAlpha(cardHolderName.getTextColors().getDefaultColor(), 0.7f));
        cardExpirationDate.setHintTextColor(ColorHelper.adjustAlpha(cardExpirationDate.getTextColors().getDefaultColor(), 0.7f));
        postalCode.setHintTextColor(ColorHelper.adjustAlpha(postalCode.getTextColors().getDefaultColor(), 0.7f));

        //Helpers
        dialogHelper = new DialogHelper(getActivity());

        /**
         * Default UI
         */
        newBillingCCView.setVisibility(View.GONE);

        // Every user toggle rebuilds the visible payment section for the new checkbox state.
        useStoredCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUI(isChecked);
            }
        });

        //Date picker
        cardExpirationDate.setFocusable(false);

        //Listener for checkout button
        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeCheckout();
            }
        });

        // The expiration field is not focusable, so a tap opens the month/year picker instead of a
        // keyboard; the chosen date comes back through mDateSetListener.
        cardExpirationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelper.showExpDatePickerDialog(
                        R.string.checkout_hint_cc_expiration,
                        mDateSetListener);
            }
        });

        /**
         * Initial values
         */
        acceptedCards.setText("");
        // The displayed total applies the account balance, while checkout sends the total without
        // it and passes the balance separately.
        grandTotal.setText(currencyFormatter.format(grandTotal(true)));
        FMAButtonHelper.setButtonBackgroundColor(checkout, ContextCompat.getColor(getContext(), R.color.successAction));

        // Trims any restored field text before the view is shown.
        updateFieldStates();

        return v;
    }

    @Override
    public void onResume() {
        // Runs on every resume; the two fetches below skip the network when their data is already
        // cached.
        super.onResume();

        updateClientInfo();

        asyncGetAcceptedCard();
        asyncGetClientStoredCard();
    }

    /**
     * Overwrites the name and postal fields on each resume, so edits to them are replaced when the
     * user returns to this screen.
     */
    private void updateClientInfo() {
        CredentialsManager cm = CredentialsManager.getInstance(getActivity());
        Client client = cm.getClient();

        cardHolderName.setText(String.format("%1$s %2$s", client.getFirstName(), client.getLastName()));
        postalCode.setText(client.getPostalCode());
    }

    @Override
    public void onPause() {
        // Cancels pending lookups and clears their fields so the next resume starts fresh, and
        // hides any progress dialog left open.
        super.onPause();

        if (asyncValidateLoginRequest != null) {
            asyncValidateLoginRequest.cancel();
            asyncValidateLoginRequest = null;
        }

        if (asyncGetAcceptedCardRequest != null) {
            asyncGetAcceptedCardRequest.cancel();
            asyncGetAcceptedCardRequest = null;
        }

        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }

        if (asyncAddClientsToClassesRequest != null) {
            asyncAddClientsToClassesRequest.cancel();
            asyncAddClientsToClassesRequest = null;
        }

        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the fetched card data and the booking targets under the keys read back in
        // onCreate.
        super.onSaveInstanceState(outState);
        outState.putSerializable(CLIENT_CC_SAVED_STATE, clientCC);
        outState.putStringArrayList(VALID_CC_SAVED_STATE, cardTypes);
        outState.putBoolean(INFO_RETRIEVED_SAVED_STATE, infoRetrieved);
        outState.putSerializable(ARG_SERVICES, selectedServices);
        outState.putSerializable(ARG_CLASS, classToBook);
        outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);
        outState.putSerializable(ARG_APPOINTMENT, appointmentToBook);
        outState.putSerializable(ARG_CLASS_SCHEDULE, enrollmentClassScheduleToBook);
    }

    /**
     * Get the client's stored CC information if they have one.
     */
    private void asyncGetClientStoredCard() {
        // Fetches only when no stored card is known and no successful fetch has happened;
        // otherwise the cached state just redraws the UI.
        if (clientCC == null && !infoRetrieved) {
            // Cancels an earlier lookup still in flight so that only one response updates the
            // state.
            if (asyncGetClientsRequest != null) {
                asyncGetClientsRequest.cancel();
            }
            asyncGetClientsRequest = new AsyncGetClientsRequest(
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Leaves infoRetrieved false so the lookup runs again on the next
                            // resume.
                            Timber.d("GetClientsRequest error=" + error);
                            infoRetrieved = false;
                            asyncGetClientsRequest = null;

                            //Hide progress
                            dialogHelper.hideModalProgressDialog();
                            dialogHelper.showConnectionErrorDialog();
                        }
                    },
                    new Response.Listener<GetClientsResponse>() {
                        @Override
                        public void onResponse(GetClientsResponse response) {
                            //Hide progress
                            dialogHelper.hideModalProgressDialog();

                            Timber.d("GetClientsRequest response=" + response);
                            asyncGetClientsRequest = null;
                            // A failed status leaves clientCC and infoRetrieved unchanged, so the
                            // lookup repeats on the next resume.
                            if (response.isSuccess()) {
                                //Retrieve credit card if available
                                clientCC = response.getClient().getClientCreditCard();

                                //Update UI if needed
                                boolean wasChecked = useStoredCC.isChecked();
                                // Pre-checks the box when a stored card exists, which makes the
                                // stored card the default payment.
                                useStoredCC.setChecked(clientCC != null ? true : false);
                                if ((clientCC != null) == wasChecked) {
                                    //Checkbox state did not change, so the listener won't
                                    //update the UI; do it here
                                    updateUI(wasChecked);
                                }

                                infoRetrieved = true;
                            }
                        }
                    },
                    true);

            //Show progress before executing request
            dialogHelper.showModalProgressDialog(R.string.checkout_retrieving_user_info);

            // Runs after the modal progress dialog is shown; both response handlers hide it.
            asyncGetClientsRequest.execute();
        } else {
            // Cached data path: redraws for the current checkbox state without any request.
            updateUI(useStoredCC.isChecked());
        }
    }

    /**
     *
     * @param useStoredCC indicate whether or not to use the stored credit card
     */
    private void updateUI(boolean useStoredCC) {
        // Without a stored card the new-card form is always shown, whatever the argument says, and
        // the stored-card section is hidden.
        if (clientCC == null) {
            useStoredCCView.setVisibility(View.GONE);
            newBillingCCView.setVisibility(View.VISIBLE);
        } else {
            useStoredCCView.setVisibility(View.VISIBLE);
            newBillingCCView.setVisibility(useStoredCC ? View.GONE : View.VISIBLE);
            if (useStoredCC) {
                // The summary text is filled only when the stored card is in use; otherwise the
                // earlier text is left as it was.
                storedCCInfo.setText(getString(R.string.stored_cc_info, clientCC.getCardType(), clientCC.getLastFour(), clientCC.getExpMonth(), clientCC.getExpYear()));
            }
        }
    }

    /**
     * Grand toal for all selected stubs.
     * @param applyAccountBalance indicates whether or not to apply AccountBalance to the grand total calculation.
     * @return Grand total
     */
    private double grandTotal(boolean applyAccountBalance) {
        // Passing 0.0 means no override, so the total is computed from the services.
        return grandTotal(applyAccountBalance, 0.0f);
    }

    /**
     * Grand toal for all selected stubs.
     * @param applyAccountBalance indicates whether or not to apply AccountBalance to the grand total calculation.
     * @param overridenValue value to use as the grand total.
     * @return Grand total
     */
    private double grandTotal(boolean applyAccountBalance, double overridenValue) {
        double grandTotal = 0;

        //Override value
        if (overridenValue == 0.0f) {
            // Each service adds quantity times its promo price when a promo is applied, otherwise
            // quantity times its online price, plus tax on that amount.
            for (Service service : selectedServices) {
                double value = service.getOnlinePrice() * service.getQuantity();
                if (service.getAppliedPromo() != null) {
                    value = service.getPriceWithPromo() * service.getQuantity();
                }

                // Tax is truncated toward zero to two decimals, per service: 19.99 with rate
                // 0.0825 gives 1.649175, kept as 1.64, so that service adds 21.63.
                double taxedValue = value * service.getTaxRate();
                BigDecimal taxedValueBD = new BigDecimal(taxedValue);
                taxedValueBD = taxedValueBD.setScale(2, BigDecimal.ROUND_DOWN);
                taxedValue = taxedValueBD.doubleValue();

                grandTotal += taxedValue + value;
            }
        } else {
            // A nonzero override replaces the whole sum, but the account balance below can still
            // be subtracted from it.
            grandTotal = overridenValue;
        }

        //Check if want to apply account balance
        if (useAccountBalance && applyAccountBalance) {
            //Retrieve client info
            CredentialsManager cm = getFMAApplication().getCredentialsManager();
            Client c = cm.getClient();

            //Apply client balance
            if (c.getAccountBalance() > 0.0f) {
                // Only a positive balance is subtracted, and the result may go negative: a total
                // of 21.63 with a balance of 30 gives -8.37.
                grandTotal -= c.getAccountBalance();
            }
        }
        return grandTotal;
    }

    /**
     * Updates the list of accepted card types
     */
    protected void asyncGetAcceptedCard() {
        // The list is fetched once; later calls only redraw the label from the cached list.
        if (cardTypes == null) {
            asyncGetAcceptedCardRequest = new AsyncGetAcceptedCardTypeRequest(
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Clearing the list on error means the next resume asks for it again.
                            cardTypes = null;
                            updateFieldStates();
                            Timber.d("GetAcceptedCardType error=" + error);
                            asyncGetAcceptedCardRequest = null;
                        }
                    },
                    new Response.Listener<GetAcceptedCardTypeResponse>() {
                        @Override
                        public void onResponse(GetAcceptedCardTypeResponse response) {
                            Timber.d("GetAcceptedCardType response=" + response);
                            asyncGetAcceptedCardRequest = null;

                            if (response.isSuccess()) {
                                // Copied into an ArrayList so onSaveInstanceState can store it
                                // with putStringArrayList.
                                cardTypes = new ArrayList<String>(response.getCards());
                            } else {
                                cardTypes = null;
                            }

                            updateCreditCardTypes();
                            updateFieldStates();
                        }
                    });

            asyncGetAcceptedCardRequest.execute();
        } else {
            updateCreditCardTypes();
        }
    }

    //Update list of accepted credit cards if applicable
    private void updateCreditCardTypes() {
        // An empty or missing list clears the label; a list ["A", "B"] becomes "A, B" inside the
        // accepted-cards string.
        if (cardTypes != null && cardTypes.size() > 0) {
            //Show accepted card names
            String cards = TextUtils.join(", ", cardTypes);
            acceptedCards.setText(getString(R.string.checkout_cards_accepted, cards));
        } else {
            acceptedCards.setText("");
        }
    }

    //Trims whitespace from the input fields
    private void updateFieldStates() {
        // Reads and rewrites all four fields; the other methods call it after focus loss, date
        // selection, card-type changes and failed checkouts.
        cardNumber.setText(cardNumber.getText().toString().trim());
        cardHolderName.setText(cardHolderName.getText().toString().trim());
        cardExpirationDate.setText(cardExpirationDate.getText().toString().trim());
        postalCode.setText(postalCode.getText().toString().trim());
    }

    // Update the CC expiration
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based; changeDate relies on that when it builds the
            // stored month.
            changeDate(dayOfMonth, monthOfYear, year);
        }
    };

    // Helper function to update the exp date
    private void changeDate(int day, int month, int year) {
        // Both dates are moved to the first of their month, so the check works by month: any day
        // of the current month passes, and any earlier month fails.
        Calendar today = Calendar.getInstance();
        today = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);

        // Reset to Start of Month
        today.set(Calendar.DAY_OF_MONTH, 1);

        // Reset to Start Of Month
        Calendar selectedExpDate = new GregorianCalendar(year, month, 1);

        // A past month shows an error and keeps the earlier field text and stored month and year.
        if (selectedExpDate.before(today)) {
            //CC Expiration is not valid.
            ApplicationException e = new ApplicationException(getString(R.string.dialog_expiration_date_invalid));
            dialogHelper.showErrorDialog(e);
        } else {
            //Show short exp date
            cardExpirationDate.setText(formatterYYYYMM.format(selectedExpDate.getTime()));

            //Store selected values
            selectedExpDateMonth = "" + (month + 1);
            // The zero-based month is shifted for the request: a picker month of 0 is stored as
            // "1".
            selectedExpDateYear = "" + year;
        }

        //Update state
        updateFieldStates();
    }

    // Validate the CC Input Data
    private boolean validateNewCCFields() {
        // Only the card number is checked here; name, postal code and expiration date are not
        // validated before sending.
        boolean valid = true;
        String cc = cardNumber.getText().toString();

        //Run Luhn check
        valid = CreditCardHelper.luhnTest(cc);
        return valid;
    }

    /**
     * Checks out with the calculated grand total
     * @see #asyncCheckoutShoppingCartCard(double)
     */
    protected void asyncCheckoutShoppingCartCard() {
        // Zero tells the overload to compute the total itself.
        asyncCheckoutShoppingCartCard(0.0f);
    }

    /**
     * This is the main function call to checkout the cards to MB
     *
     * @param overrideCalculatedValue calculated penny difference
     */
    protected void asyncCheckoutShoppingCartCard(double overrideCalculatedValue) {
        final Application application = getFMAApplication();
        GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
        boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();

        //Configured variables and flags
        boolean executeCheckout = true;

        //Grand total
        double grandTotal;
        // A positive override, the server's penny difference, becomes the amount sent; otherwise
        // the total is computed without the account balance, which travels as its own field.
        if (overrideCalculatedValue > 0.0f) {
            grandTotal = overrideCalculatedValue;
        } else {
            grandTotal = grandTotal(false);
        }

        // Retrieve user's preference for sending confirmation email
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefCalendarReminder = getString(R.string.preference_key_email_confirmation);
        // When the user never set the email-confirmation preference, confirmation emails default
        // to on.
        boolean sendEmailPreference = preference.getBoolean(prefCalendarReminder, true);

        // Chosen before sending so the success dialog can open the booked item's detail screen;
        // with nothing to book it just returns to the root.
        final Runnable postCheckout;
        // Post Checkout Action
        if (classToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getClassDetailFragment(classToBook));
                }
            };
        } else if (appointmentToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(appointmentToBook));
                }
            };
        } else if (enrollmentClassScheduleToBook != null) {
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getEnrollmentDetailFragment(enrollmentClassScheduleToBook));
                }
            };
        } else {
            postCheckout = null;
        }

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Trims the fields and shows a connection error after hiding the progress dialog;
                // no retry happens here.
                updateFieldStates();
                Timber.d("CheckoutShoppingCart error=" + error);
                asyncGetAcceptedCardRequest = null;

                //Hide progress
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };

        Response.Listener<CheckoutShoppingCartResponse> successListener = new Response.Listener<CheckoutShoppingCartResponse>() {
            @Override
            public void onResponse(CheckoutShoppingCartResponse response) {
                Timber.d("CheckoutShoppingCart response=" + response);
                asyncGetAcceptedCardRequest = null;

                // Collects analytics parameters for this response; an error message is added only
                // on failure branches.
                final Map<String, String> parameters = getFMAApplication().getFlurryParameters();
                parameters.put("clientID", String.valueOf(MBAuth.getUser().getId()));
                parameters.put("UseAccountBalance", String.valueOf(useAccountBalance));
                parameters.put("API response Status", response.getStatus());
                // On success the dialog's neutral button drives navigation; any other button
                // leaves the user on this screen.
                if (response.isSuccess()) {
                    //Hide progress
                    dialogHelper.hideModalProgressDialog();

                    //Show notification popup for successful checkout
                    dialogHelper.showSuccessDialog(
                            getString(R.string.checkout_success),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The root screen is shown first, and then the detail screen
                                    // of the booked item is pushed on top when there is one.
                                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        if (postCheckout != null) {
                                            postCheckout.run();
                                        } else {
                                            ((MainNavigationActivity) getActivity()).popFragmentStackToRoot();
                                        }
                                    }
                                }
                            });
                } else {
                    // If the server reports a penny difference, re-post the checkout
                    // with the value needed
                    if (response.getHumanizedMessageResource() != R.string.empty_message) {
                        //Hide progress
                        dialogHelper.hideModalProgressDialog();

                        String message = getString(response.getHumanizedMessageResource());
                        ApplicationException e = new ApplicationException(message);
                        dialogHelper.showErrorDialog(e);

                        //Log the error message
                        parameters.put("ErrorMessage", response.getMessage());
                    } else if (response.getPennyDiff() > 0.0f) {
                        // Posts again with the server's value as the total and keeps the progress
                        // dialog open: if the server returns 21.64, the second request sends
                        // "21.64".
                        double valueNeeded = response.getPennyDiff();
                        asyncCheckoutShoppingCartCard(valueNeeded);
                    } else {
                        //Hide progress
                        dialogHelper.hideModalProgressDialog();

                        ApplicationException e = new ApplicationException(response.getMessage());
                        dialogHelper.showErrorDialog(e);
                        //Log the error message
                        parameters.put("ErrorMessage", response.getMessage());
                    }
                }
                // Logged for every response, so a penny-difference retry produces two events.
                FlurryAgent.logEvent("CheckoutShoppingCartWithClient", parameters);
            }
        };

        //Retrieve the client balance
        Client client = application.getCredentialsManager().getClient();
        // With no client the balance sent is zero.
        Double accountBalance = client != null ? client.getAccountBalance() : 0.0f;

        // An unchecked box means paying with a new card typed into the form.
        if (!useStoredCC.isChecked()) {
            //New card payment
            if (validateNewCCFields()) {
                //Show progress
                dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);

                // The total goes as String.valueOf of the double, so 21.63 is sent as "21.63";
                // month and year are the strings set by changeDate.
                asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                            cardNumber.getText().toString(),
                            cardHolderName.getText().toString(),
                            postalCode.getText().toString(),
                            selectedExpDateMonth,
                            selectedExpDateYear,
                            selectedServices,
                            String.valueOf(grandTotal),
                            useAccountBalance,
                            sendLocationIDOnCheckout,
                            sendEmailPreference,
                            accountBalance,
                            errorListener,
                            successListener);
            } else {
                // A failed Luhn check builds no request and shows an invalid-number error instead.
                executeCheckout = false;

                ApplicationException e = new ApplicationException(getString(R.string.checkout_cc_number_invalid));
                dialogHelper.showErrorDialog(e);
            }
        } else {
            //Show progress
            dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);

            // The stored-card path identifies the card only by its last four digits; it requires
            // clientCC to be set, which the checkbox state implies here.
            String lastFourCC = clientCC.getLastFour();
            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                        lastFourCC,
                        selectedServices,
                        String.valueOf(grandTotal),
                        useAccountBalance,
                        sendLocationIDOnCheckout,
                        sendEmailPreference,
                        accountBalance,
                        errorListener,
                        successListener);
        }

        // Sends only when a request was built in this call.
        if (executeCheckout) {
            asyncCheckoutShoppingCartRequest.execute();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Trims only on focus loss, not while the field still has focus.
        if (!hasFocus) {
            updateFieldStates();
        }
    }

    /**
     * Starts the checkout with the calculated grand total.
     */
    private void executeCheckout() {
        // Entry point for the checkout button; starts without an override so the total is
        // computed.
        asyncCheckoutShoppingCartCard();
    }
}
