/*
 * Represents one stored payment method deserialized with Gson. Its card, gift-card and balance
 * details live in named metadata templates rather than in fields. Lookup helpers find the first
 * template with a given name and read a key from it through CartItemUtil, and the typed getters
 * build on them. getUniqueIdentifier combines these values according to Type and drives equality.
 * Parsed dates are cached in transient fields, which Java serialization and, by default, Gson
 * skip.
 */
package com.galrelor.domain.pos.payments;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.galrelor.connect.utils.PaymentUtils;
import com.galrelor.connect.utils.TimeUtils;
import com.galrelor.domain.checkout.CreditCardType;
import com.galrelor.domain.deserializer.GsonDateDeserializer;
import com.galrelor.domain.pos.ItemLink;
import com.galrelor.domain.pos.ItemMetadataTemplate;
import com.galrelor.domain.pos.ItemOption;
import com.galrelor.domain.pos.ItemRule;
import com.galrelor.domain.pos.util.CartItemUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import timber.log.Timber;

public class PaymentMethod implements Serializable {
    private static final long serialVersionUID = -3440908234867651341L;

    /**
     * Keys read from the Balance template by getBalanceType, getBalance and getLastUpdated.
     */
    public static final String BALANCETYPE_KEY = "Type";
    public static final String BALANCE_KEY = "Balance";
    public static final String LAST_UPDATED_KEY = "LastUpdated";

    @SerializedName("Name")
    public String Name;

    @SerializedName("Description")
    public String Description;

    @SerializedName("Type")
    public String Type;

    @SerializedName("Id")
    public String Id;

    @SerializedName("Image")
    public String Image;

    @SerializedName("PaymentMethodTypeId")
    public Integer PaymentMethodTypeId;

    /**
     * Stays 0 unless set from JSON or by assignBillingInfoItemIds on the cart.
     */
    @SerializedName("BillingInfoItemId")
    private long billingInfoItemId;

    @SerializedName("SubscriberName")
    private String subscriberName;

    /**
     * Cache filled by getExpirationDate.
     */
    private transient Date expirationDate;

    private transient String imageUrl;

    /**
     * Cache filled lazily by getLastUpdated for exchange cards.
     */
    private transient Date lastUpdated;
    public ItemRule[] Rules;
    public ItemOption[] Options;
    public ItemLink[] Links;
    public ItemMetadataTemplate[] Templates;

    private String getValueFromSecurePaymentTemplate(String key) {
        String result = null;

        // Takes the first template named "SecurePayment", ignoring case, and returns null if none
        // exists. Templates is iterated directly, so it must be non-null; the other template
        // helpers work the same way with their own names.
        for (ItemMetadataTemplate itemMetadataTemplate : Templates) {
            if (itemMetadataTemplate.Name.equalsIgnoreCase("SecurePayment")) {
                result = CartItemUtil.getValueFromTemplate(itemMetadataTemplate,
                        key);
                break;
            }
        }

        return result;
    }

    public String getValueFromBalanceTemplate(String key) {
        String result = null;

        for (ItemMetadataTemplate itemMetadataTemplate : Templates) {
            if (itemMetadataTemplate.Name.equalsIgnoreCase("Balance")) {
                result = CartItemUtil.getValueFromTemplate(itemMetadataTemplate, key);
                break;
            }
        }

        return result;
    }

    public String getValueFromGiftCardTemplate(String key) {
        String result = null;

        for (ItemMetadataTemplate itemMetadataTemplate : Templates) {
            if (itemMetadataTemplate.Name.equalsIgnoreCase("GiftCardPayment")) {
                result = CartItemUtil.getValueFromTemplate(itemMetadataTemplate, key);
                break;
            }
        }

        return result;
    }

    public String getValueFromCreditCardTemplate(String key) {
        String result = null;

        for (ItemMetadataTemplate itemMetadataTemplate : Templates) {
            if (itemMetadataTemplate.Name.equalsIgnoreCase("CreditCard")) {
                result = CartItemUtil.getValueFromTemplate(itemMetadataTemplate, key);
                break;
            }
        }

        return result;
    }

    public Double getBalance() {
        Double result = null;
        // Only gift and exchange cards carry a balance; other types return null.
        if (isExchangeCard() || isGiftCard()) {
            try {
                // parseDouble throws on a missing (null) or non-numeric value, and the catch turns
                // that into 0; e.g. "12.50" yields 12.5.
                result = Double.parseDouble(getValueFromBalanceTemplate(BALANCE_KEY));
            } catch (Exception e) {
                result = 0d;
            }
        }

        return result;
    }

    public boolean isCreditCard() {
        return Type.equalsIgnoreCase("CreditCard");
    }

    public boolean isGiftCard() {
        return Type.equalsIgnoreCase("GiftCard");
    }

    public String getBalanceType() {
        return (isExchangeCard() || isGiftCard()) ? getValueFromBalanceTemplate(BALANCETYPE_KEY) : null;
    }

    public Date getLastUpdated() {
        // Only exchange cards read the LastUpdated key. A parsed value is cached, while an empty
        // or unparsable value leaves the cache null, so a later call tries again.
        if (isExchangeCard() && lastUpdated == null) {
            String lastUpdatedDateString = getValueFromBalanceTemplate(LAST_UPDATED_KEY);
            if (!TextUtils.isEmpty(lastUpdatedDateString)) {
                try {
                    lastUpdated = GsonDateDeserializer.parseDate(lastUpdatedDateString);
                } catch (ParseException e) {
                    Timber.e(e, "Unable to parse LastUpdated metadata");
                }
            }
        }
        return lastUpdated;
    }

    public String getCardType() {
        return getCardType(false);
    }

    public String getCardType(boolean trueCardType) {
        // Exchange cards report the exchange type name unless the caller asks for the true type
        // stored under CardType; e.g. an exchange card stored as "Visa" gives the exchange name
        // without the flag and "Visa" with it.
        return (trueCardType || !isExchangeCard()) ? getValueFromSecurePaymentTemplate("CardType") : CreditCardType.EXCHANGE.getName();
    }

    public String getCardLastFour() {
        return getValueFromSecurePaymentTemplate("CardLastFour");
    }

    public String getExpirationMonth() {
        return getValueFromSecurePaymentTemplate("ExpirationMonth");
    }

    public String getExpirationYear() {
        return getValueFromSecurePaymentTemplate("ExpirationYear");
    }

    public Date getExpirationDate() {
        if(expirationDate == null) {
            try {
                // Joins month and year with a dot, e.g. "07" and "2027" become "07.2027", before
                // parsing with TimeUtils.EXPIRATION_DATE_FORMAT.
                expirationDate = TimeUtils.EXPIRATION_DATE_FORMAT.parse(getExpirationMonth() + "." +  getExpirationYear());
            } catch (ParseException e) {
                Timber.e("parse error: " + e.getMessage());
                // On failure the current date is returned and nothing is cached, so every call
                // retries the parse.
                return new Date();
            }
        }

        return expirationDate;
    }

    public boolean isExchangeCard() {
        String s = getValueFromSecurePaymentTemplate("ExchangeCard");
        // Case-sensitive: only the exact text "True" marks an exchange card.
        return s != null && s.equals("True");
    }

    public boolean isExpired() {
        return PaymentUtils.isExpired(getExpirationMonth(), getExpirationYear());
    }

    public String getExternalId() {
        return getValueFromGiftCardTemplate("ExternalId");
    }

    public String getToken() {
        return getValueFromSecurePaymentTemplate("Token");
    }

    public int getSubscriberId() {
        int result = 0;
        // A missing or unparsable SubscriberId leaves the result at 0.
        String s = getValueFromGiftCardTemplate("SubscriberId");
        if (s != null) {
            try {
                result = Integer.parseInt(s);
            } catch (NumberFormatException ignored) {
                Timber.e("Couldn't parse the subscriber ID");
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two methods are equal when the other's unique identifier is non-null and matches this
        // one's; otherwise this falls back to Object identity.
        if (o != null && o instanceof PaymentMethod) {
            if (((PaymentMethod)o).getUniqueIdentifier() != null && ((PaymentMethod)o).getUniqueIdentifier().equals(getUniqueIdentifier())) {
                return true;
            }
        }
        return super.equals(o);
    }

    public String getUniqueIdentifier() {
        String uniqueId;

        // Type is matched exactly here, with case, unlike isCreditCard and isGiftCard.
        if (Type != null && Type.equals("CreditCard")) {
            // getCardType() returns the exchange name for exchange cards, and the result is
            // lowercased; e.g. last four "4242" and type "Visa" give "4242_visa".
            uniqueId = getCardLastFour() + "_" + getCardType();
            uniqueId = uniqueId.toLowerCase();
        } else if (Type != null && Type.equals("GiftCard")) {
            // e.g. subscriber 42 and external id "A1" give "42_A1"; a missing subscriber id
            // contributes 0.
            uniqueId = getSubscriberId() + "_" + getExternalId();
        } else {
            // Any other type falls back to the token from the SecurePayment template, which may be
            // null.
            uniqueId = getToken();
        }

        return uniqueId;
    }

    public void setBillingInfoItemId(long billingInfoItemId) {
        this.billingInfoItemId = billingInfoItemId;
    }

    public long getBillingInfoItemId() {
        return this.billingInfoItemId;
    }

    public String getSubscriberName() {
        // Never returns null; an absent name reads as an empty string.
        return subscriberName == null ? "" : subscriberName;
    }

    public void setSubscriberName(String subscriberName) {
        this.subscriberName = subscriberName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Orders by the exchange flag alone. Boolean puts false before true, so ASC compares rhs to
     * lhs and puts exchange cards first, while DESC puts them last. For example, ASC with an
     * exchange lhs and a non-exchange rhs returns -1.
     */
    public enum Comparison implements Comparator<PaymentMethod> {
        ASC {
            @Override
            public int compare(PaymentMethod lhs, PaymentMethod rhs) {
                return Boolean.valueOf(rhs.isExchangeCard()).compareTo(lhs.isExchangeCard());
            }
        },
        DESC {
            @Override
            public int compare(PaymentMethod lhs, PaymentMethod rhs) {
                return Boolean.valueOf(lhs.isExchangeCard()).compareTo(rhs.isExchangeCard());
            }
        }
    }
}
