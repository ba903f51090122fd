/*
 * Shows the signed-in client's stored credit card and lets the user submit a new one. initialSetup
 * fills the billing fields from the client held by the CredentialsManager, then fetches the stored
 * card and shows a summary of it. The expiry date can only be set through a month/year picker,
 * whose callback validates it and records the chosen month and year. The update button checks the
 * form and then sends an add-or-update client request carrying the new card. Each of the three
 * request fields holds at most one in-flight request; a new request cancels the old one, and
 * onPause cancels all of them.
 */
package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.CreditCardHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ProfileUpdateCCFragment extends ProfileAbstractFragment {

    /**
     * Formats the chosen expiry for display as two-digit month, a slash, then four-digit year.
     */
    private final SimpleDateFormat formatterYYYYMM = new SimpleDateFormat("MM/yyyy");
    private EditText cardNumber, cardHolderName, cardExpirationDate,
            billingAddress, city, postalCode;
    private TextView storedCCInfo;
    private Button updateButton;
    private AsyncGetClientsRequest asyncGetClientsRequest;
    private AsyncValidateLoginRequest asyncValidateLoginRequest;
    private AsyncAddOrUpdateClientRequest  asyncAddOrUpdateClientsRequest;
    private DialogHelper dialogHelper;
    /**
     * Last day of the expiry month, set either by the picker or from the stored card; it is not
     * sent with the update.
     */
    private Calendar expirationDateCal;

    /**
     * Vars used when submitting the credit card update.
     */
    private String selectedExpDateMonth, selectedExpDateYear;

    /**
     * Creates the dialog helper here so that onPause, the click handlers and the request callbacks
     * can rely on it being non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_update_cc, container, false);

        storedCCInfo = (TextView) v.findViewById(R.id.stored_cc_info);
        updateButton = (Button) v.findViewById(R.id.update);
        cardNumber = (EditText) v.findViewById(R.id.card_number);
        cardHolderName = (EditText) v.findViewById(R.id.cardholder_name);
        cardExpirationDate = (EditText) v.findViewById(R.id.expiration_date);
        billingAddress = (EditText) v.findViewById(R.id.billing_address);
        city = (EditText) v.findViewById(R.id.city);
        postalCode = (EditText) v.findViewById(R.id.postal_code);

        // Not focusable, so the keyboard cannot be used to type a date; taps reach the click
        // listener below, which opens the picker instead.
        cardExpirationDate.setFocusable(false);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCCOnFile();
            }
        });

        cardExpirationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelper.showExpDatePickerDialog(R.string.checkout_hint_cc_expiration, mDateSetListener);
            }
        });

        FMAButtonHelper.setButtonBackgroundColor(
                updateButton, ContextCompat.getColor(getContext(), R.color.successAction));

        return v;
    }

    /**
     * Fill the billing fields from the stored client data and clear the card fields.
     */
    private void updateFieldsWithMBOClientData() {
        // Relies on the credentials manager already holding a client; a null client would throw
        // here.
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        Client mboClient = credentialsManager.getClient();

        cardHolderName.setText(String.format("%1$s %2$s", mboClient.getFirstName(), mboClient.getLastName()));
        billingAddress.setText(mboClient.getAddressLine1());
        city.setText(mboClient.getCity());
        postalCode.setText(mboClient.getPostalCode());

        // Card number and expiry are cleared on every refresh, but the selected month and year
        // fields keep their old values.
        cardNumber.setText(null);
        cardExpirationDate.setText(null);
    }

    @Override
    public void initialSetup() {
        // Update client contact fields with given client data.
        updateFieldsWithMBOClientData();

        asyncGetClientStoredCard();
    }

    /**
     * Cancels and forgets every pending request so that no callback touches the views after the
     * fragment leaves the screen, then closes any progress dialog left open.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }
        if (asyncValidateLoginRequest != null) {
            asyncValidateLoginRequest.cancel();
            asyncValidateLoginRequest = null;
        }
        if (asyncAddOrUpdateClientsRequest != null) {
            asyncAddOrUpdateClientsRequest.cancel();
            asyncAddOrUpdateClientsRequest = null;
        }
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Takes a zero-based Calendar month and returns the last day of that month, so a card counts
     * as valid through its whole expiry month; for example month 1 in a leap year gives day 29.
     */
    private static Calendar expirationToCal(int month, int year) {
        Calendar calendar = new GregorianCalendar(year, month, 1);
        calendar.set(Calendar.DAY_OF_MONTH,
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    /**
     * The day argument is ignored; only month and year matter for a card expiry.
     */
    private void changeDate(int day, int month, int year) {
        // Assigned before the check, so a rejected date still replaces the previous value.
        this.expirationDateCal = expirationToCal(month, year);

        // Compares against the end of the current month, so choosing the current month is accepted
        // (equal is not before) and only earlier months raise the alert.
        if(this.expirationDateCal.before(expirationToCal(Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR)))) {
            dialogHelper.showAlertDialog(android.R.string.dialog_alert_title, R.string.dialog_expiration_date_invalid);
        } else {
            cardExpirationDate.setText(formatterYYYYMM.format(expirationDateCal.getTime()));
            // The picker's month is zero-based; adding one gives the one-based month sent to the
            // server, so index 0 becomes "1".
            selectedExpDateMonth = Integer.toString(month + 1);
            selectedExpDateYear = Integer.toString(year);
        }

    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    changeDate(dayOfMonth, monthOfYear, year);
                }
            };

    /**
     * Only the card number and the expiry are checked here; the holder name and address fields are
     * sent as entered.
     */
    protected void updateCCOnFile() {
        hideKeyboard();

        StringBuilder errorStringBuilder = new StringBuilder();

        // An empty number gets its own message, and the Luhn check only runs on a non-empty
        // number, so at most one card-number error is reported.
        if (cardNumber.getText().toString().trim().length() == 0) {
            if (errorStringBuilder.length() > 0)
                errorStringBuilder.append("\n");
            errorStringBuilder.append(getString(R.string.profile_update_cc_card_error));
        } else if (!CreditCardHelper.luhnTest(cardNumber.getText().toString().trim())) {
            if (errorStringBuilder.length() > 0)
                errorStringBuilder.append("\n");
            errorStringBuilder.append(getString(R.string.checkout_cc_number_invalid));
        }

        // Within this code the expiry text is only filled in by changeDate, together with the
        // selected month and year, so a non-empty field means those values exist.
        if (cardExpirationDate.getText().toString().trim().length() == 0) {
            if (errorStringBuilder.length() > 0)
                errorStringBuilder.append("\n");
            errorStringBuilder.append(getString(R.string.dialog_expiration_date_invalid));
        }

        // All errors found are joined with newlines and shown together in one dialog; the request
        // is only sent when none were found.
        if (errorStringBuilder.length() > 0) {
            ApplicationException e = new ApplicationException(errorStringBuilder.toString());
            dialogHelper.showErrorDialog(e);
        } else {
            execAsyncAddOrUpdateClientRequest();
        }
    }

    private void asyncGetClientStoredCard() {
        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
        }

        // Both callbacks clear the request field and hide the progress dialog that is shown just
        // before execute.
        asyncGetClientsRequest = new AsyncGetClientsRequest(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d("GetClientsRequest error=" + error);
                // A failed lookup shows the no-card text before the error dialog.
                updateStoredCCInfo(null);
                asyncGetClientsRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showErrorDialog(error);
            }
        }, new Response.Listener<GetClientsResponse>() {
            @Override
            public void onResponse(GetClientsResponse response) {

                dialogHelper.hideModalProgressDialog();
                Timber.d("GetClientsRequest response=" + response);
                asyncGetClientsRequest = null;

                ClientCreditCard clientCC = null;
                // An unsuccessful response is treated the same as having no card on file.
                if (response.isSuccess()) {
                    clientCC = response.getClient().getClientCreditCard();
                }
                updateStoredCCInfo(clientCC);
            }
        }, true);

        dialogHelper.showModalProgressDialog(R.string.checkout_retrieving_user_info);
        asyncGetClientsRequest.execute();
    }

    /**
     * Update the view to show the results of the stored credit card info.
     */
    protected void updateStoredCCInfo(ClientCreditCard clientCC) {
        if (clientCC != null) {
            try {
                // The stored month is one-based, hence the minus one; if either part is not a
                // number, the previous expirationDateCal is kept and the summary is still shown.
                int month = Integer.parseInt(clientCC.getExpMonth());
                int year = Integer.parseInt(clientCC.getExpYear());
                expirationDateCal = expirationToCal(month - 1, year);
            } catch (NumberFormatException e) {
                // just ignore the exp date else.
            }

            // The summary is two lines: the name on the card, then type, last four digits and
            // expiry.
            String nameOnCard = getString(R.string.stored_cc_info_name_on_card, clientCC.getCardHolder());
            String info = getString(R.string.stored_cc_info, clientCC.getCardType(), clientCC.getLastFour(),
                    clientCC.getExpMonth(), clientCC.getExpYear());

            storedCCInfo.setText(nameOnCard + "\n" + info);
        }
        else
            storedCCInfo.setText(R.string.profile_update_cc_no_card);
    }

    /**
     * Execute the update client request to store the entered credit card.
     */
    public void execAsyncAddOrUpdateClientRequest() {

        // Only the newest update request is kept; starting one cancels any still pending.
        if (asyncAddOrUpdateClientsRequest != null) {
            asyncAddOrUpdateClientsRequest.cancel();
        }

        Client updateClientCC = new Client();
        //Identify the client to update
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        String currentClientID = credentialsManager.getClientId();
        // Only the client id and the card are set, which identifies the client to update.
        updateClientCC.setId(currentClientID);

        //Build credit card object
        ClientCreditCard ccInfo = new ClientCreditCard();
        //Set credit card properties
        ccInfo.setExpMonth(selectedExpDateMonth);
       ccInfo.setExpYear(selectedExpDateYear);
        // The last-four field receives the whole entered card number text.
        ccInfo.setLastFour(cardNumber.getText().toString());

        ccInfo.setCardHolder(cardHolderName.getText().toString());
        ccInfo.setAddress(billingAddress.getText().toString());
        ccInfo.setCity(city.getText().toString());
        ccInfo.setPostalCode(postalCode.getText().toString());

        //Set credit card info on client object
        updateClientCC.setClientCreditCard(ccInfo);

        Map<String, String> params = new HashMap<>();
        // The params map holds a single ClientCreditCard entry with an empty value and is handed
        // to the request as given.
        params.put("ClientCreditCard", "");

        asyncAddOrUpdateClientsRequest = new AsyncAddOrUpdateClientRequest(updateClientCC, params,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.d("AddOrUpdateClientRequest error=" + error);
                        asyncAddOrUpdateClientsRequest = null;
                        dialogHelper.showErrorDialog(error);
                    }
                }, new Response.Listener<AddOrUpdateClientResponse>() {
            @Override
            public void onResponse(AddOrUpdateClientResponse response) {
                Timber.d("AddOrUpdateClientRequest response=" + response);

                // On success the fields are refreshed and the fragment stack is popped only after
                // the user dismisses the dialog; the cast needs the host to be a
                // MainNavigationActivity.
                if (response.isSuccess()) {
                    dialogHelper.showSuccessDialog(getString(R.string.profile_updatemyinfo_success),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //update client contact data
                                    updateFieldsWithMBOClientData();

                                    //pop back to profile landing page
                                    ((MainNavigationActivity) getActivity()).popFragmentStack(MainNavigationActivity.FRAGMENT_SUCCESS);
                                }
                            });
                } else {
                    // Starts from the response's generic message; a first client message
                    // containing "required" replaces it with the missing-fields text.
                    String errorMsg = getString(response.getHumanizedMessageResource());

                    // This reads the first message of the returned client, if there is a client
                    // with at least one message.
                    String errorDetails = null;
                    if (response.getClient() != null && response.getClient().getMessages() != null
                            && !response.getClient().getMessages().isEmpty())
                        errorDetails = response.getClient().getMessages().get(0);
                    //check if required fields cause of error
                    if (!TextUtils.isEmpty(errorDetails) && errorDetails.contains("required"))
                        errorMsg = getString(R.string.profile_missing_required_fields);

                    ApplicationException e = new ApplicationException(getString(R.string.profile_updatemyinfo_error_updating, errorMsg));
                    dialogHelper.showErrorDialog(e);
                }

                // Cleared after either outcome so the next submit does not cancel a finished
                // request.
                asyncAddOrUpdateClientsRequest = null;
            }
        });
        asyncAddOrUpdateClientsRequest.execute();
    }

}
