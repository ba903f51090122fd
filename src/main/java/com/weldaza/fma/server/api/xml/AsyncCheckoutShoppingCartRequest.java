/*
 * Builds the sale that pays for the cart. Each of the four constructors picks a payment mode by
 * filling a CheckoutParam: new card, stored card, account balance only, or comp. The two card
 * constructors add their card fields through newCardParam or storedCardParam. buildSoapMessage
 * lists the cart lines that have a positive quantity, then the payments. A comp sale gets an empty
 * comp block. Otherwise the sale gets a debit from the account balance, capped at the total, plus
 * a card part for whatever is left. The client ID is read from the credentials manager when the
 * message is built. The parser reads only PennyDiff.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Buys the services in the cart for the signed-in client.
 */
public class AsyncCheckoutShoppingCartRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.CheckoutParam, CheckoutShoppingCartResponse> {
    private static final String ACTION = "CheckoutShoppingCart";

    /**
     * Pays with a new credit card.
     *
     * @param amount the cart total before the account balance is used
     */
    public AsyncCheckoutShoppingCartRequest(String cardNumber, String cardHolder, String postalCode, String expMonth,
            String expYear, ArrayList<Service> services, String amount, boolean useAccountBalance,
            boolean sendLocationId, boolean sendEmail, Double accountBalance, Response.ErrorListener errorListener, Response.Listener<CheckoutShoppingCartResponse> listener) {
        // newCardParam fills the card fields on the freshly built param before it reaches super.
        // comp is passed as false.
        super(SoapMessageBuilder.SALE_SERVICE, newCardParam(cardNumber, cardHolder, postalCode, expMonth, expYear,
                new SoapMessageBuilder.CheckoutParam(services, amount, useAccountBalance, accountBalance, sendLocationId, sendEmail, false)),
                errorListener, listener);
    }

    /**
     * Pays with the client's stored credit card.
     */
    public AsyncCheckoutShoppingCartRequest(String lastFour, ArrayList<Service> services, String amount,
            boolean useAccountBalance, boolean sendLocationId, boolean sendEmail, Double accountBalance, Response.ErrorListener errorListener,
            Response.Listener<CheckoutShoppingCartResponse> listener) {
        // Only lastFour is set on the param, so buildSoapMessage takes the StoredCardInfo branch
        // as long as no new card number is present.
        super(SoapMessageBuilder.SALE_SERVICE, storedCardParam(lastFour, new SoapMessageBuilder.CheckoutParam(services, amount,
                useAccountBalance, accountBalance, sendLocationId, sendEmail, false)), errorListener, listener);
    }

    /**
     * Pays with the client's account balance only.
     */
    public AsyncCheckoutShoppingCartRequest(ArrayList<Service> services, String amount, boolean sendLocationId,
            boolean sendEmail, Double accountBalance, Response.ErrorListener errorListener, Response.Listener<CheckoutShoppingCartResponse> listener) {
        // useAccountBalance is forced to true and no card field is set here. The payment is
        // therefore the DebitAccountInfo part alone, and only when the balance is positive.
        super(SoapMessageBuilder.SALE_SERVICE, new SoapMessageBuilder.CheckoutParam(services, amount, true, accountBalance, sendLocationId,
                sendEmail, false), errorListener, listener);
    }

    /**
     * A comp sale: nothing to pay.
     */
    public AsyncCheckoutShoppingCartRequest(ArrayList<Service> services, boolean sendLocationId, boolean sendEmail,
            Double accountBalance, Response.ErrorListener errorListener, Response.Listener<CheckoutShoppingCartResponse> listener) {
        // amount is null and comp is true, so buildSoapMessage writes an empty CompInfo and never
        // reads amount, the balance or any card field.
        super(SoapMessageBuilder.SALE_SERVICE, new SoapMessageBuilder.CheckoutParam(services, null, false, accountBalance, sendLocationId,
                sendEmail, true), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.CheckoutParam params) {
        SoapMessageBuilder builder = new SoapMessageBuilder(ACTION, gymCredentials, params.sendLocationId)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .open("CartItems");
        // Each service with a quantity of at least 1 becomes one CartItem, in list order, carrying
        // its applied promotion code.
        for (Service service : params.services) {
            // The cart's totals leave out a line taken down to 0, and so does the sale.
            if (service.getQuantity() < 1) {
                continue;
            }
            builder.open("CartItem")
                    .add("ServiceID", service.getServiceID())
                    .add("Quantity", service.getQuantity())
                    .add("PromotionCode", service.getAppliedPromo())
                    .close("CartItem");
        }
        builder.close("CartItems").open("Payments");
        // A comp sale sends no amounts: the CompInfo block stands in for every other payment part.
        if (params.comp) {
            builder.open("CompInfo").close("CompInfo");
        } else {
            // A null amount counts as 0. Text that is not a number makes Double.parseDouble throw
            // NumberFormatException while the message is being built.
            double total = params.amount != null ? Double.parseDouble(params.amount) : 0;
            // The account balance pays first, at most the total; a card pays the rest.
            double credit = 0;
            // Example: with a total of 50.00 and a balance of 20, credit is 20 and the card pays
            // 30.00. With a balance of 80, credit is capped at 50 and the card pays 0.00. If the
            // flag is off, or the balance is null, zero or negative, credit stays 0 and the card
            // pays the whole total.
            if (params.useAccountBalance && params.accountBalance != null && params.accountBalance > 0) {
                credit = Math.min(params.accountBalance, total);
            }
            // The debit part is written only when some balance is actually used.
            if (credit > 0) {
                builder.open("DebitAccountInfo").add("Amount", money(credit)).close("DebitAccountInfo");
            }
            // A new card number wins over a stored card when both are set. If neither is set, only
            // the debit part, if any, goes out.
            if (params.cardNumber != null) {
                builder.open("CreditCardInfo")
                        .add("CreditCardNumber", params.cardNumber)
                        .add("BillingName", params.cardHolder)
                        .add("BillingPostalCode", params.postalCode)
                        .add("ExpMonth", params.expMonth)
                        .add("ExpYear", params.expYear)
                        .add("Amount", money(total - credit))
                        .close("CreditCardInfo");
            } else if (params.lastFour != null) {
                builder.open("StoredCardInfo")
                        .add("LastFour", params.lastFour)
                        .add("Amount", money(total - credit))
                        .close("StoredCardInfo");
            }
        }
        // SendEmail is added after Payments has been closed, so it sits beside Payments rather
        // than inside it.
        return builder.close("Payments").add("SendEmail", params.sendEmail).build();
    }

    @Override
    protected BaseMindBodyResponseParser<CheckoutShoppingCartResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<CheckoutShoppingCartResponse>(ACTION + "Result") {
            @Override
            protected CheckoutShoppingCartResponse createResponse() {
                return new CheckoutShoppingCartResponse();
            }

            @Override
            protected void parseResult(Element result, CheckoutShoppingCartResponse response) {
                Double pennyDiff = doubleValue(result, "PennyDiff");
                // A missing PennyDiff is recorded as 0 rather than null.
                response.setPennyDiff(pennyDiff != null ? pennyDiff : 0);
            }
        };
    }

    /**
     * Sets the fields on the given param and returns that same object. This lets the whole setup
     * run inside the super(...) call, which must be the constructor's first statement.
     */
    private static SoapMessageBuilder.CheckoutParam newCardParam(String cardNumber, String cardHolder, String postalCode, String expMonth,
            String expYear, SoapMessageBuilder.CheckoutParam param) {
        param.cardNumber = cardNumber;
        param.cardHolder = cardHolder;
        param.postalCode = postalCode;
        param.expMonth = expMonth;
        param.expYear = expYear;
        return param;
    }

    /**
     * Sets only lastFour and returns the same param, for the same reason as newCardParam.
     */
    private static SoapMessageBuilder.CheckoutParam storedCardParam(String lastFour, SoapMessageBuilder.CheckoutParam param) {
        param.lastFour = lastFour;
        return param;
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale. %.2f rounds half up
     * to two places, so 29.999 gives "30.00" and 30 gives "30.00".
     */
    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
