/*
 * Drives the shopping cart screen. It lists the chosen services, shows subtotal, tax, applied
 * account credit and the total due, and lets the client apply a promo code and account credit
 * before checking out. onCreate reads the cart and one booking target (class, appointment or
 * enrollment) from the arguments. onResume redraws the cart and fetches the account balance once
 * for a paid cart, then asks whether to use it. checkoutPressed picks login, comp sale,
 * credit-only checkout, the card checkout screen or an error. The checkout reply can ask for a
 * resend with a corrected amount, and the flags and cart survive recreation through saved instance
 * state.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetPromoForClientWithPromoCodeResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOPromo;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetPromoForClientWithPromoCodeRequest;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;
import com.flurry.android.FlurryAgent;
import com.joanzapata.android.iconify.Iconify;
import com.galrelor.data.services.MBAuth;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import timber.log.Timber;

/**
 * Every total is recomputed from selectedServices on each updateUI call, so the fields below hold
 * only inputs, view references, in-flight requests and user choices, never cached amounts.
 */
public class ShoppingCartFragment extends FMAListFragment {
    //region Members
    public static final int LOGIN_CHECKOUT = 0xBABF;

    /**
     * These argument keys double as saved-state keys in onSaveInstanceState, so the cart and
     * booking target are restored under the same names they arrived with.
     */
    public static final String ARG_SERVICES = "ShoppingCart.ARG_SERVICES";
	public static final String ARG_CLASS = "ShoppingCart.ARG_CLASS";
    public static final String ARG_IS_FOR_WAITLIST = "GetClassesFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_APPOINTMENT = "ShoppingCart.ARG_APPOINTMENT";
    public static final String ARG_ENROLLMENT = "ShoppingCart.ARG_ENROLLMENT";

    /**
     * Keys for the three user-choice flags, which only exist in saved state and never come from
     * arguments.
     */
    private static final String SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED = "ShoppingCartFragment.SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED";
    private static final String SAVED_INSTANCE_USE_ACCOUNT_BALANCE = "ShoppingCartFragment.SAVED_INSTANCE_USE_ACCOUNT_BALANCE";
    private static final String SAVED_INSTANCE_PROMO_APPLIED = "ShoppingCartFragment.SAVED_INSTANCE_APPLY_PROMO";

	protected DialogHelper dialogHelper;
	/**
	 * Built in onCreate from the studio locale and region-currency setting; every amount on screen
	 * goes through it.
	 */
	private NumberFormat formatter;
    private Button checkout;
    private Button removeBalance;

    private View taxContainer;
    private TextView taxTotal, total, subtotal, appliedCredit;
    private TextView appliedCreditLabel;
    private TextView subtotalTaxIncluded;
    private EditText promoCode;
    private Button applyPromoCode;

	private ArrayList<Service> selectedServices;

	private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
	private AsyncGetClientAccountBalancesRequest asyncGetClientAccountBalancesRequest;
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
    private AsyncGetPromoForClientWithPromoCodeRequest asyncGetPromoForClientWithPromoCodeRequest;

    private CredentialsManager credentialsManager;

    /**
     * Set true only by a successful balance reply; it keeps onResume from fetching again, and it
     * is reset on any failure so the next resume retries.
     */
    private boolean clientAccountBalanceRetrieved;
    /**
     * Whether the balance is deducted in the displayed total and handed to the card checkout
     * screen; changed by the credit button and by the balance dialog.
     */
    private boolean useAccountBalance;
    /**
     * True when at least one service accepted the last promo tried; it switches the promo button
     * into its remove mode.
     */
    private boolean promoApplied;

	/**
	 * After a successful checkout, the first non-null of classToBook, appointmentToBook and
	 * enrollmentClassScheduleToBook, checked in that order, decides which detail screen opens.
	 */
	private ClassData classToBook;
    private boolean isForWaitlist;
    private Appointment appointmentToBook;

    private ClassSchedule enrollmentClassScheduleToBook;
    //endregion

	//region Lifecycle (Create - Destroy)
	public ShoppingCartFragment() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without arguments these fields stay null; updateUI handles a null cart by showing
			// zero totals.
			selectedServices = (ArrayList<Service>) bundle
					.getSerializable(ARG_SERVICES);
			classToBook = (ClassData) bundle.getSerializable(ARG_CLASS);
            isForWaitlist = bundle.getBoolean(ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) bundle.getSerializable(ARG_APPOINTMENT);
            enrollmentClassScheduleToBook = (ClassSchedule) bundle.getSerializable(ARG_ENROLLMENT);
		}

		dialogHelper = new DialogHelper(getActivity());
        credentialsManager = getFMAApplication().getCredentialsManager();
        // The currency formatter depends on MBO settings already being held by the credentials
        // manager when the fragment is created.
        LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
        formatter = CurrencyHelper.getFormatter(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shoppingcart, container, false);

        taxContainer = v.findViewById(R.id.shoppingcart_taxcontainer);
		taxTotal = (TextView) v.findViewById(R.id.shoppingcart_taxes);
		total = (TextView) v.findViewById(R.id.shoppingcart_total);
		subtotalTaxIncluded = (TextView) v.findViewById(R.id.shoppingcart_tax_included);
		appliedCredit = (TextView) v.findViewById(R.id.shoppingcart_appliedcredit);
		subtotal = (TextView) v.findViewById(R.id.shoppingcart_subtotal);
        appliedCreditLabel = (TextView) v.findViewById(R.id.shoppingcart_appliedcredit_label);
        promoCode = (EditText) v.findViewById(R.id.shoppingcart_promo_code);
        applyPromoCode = (Button) v.findViewById(R.id.apply_promo_button);

		applyPromoCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Once a promo is applied, the button sends an empty code, which checkForPromoCode
                // treats as removal rather than a lookup.
                String stringPromoCode = promoApplied ? "" : promoCode.getText().toString();
                checkForPromoCode(stringPromoCode);
			}
		});

        checkout = (Button) v.findViewById(R.id.checkout_button);
        checkout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                checkoutPressed();
            }
        });

        removeBalance = (Button) v.findViewById(R.id.remove_button);
        FMAButtonHelper.setButtonBackgroundColor(removeBalance, ContextCompat.getColor(getContext(),R.color.cancelAction));
        removeBalance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggling credit only redraws totals locally; no request is made until checkout.
                useAccountBalance = !useAccountBalance;
                updateUI();
            }
        });

        FMAButtonHelper.setButtonBackgroundColor(checkout, ContextCompat.getColor(getContext(), R.color.successAction));

        // Saved state overrides what onCreate read from the arguments. The click listeners above
        // read these fields at click time, so restoring them after the listeners are set is fine.
        if (savedInstanceState != null) {
            clientAccountBalanceRetrieved = savedInstanceState.getBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED);
            useAccountBalance = savedInstanceState.getBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE);
            promoApplied = savedInstanceState.getBoolean(SAVED_INSTANCE_PROMO_APPLIED);
            selectedServices = (ArrayList<Service>) savedInstanceState.getSerializable(ARG_SERVICES);
            classToBook = (ClassData) savedInstanceState.getSerializable(ARG_CLASS);
            isForWaitlist = savedInstanceState.getBoolean(ARG_IS_FOR_WAITLIST);
            enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState.getSerializable(ARG_ENROLLMENT);
            appointmentToBook = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);
        }

        promoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Done action triggers a lookup. Unlike the button, this path does not
                // check promoApplied, so it always looks up the typed code. Returning false leaves
                // the action unconsumed so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String stringPromoCode = textView.getText().toString();
                    checkForPromoCode(stringPromoCode);
                }
                return false;
            }
        });

        ListView list = (ListView) v.findViewById(android.R.id.list);
        // Lets the list scroll inside an enclosing nested-scrolling parent.
        ViewCompat.setNestedScrollingEnabled(list, true);
		return v;
	}

    protected void checkForPromoCode(String promoCode) {
        // A non-empty code triggers a server lookup; an empty one clears promos from every service
        // and redraws without any request.
        hideKeyboard();

        if (promoCode.length() > 0) {
            getPromosWithPromoCode(promoCode);
        } else {
            applyPromoToServices(null);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED, clientAccountBalanceRetrieved);
        outState.putBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE, useAccountBalance);
        outState.putBoolean(SAVED_INSTANCE_PROMO_APPLIED, promoApplied);
        outState.putSerializable(ARG_SERVICES, selectedServices);
        outState.putSerializable(ARG_CLASS, classToBook);
        outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);
        outState.putSerializable(ARG_APPOINTMENT, appointmentToBook);
        outState.putSerializable(ARG_ENROLLMENT, enrollmentClassScheduleToBook);
	}

    /**
     * The anonymous check comes first, so comp and credit checkouts never run for a signed-out
     * user. A zero total is a comp sale. The credit-only branch needs both a balance covering the
     * total and the user's opt-in. Otherwise card checkout is offered unless card payments are
     * disabled, in which case the error says the balance is not enough.
     */
    private void checkoutPressed() {
        Application application = (Application) getActivity().getApplication();
        GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
        boolean disableCCPayments = settings.getDisableCCPayments();
        if (credentialsManager.isAnonymousUser()) {
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CHECKOUT);
        } else if (isCompSale()) {
            executeCompSale();
        } else if (isCreditEnough() && useAccountBalance) {
            executeCheckoutWithEnoughCredit();
        } else if (!disableCCPayments) {
            FragmentActivity parent = getActivity();
            ((MainNavigationActivity) parent).addFragmentToStack(
                    NavigationActivityHelper.getCheckoutFragment(
                            selectedServices , useAccountBalance, classToBook, appointmentToBook, enrollmentClassScheduleToBook)
            );
        } else {
            ApplicationException appException = new ApplicationException(getString(R.string.shoppingcart_account_balance_not_enough));
            dialogHelper.showErrorDialog(appException);
        }
    }

    /**
     * Both paths go through asyncCheckoutShoppingCartCard, which shows a progress dialog; true
     * selects the comp form of the request, which carries no amount.
     */
    private void executeCheckoutWithEnoughCredit() {
        asyncCheckoutShoppingCartCard(false);
    }

    private void executeCompSale() {
        asyncCheckoutShoppingCartCard(true);
    }

    private void updateUI() {
		if (selectedServices != null) {
			// The adapter is rebuilt on every call, and its quantity listener calls updateUI
			// again, so totals follow each quantity change.
			setListAdapter(new ServicesArrayAdapter(getActivity(), credentialsManager, selectedServices,
					new ServicesArrayAdapter.ServiceQuantityControlListener() {
						@Override
						public void quantityControlUpdated(Service service) {
							updateUI();
						}
					}));

			double taxGrandTotal = getTaxTotal();
            double subtotal = getSubTotal();
            // For example, subtotal 20.00 and tax 1.60 give 21.60. A 30.00 balance applies 21.60
            // and shows 0.00 due; a 5.00 balance applies 5.00 and shows 16.60.
            double grandTotal = subtotal + taxGrandTotal;
            double accountBalance = 0;
            double taxIncluded = getTaxIncluded();
            // The balance counts only when a client is stored and the user opted in; otherwise
            // applied credit is 0.
            if (credentialsManager.getClient() != null && useAccountBalance) {
                accountBalance = credentialsManager.getClient().getAccountBalance();
            }

            if (taxIncluded > 0) {
                String subtotalString = String.format("%1$s  %2$s",
                        getString(R.string.shoppingcart_subtotal),
                        getString(R.string.shoppingcart_taxes_included, formatter.format(taxIncluded)));
                subtotalTaxIncluded.setText(subtotalString);
            } else {
                subtotalTaxIncluded.setText(R.string.shoppingcart_subtotal);
            }

            // Applied credit is the smaller of balance and grand total, so the displayed total
            // never goes below zero.
            double appliedCredit = accountBalance > grandTotal ? grandTotal : accountBalance;


            // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
            // tax appears.
            taxContainer.setVisibility(taxGrandTotal > 0 ? View.VISIBLE : View.INVISIBLE);
			taxTotal.setText(formatter.format(taxGrandTotal));
			this.subtotal.setText(formatter.format(subtotal));
            total.setText(formatter.format((grandTotal - appliedCredit)));

            // The credit button is shown whenever the client has a positive balance, whether or
            // not it is currently applied.
            removeBalance.setVisibility(credentialsManager.getClient() != null
                    && credentialsManager.getClient().getAccountBalance() > 0 ? View.VISIBLE : View.INVISIBLE);
            int successActionColor = ContextCompat.getColor(getContext(), R.color.successAction);
            int cancelActionColor = ContextCompat.getColor(getContext(), R.color.cancelAction);
            // Each label is prefixed with an icon glyph name that Iconify renders inside the
            // button text.
            String removeCreditText = String.format("%1$s %2$s", Iconify.IconValue.fa_times_circle.formattedName(), getString(R.string.shoppingcart_remove_applied_credit));
            String applyCreditText = String.format("%1$s %2$s", Iconify.IconValue.fa_plus_circle.formattedName(), getString(R.string.shoppingcart_apply_credit));

            if (useAccountBalance) {
                FMAButtonHelper.setButtonBackgroundColor(removeBalance, cancelActionColor);
                removeBalance.setText(removeCreditText);

                this.appliedCreditLabel.setTextColor(successActionColor);
                this.appliedCredit.setTextColor(successActionColor);
            } else {
                int normalLabelColor = ContextCompat.getColor(getContext(), R.color.serviceLabelNormal);
                FMAButtonHelper.setButtonBackgroundColor(removeBalance, successActionColor);
                removeBalance.setText(applyCreditText);

                appliedCreditLabel.setTextColor(normalLabelColor);
                this.appliedCredit.setTextColor(normalLabelColor);
            }

            // A non-zero credit is shown negated so it reads as a deduction; zero is shown as it
            // is.
            if (appliedCredit == 0) {
                this.appliedCredit.setText(formatter.format(appliedCredit));
            } else {
                this.appliedCredit.setText(formatter.format(-appliedCredit));
            }

			// The promo button reuses the credit button's apply and remove texts. When no promo is
			// applied the code field is cleared, so a failed lookup also wipes what was typed.
			if (promoApplied) {
				FMAButtonHelper.setButtonBackgroundColor(applyPromoCode, cancelActionColor);
				applyPromoCode.setText(removeCreditText);
			} else {
				FMAButtonHelper.setButtonBackgroundColor(applyPromoCode, successActionColor);
				applyPromoCode.setText(applyCreditText);
                promoCode.setText("");
			}
		} else {
			taxTotal.setText(formatter.format(0));
			total.setText(formatter.format(0));
		}
	}

    /**
     * Each service's included tax times quantity is truncated down to cents before summing; for
     * example 0.8333 × 3 = 2.4999 becomes 2.49.
     */
    private double getTaxIncluded() {
        double result = 0;
        for (Service service : selectedServices) {

            double number = service.getTaxIncluded() * service.getQuantity();
            BigDecimal bdNumber = (new BigDecimal(number)).setScale(2, BigDecimal.ROUND_DOWN);
            result += bdNumber.doubleValue();
        }
        return result;
    }

    /**
     * Exact double comparison, so it is true only when subtotal plus tax adds up to exactly 0, as
     * with a cart of free services.
     */
    private boolean isCompSale() {
        return getSubTotal() + getTaxTotal() == 0;
    }

    /**
     * Uses the whole stored balance regardless of useAccountBalance, and is true when the balance
     * is at least the grand total. For example, a 21.60 total with a 25.00 balance gives 21.60 −
     * 21.60 = 0. A zero total is also true here, but checkoutPressed tests comp sale first.
     */
    private boolean isCreditEnough() {
        double grandTotal = getSubTotal() + getTaxTotal();
        double accountBalance = 0;
        if (credentialsManager.getClient() != null) {
            accountBalance = credentialsManager.getClient().getAccountBalance();
        }

        double appliedCredit = accountBalance > grandTotal ? grandTotal : accountBalance;

        return grandTotal - appliedCredit == 0;
    }

	/*
	 * Helpers used text fields
	 */
	private double getTaxTotal() {
		// Accumulated in a double.
		double result = 0;
		// Each line uses the promo price when a promo is attached, otherwise the online price. Its
		// tax is truncated down to cents per line, so 10.00 × 3 at 0.0825 gives 2.475, which
		// becomes 2.47.
		for (Service service : selectedServices) {
            double appliedPrice = service.getOnlinePrice() * service.getQuantity();
            if(service.getAppliedPromo() != null) {
                appliedPrice = service.getPriceWithPromo() * service.getQuantity();
            }

			double number = appliedPrice * service.getTaxRate();
			BigDecimal bdNumber = (new BigDecimal(number)).setScale(2,
					BigDecimal.ROUND_DOWN);
			result += bdNumber.doubleValue();
		}
		return result;
	}

    private double getSubTotal() {
        // Double accumulation as in getTaxTotal. No per-service truncation is done here.
        double result = 0;
        for (Service service : selectedServices) {
            // Uses the same promo-or-online price rule as getTaxTotal, so the subtotal and tax
            // describe the same prices.
            double appliedPrice = service.getOnlinePrice() * service.getQuantity();
            if(service.getAppliedPromo() != null) {
                appliedPrice = service.getPriceWithPromo() * service.getQuantity();
            }
            result += appliedPrice;
        }
        return result;
    }
	//endregion

	//region Lifecycle (Resume - Pause)
	@Override
	public void onResume() {
		super.onResume();

		// Redraws before fetching so the cart shows under the progress dialog. The balance is
		// fetched only for a paid cart that has not yet had a successful balance reply.
		updateUI();
		if (!clientAccountBalanceRetrieved && getSubTotal() > 0) {
			getAsyncGetClientAccountBalancesRequest();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending lookups are cancelled and their references dropped so their callbacks do not run
		// on a paused fragment. A cancelled balance fetch leaves clientAccountBalanceRetrieved
		// false, so the next onResume starts it again.
		if (asyncGetClientAccountBalancesRequest != null) {
			asyncGetClientAccountBalancesRequest.cancel();
			asyncGetClientAccountBalancesRequest = null;
		}

        if (asyncAddClientsToClassesRequest != null) {
            asyncAddClientsToClassesRequest.cancel();
            asyncAddClientsToClassesRequest = null;
        }

        if(asyncGetPromoForClientWithPromoCodeRequest != null) {
            asyncGetPromoForClientWithPromoCodeRequest.cancel();
            asyncGetPromoForClientWithPromoCodeRequest = null;
        }

		dialogHelper.hideModalProgressDialog();
	}
	//endregion

	//region Lifecycle Callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        switch(requestCode) {
            case LOGIN_CHECKOUT:
                // After a successful login, the tabs are refreshed and checkout is retried, now
                // passing the anonymous check; other results are ignored.
                if (resultCode == Activity.RESULT_OK) {
                    activity.updateMenuTabs();
                    checkoutPressed();
                }
                break;
        }
    }
    //endregion

	//region AsyncGetClientAccountBalanceRequest Methods
	private void getAsyncGetClientAccountBalancesRequest() {
		// Cancelling any earlier request keeps at most one balance fetch in flight.
		if (asyncGetClientAccountBalancesRequest != null) {
			asyncGetClientAccountBalancesRequest.cancel();
		}

		asyncGetClientAccountBalancesRequest = new AsyncGetClientAccountBalancesRequest(
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Timber.d("GetClientsRequest error=" + error);
                        clientAccountBalanceRetrieved = false;
						asyncGetClientAccountBalancesRequest = null;
						dialogHelper.hideModalProgressDialog();
						dialogHelper.showConnectionErrorDialog();
					}
				},
				new Response.Listener<GetClientAccountBalancesResponse>() {
					@Override
					public void onResponse(GetClientAccountBalancesResponse response) {
						dialogHelper.hideModalProgressDialog();
						Timber.d("GetClientsRequest response=" + response);
						asyncGetClientAccountBalancesRequest = null;

						// On success, the stored client's balance is updated, or the returned
						// client is stored if none exists. A positive balance prompts the user; a
						// zero balance forces credit off.
						if (response.isSuccess()) {
							Client storedClient = credentialsManager.getClient();
                            Double balance = response.getClient().getAccountBalance();
                            String balanceString = formatter.format(balance);
                            clientAccountBalanceRetrieved = true;

                            if (storedClient != null) {
								storedClient.setAccountBalance(balance);
							} else {
                                credentialsManager.setClient(response.getClient());
                            }

                            if (balance > 0) {
                                String title = getString(R.string.shoppingcart_account_balance_available_title);
                                String message = getString(R.string.shoppingcart_account_balance_available_alert,  balanceString);

                                dialogHelper.showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button opts in; any other button turns
                                        // credit use off, and the totals are redrawn either way.
                                        useAccountBalance = which == android.content.DialogInterface.BUTTON_POSITIVE;
                                        updateUI();
                                    }
                                });
                            } else {
                                useAccountBalance = false;
                            }
						} else {
                            clientAccountBalanceRetrieved = false;
                        }
					}
				});

		// The progress dialog is shown before execute, and both callbacks hide it.
		dialogHelper.showModalProgressDialog(
				R.string.getclasses_retrieving_account_balance);
		asyncGetClientAccountBalancesRequest.execute();
	}
	//endregion

	//region AsyncCheckoutShoppingCartRequest Methods
	protected void asyncCheckoutShoppingCartCard(boolean isCompSale) {
		// An override of 0 makes the overload compute the amount locally from the cart.
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
        asyncCheckoutShoppingCartCard(isCompSale, 0.0d);
	}

    protected void asyncCheckoutShoppingCartCard(final boolean isCompSale, double overrideCalculatedValue) {
        Application application = (Application) getActivity().getApplication();
        GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
        boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();
        boolean sendEmailPreference;

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String prefCalendarReminder = getString(R.string.preference_key_email_confirmation);
        // The email confirmation preference defaults to true when the user never set it.
        sendEmailPreference = preference.getBoolean(prefCalendarReminder, true);

        final Runnable runnable;
        // Picks where to go after a successful checkout: pop to the root and open the booked
        // item's detail, or, with no target, just pop to the root.
        if (classToBook != null) {
            runnable = new Runnable() {
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getClassDetailFragment(classToBook));
                }
            };
        } else if (appointmentToBook != null) {
            runnable = new Runnable() {
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(appointmentToBook));
                }
            };
        } else if (enrollmentClassScheduleToBook != null) {
            runnable = new Runnable() {
                public void run() {
                    MainNavigationActivity parent = (MainNavigationActivity) getActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper.getEnrollmentDetailFragment(enrollmentClassScheduleToBook));
                }
            };
        } else {
            runnable = null;
        }

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d("CheckoutShoppingCart error=" + error);
                asyncCheckoutShoppingCartRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };

        // Logs the reply status and the comp flag to Flurry along with the signed-in user's id,
        // whether or not checkout succeeded.
        Response.Listener<CheckoutShoppingCartResponse> successListener = new Response.Listener<CheckoutShoppingCartResponse>() {
            @Override
            public void onResponse(CheckoutShoppingCartResponse response) {
                Timber.d("CheckoutShoppingCart response="
                        + response);
                asyncCheckoutShoppingCartRequest = null;
                Map<String, String> parameters = ((Application) getActivity()
                        .getApplication()).getFlurryParameters();
                parameters.put("clientID", String.valueOf(MBAuth.getUser()
                        .getId()));
                parameters.put("API response Status",
                        response.getStatus());
                parameters.put("UseAccountBalance",
                        String.valueOf(!isCompSale));
                parameters.put("isComp-a-Sale", String.valueOf(isCompSale));

                FlurryAgent.logEvent("CheckoutShoppingCartWithClient",
                        parameters);

                if (response.isSuccess()) {
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showSuccessDialog(
                            getString(R.string.checkout_success), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Navigation runs only for the neutral button of the success
                                    // dialog.
                                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        if (runnable != null) {
                                            runnable.run();
                                        } else {
                                            ((MainNavigationActivity) getActivity()).popFragmentStackToRoot();
                                        }
                                    }
                                }
                            });
                } else if (response.getHumanizedMessageResource() != R.string.empty_message) {
                    dialogHelper.hideModalProgressDialog();
                    ApplicationException appException = new ApplicationException(getString(response.getHumanizedMessageResource()));
                    dialogHelper.showErrorDialog(appException);
                } else if (response.getPennyDiff() > 0 ) {
                    // A positive penny difference resends the checkout with the server's amount as
                    // the override. The progress dialog stays up, and this repeats as long as
                    // replies carry one.
                    double valueNeeded = response.getPennyDiff();
                    asyncCheckoutShoppingCartCard(isCompSale, valueNeeded);
                } else {
                    dialogHelper.hideModalProgressDialog();
                    ApplicationException appException = new ApplicationException(response.getMessage());
                    dialogHelper.showErrorDialog(appException);
                }
            }
        };
        Client client = application.getCredentialsManager().getClient();
        // With no stored client, a balance of 0 is sent; both request forms carry the balance.
        Double accountBalance = client != null ? client.getAccountBalance() : 0;

        // A comp sale sends no amount. Otherwise the grand total before credit is sent as a
        // string, for example 20.00 subtotal + 1.60 tax gives "21.6", or the amount the server
        // asked for after a penny-difference reply.
        if (isCompSale) {
            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(selectedServices,
                    sendLocationIDOnCheckout, sendEmailPreference, accountBalance, errorListener, successListener);
        } else {
            double taxGrandTotal = getTaxTotal();
            // A positive override replaces the locally computed subtotal plus tax.
            double grandTotal = overrideCalculatedValue > 0 ? overrideCalculatedValue : getSubTotal() + taxGrandTotal;

            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                    selectedServices, String.valueOf(grandTotal),
                    sendLocationIDOnCheckout, sendEmailPreference, accountBalance, errorListener, successListener);
        }

        asyncCheckoutShoppingCartRequest.execute();
    }

    //endregion

    //region Promo Methods
    private boolean applyPromoToServices(MBOPromo promo) {
        // promoApplied is reset, then the promo is offered to every service. The call sits before
        // the OR so it is not short-circuited and each service gets it. A null promo clears them
        // all, and the screen is redrawn before the result is returned.
        promoApplied = false;
        if (selectedServices != null) {
            for (Service service : selectedServices) {
                promoApplied = service.applyPromo(promo) || promoApplied;

            }
        }
        updateUI();
        return promoApplied;
    }
    //endregion

    //region AsyncGetPromoForClientWithPromoCodeRequest Methods
    private void getPromosWithPromoCode(String promoCode) {
        // Cancelling the earlier lookup keeps only the latest code's reply in play.
        if(asyncGetPromoForClientWithPromoCodeRequest != null) {
            asyncGetPromoForClientWithPromoCodeRequest.cancel();
        }

        String clientID = credentialsManager.getClientId();
        // Without a client id, no request is sent: a connection error is shown and promos are
        // cleared.
        if(TextUtils.isEmpty(clientID)) {
            dialogHelper.hideModalProgressDialog();
            asyncGetPromoForClientWithPromoCodeRequest = null;
            dialogHelper.showConnectionErrorDialog();
            applyPromoToServices(null);
        } else {
            asyncGetPromoForClientWithPromoCodeRequest = new AsyncGetPromoForClientWithPromoCodeRequest(
                    clientID, promoCode,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialogHelper.hideModalProgressDialog();
                            asyncGetPromoForClientWithPromoCodeRequest = null;
                            dialogHelper.showErrorDialog(error);
                            applyPromoToServices(null);
                        }
                    },
                    new Response.Listener<GetPromoForClientWithPromoCodeResponse>() {
                        @Override
                        public void onResponse(
                                GetPromoForClientWithPromoCodeResponse response) {
                            dialogHelper.hideModalProgressDialog();
                            asyncGetPromoForClientWithPromoCodeRequest = null;

                            if (response.isSuccess() && response.getMBOPromos().size() > 0) {

                                // This local flag shadows the field. Promos are tried in order
                                // until one applies; after that the short-circuit skips
                                // applyPromoToServices for the rest. For example, with [A, B], if
                                // A matches no service and B matches one, both are tried and the
                                // result is true.
                                boolean promoApplied = false;
                                for(MBOPromo promo : response.getMBOPromos()) {
                                    if(!promoApplied && !applyPromoToServices(promo)) {
                                        promoApplied = false;
                                    } else {
                                        promoApplied = true;
                                    }
                                }

                                // None of the returned promos matched any service in the cart.
                                if(!promoApplied) {
                                    ApplicationException appException = new ApplicationException(getString(R.string.shoppingcart_promo_code_no_matched));
                                    dialogHelper.showErrorDialog(appException);
                                }
                            } else {
                                // A failed reply or an empty promo list reports the code as not
                                // found and clears promos.
                                ApplicationException appException = new ApplicationException(getString(R.string.shoppingcart_promo_code_not_found));
                                dialogHelper.showErrorDialog(appException);
                                applyPromoToServices(null);
                            }
                        }
                    }
            );
            // The progress dialog is shown before execute, and each callback hides it.
            dialogHelper.showModalProgressDialog();
            asyncGetPromoForClientWithPromoCodeRequest.execute();
        }
    }
    //endregion
}
