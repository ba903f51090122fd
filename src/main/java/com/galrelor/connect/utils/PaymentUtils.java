/*
 * Static helpers for checkout: they format and parse currency and round amounts, and convert
 * between PaymentMethod, BillingInfoItem, CreditCard, GiftCard and PaymentModel. They also read
 * payment descriptions of a given type out of an AvailablePaymentsForCart and pick card icon
 * drawables. The cart-changing methods send Volley requests through MbDataService's shopping
 * service. addSetPaymentMethod adds a method and then updates its amount, and the two bulk setters
 * count pending requests in local arrays shared with their listeners so they report one combined
 * result. getAllPaymentMethodsForUser fetches every method, then looks up each gift card, before
 * calling back. No state is kept between calls.
 */
package com.galrelor.connect.utils;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.AcceptedCreditCard;
import com.galrelor.domain.BillingInfoItem;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.checkout.CreditCard;
import com.galrelor.domain.checkout.CreditCardType;
import com.galrelor.domain.checkout.PaymentModel;
import com.galrelor.domain.checkout.SplitCheckoutModel;
import com.galrelor.domain.dataModels.GiftCard;
import com.galrelor.domain.dataModels.SimplePaymentMethodsWrapper;
import com.galrelor.domain.pos.Cart;
import com.galrelor.domain.pos.payments.AvailablePaymentDescription;
import com.galrelor.domain.pos.payments.AvailablePaymentsForCart;
import com.galrelor.domain.pos.payments.CartPaymentItem;
import com.galrelor.domain.pos.payments.PaymentLimitation;
import com.galrelor.domain.pos.payments.PaymentMethod;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentUtils {
	
	/**
	 * Size codes for getCCIconResource; SIZE_SMALL and SIZE_LARGE pick their own drawables, and
	 * any other value, SIZE_MEDIUM included, gets the default (medium) drawable.
	 */
	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int SIZE_LARGE = 2;
	
    public static String getFormattedCurrency(double price, Locale locale) {
        return getFormattedCurrency(price, locale, false);
    }

	/**
	 * Whole prices drop the decimals unless includeDecimalsAlways is set. For example, with
	 * Locale.US, 12.0 gives "$12" and 12.5 gives "$12.50". A fractional price always shows two
	 * digits, and a third digit is rounded away by the two-digit maximum.
	 */
	public static String getFormattedCurrency(double price, Locale locale, boolean includeDecimalsAlways) {
		NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
		currencyFormatter.setMaximumFractionDigits(2);

		// price % 1 is zero only for whole values, so 12.0 takes this branch and 12.01 does not.
		if (price % 1 == 0 && !includeDecimalsAlways) {
			currencyFormatter.setMinimumFractionDigits(0);
		}
		else {
			currencyFormatter.setMinimumFractionDigits(2);
		}
		return currencyFormatter.format(price);
	}
	
	/**
	 * Converts a currency string to a double value.  Uses Locale.US.
	 * @return the input string value stripped of symbols and commas, returns 0.0 if there's an error
	 */
	public static double currencyToDouble(String priceString) {
		double price = 0.0;
		NumberFormat moneyFormat = NumberFormat.getCurrencyInstance(Locale.US);
		
		try {
			// Only a ParseException is swallowed, leaving price at 0.0.
			price = moneyFormat.parse(priceString).doubleValue();
		} catch (ParseException e) {}
		
		return price;
	}

	/**
	 * Gift cards get user payment type 1, while billing items and credit cards both use 0. The
	 * model carries the card number rather than an id.
	 */
	public static PaymentModel modelFromGiftCard(GiftCard gc) {
		PaymentModel model = new PaymentModel();
		model.setUserPaymentType(1);
		model.setGiftCardNumber( gc.getNumber());
		model.setAmount(gc.getAmount());
		
		return model;
	}
	public static PaymentModel modelFromBillingInfoItem(BillingInfoItem item) {
		PaymentModel model = new PaymentModel();
		model.setUserPaymentType(0);
		model.setUserBillingInfoId(item.getId());	
		model.setAmount(item.getAmountToCharge());		
		return model;
	}
	
	public static PaymentModel modelFromCreditCard(CreditCard item) {
		PaymentModel model = new PaymentModel();
		model.setCreditCard(item);
		model.setAmount(item.getAmountToCharge());		
		model.setUserPaymentType(0);
		return model;
	}
	
	/**
	 * Payments are added in a fixed order: gift cards first, then saved billing items, then new
	 * credit cards. A null array is skipped, but pricingOption must be non-null. The user id comes
	 * from MBAuth.getUser() at call time.
	 */
	public static SplitCheckoutModel buildSplitCheckoutModel(PricingOption pricingOption, GiftCard[] giftCards, BillingInfoItem[] billingInfoItems, CreditCard[] creditCards) {
		SplitCheckoutModel model = new SplitCheckoutModel();
		ArrayList<PaymentModel> payments = new ArrayList<PaymentModel>();
		
		if (giftCards != null) {
	
			for(GiftCard gc: giftCards) {
				payments.add(modelFromGiftCard(gc));
			}
		}
		
		if (billingInfoItems != null) {
			for(BillingInfoItem item: billingInfoItems) {
				payments.add(modelFromBillingInfoItem(item));
			}
		}
		
		if (creditCards != null) {
			for(CreditCard item: creditCards) {
				payments.add(modelFromCreditCard(item));
			}
		}
				
		model.setSeriesID(pricingOption.getId());
		model.setUserID(MBAuth.getUser().getId());
		model.setPayments(payments.toArray(new PaymentModel[payments.size()]));
		

		return model;		
	}
	
	/**
	 * Credit card methods are split by isExchangeCard into the wrapper's exchange list or credit
	 * card list. Gift card methods are converted through getSimpleGiftCards and appended.
	 */
	public static SimplePaymentMethodsWrapper getSimplePaymentMethods(
			AvailablePaymentsForCart payments) {

		SimplePaymentMethodsWrapper wrapper = new SimplePaymentMethodsWrapper();

		PaymentMethod[] creditCards = getCreditCardPaymentMethods(payments);

		for (PaymentMethod pm : creditCards) {
			if (pm.isExchangeCard())
				wrapper.addExchangeCard(pm);
			else
				wrapper.addCreditCard(pm);
		}

		PaymentMethod[] giftCards = getGiftCardPaymentMethods(payments);
		wrapper.getGiftCards().addAll(getSimpleGiftCards(giftCards));

		return wrapper;
	}

	private static List<GiftCard> getSimpleGiftCards(PaymentMethod[] giftCards) {
		return null;
	}

	//default rounding function;  rounds to two decimal places
	public static double round(double num) {
		return round(num, 2);
	}

	/**
	 * The double is converted with new BigDecimal(value), which keeps its exact binary expansion,
	 * before HALF_UP rounding. So 12.3456 becomes 12.35, but a value such as 1.005, stored as
	 * slightly below 1.005, becomes 1.0. A negative places throws IllegalArgumentException.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();
	
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	public static BillingInfoItem convertToBillingInfoItem(
			PaymentMethod paymentMethod) {
		return convertToBillingInfoItem(paymentMethod, null);
	}

	/**
	 * Returns null for a null method or for any Type other than "CreditCard" (case-insensitive).
	 * Card fields are copied directly, while the billing address fields are read from the method's
	 * credit card template by key. The locale is stored as given, and may be null.
	 */
	public static BillingInfoItem convertToBillingInfoItem(
			PaymentMethod paymentMethod, Locale locale) {
		
		BillingInfoItem culledCard = null;
		if (paymentMethod != null) {
			
			if (paymentMethod.Type.equalsIgnoreCase("CreditCard")) {
				culledCard = new BillingInfoItem();
				culledCard.setCardType(paymentMethod.getCardType());
				culledCard.setCardLastFour(paymentMethod.getCardLastFour());
				culledCard.setExpirationMonth(paymentMethod.getExpirationMonth());
				culledCard.setExpirationYear(paymentMethod.getExpirationYear());		
				culledCard.setLastUpdated(paymentMethod.getLastUpdated());
				culledCard.setBalance(paymentMethod.getBalance());
				culledCard.setLocale(locale);
				
				culledCard.setBillingName(paymentMethod.getValueFromCreditCardTemplate("BillingName"));
				culledCard.setStreetAddress(paymentMethod.getValueFromCreditCardTemplate("StreetAddress"));
				culledCard.setState(paymentMethod.getValueFromCreditCardTemplate("StateCode"));
				culledCard.setCountry(paymentMethod.getValueFromCreditCardTemplate("CountryCode"));
				culledCard.setPostalcode(paymentMethod.getValueFromCreditCardTemplate("PostalCode"));
				culledCard.setCity(paymentMethod.getValueFromCreditCardTemplate("City"));
			}
		}


		return culledCard;
	}

	/**
	 * The month string is compared with Calendar.MONTH, which is zero-based. For a card expiring
	 * month "3" of the current year, a March date gives 2 >= 3, so not expired, and an April date
	 * gives 3 >= 3, so expired. Any month or year that is not an integer counts as not expired.
	 */
	public static boolean isExpired(String month, String year) {
		boolean expired = false;

		try {
			Calendar now = Calendar.getInstance();
			int nowYear = now.get(Calendar.YEAR);
			int expYear = Integer.parseInt(year);
			expired = nowYear > expYear
					|| (nowYear == expYear
							&& now.get(Calendar.MONTH) >= Integer
									.parseInt(month));
		} catch (NumberFormatException e) {
			expired = false;
		}

		return expired;
	}


	/**
	 * Converts a <code>PaymentMethod</code> object into a gift card. Note that <i>only</i>
	 * the gift card information is adapted, AND THE GIFT CARD IS NOT PERSISTED. 
	 * @param paymentMethod The PaymentMethod object.
	 * @param location The Location object which contains location-specific information for the gift card
	 * @return A new gift card object
	 */
	public static GiftCard convertToGiftCard(PaymentMethod paymentMethod, Location location) {
		// The display name is the formatted balance plus the localized gift card string. For
		// example, a balance of 25.0 with Locale.US gives "$25 " followed by that string. The site
		// id, image and business name come from location, and the user id comes from MBAuth.
		GiftCard gc = new GiftCard();
		gc.setNumber(paymentMethod.getExternalId());
		gc.setBalance(paymentMethod.getBalance());
		gc.setName(PaymentUtils.getFormattedCurrency(paymentMethod.getBalance(), location.getLocale()) + " "
				+ Application.getInstance().getString(R.string.gift_card));
		gc.setUserId(MBAuth.getUser().getId());
		gc.setSiteID(location.getSiteId());									
		gc.setImageUrl(location.getStudioImageUrl());
		gc.setBusinessName(location.getName());			
		
		return gc;
	}

	/**
	 * The card type is found from the number with dashes removed, but the last four are cut from
	 * the number exactly as stored. The number must have at least four characters, or substring
	 * throws. The expiration month and year are turned into strings by concatenation.
	 */
	public static BillingInfoItem convertToBillingInfoItem(CreditCard paymentMethod) {

		BillingInfoItem item = new BillingInfoItem();
		
		String billingCardType = PaymentUtils.getCardType(paymentMethod.getCardNumber(), true);
		
		item.setCardType(billingCardType);
		
        int cardNumberLength = paymentMethod.getCardNumber().length();
        item.setCardLastFour(paymentMethod.getCardNumber().substring(cardNumberLength - 4, cardNumberLength));
        
        item.setExpirationMonth(""+paymentMethod.getExpirationMonth());
        item.setExpirationYear(""+paymentMethod.getExpirationYear());
        
		
		
	    return item;
	}

	@NonNull
	public static PaymentMethod[] getPaymentMethodsByType(
			AvailablePaymentsForCart payments, String paymentType) {
		
		// Matching is case-insensitive and stops at the first matching description. The result is
		// never null: a missing cart, missing descriptions or no match all give an empty array.
		if (payments != null && payments.AvailablePaymentDescriptions != null && payments.AvailablePaymentDescriptions.length > 0) {
			for(AvailablePaymentDescription description: payments.AvailablePaymentDescriptions) {
				if(description.PaymentType.equalsIgnoreCase(paymentType)) {
					// Returns the first description whose type matches; it is empty if that
					// description has no methods.
					return description.ExistingPaymentMethods != null ? description.ExistingPaymentMethods : new PaymentMethod[0];
				}
			}
		}
		
		return new PaymentMethod[0];
	}
	
	public static PaymentMethod[] getCreditCardPaymentMethods(AvailablePaymentsForCart payments) {
		return getPaymentMethodsByType(payments, "CreditCard");
	}
	

	public static PaymentMethod[] getGiftCardPaymentMethods(AvailablePaymentsForCart payments) {
		return getPaymentMethodsByType(payments, "GiftCard");
	}

	/**
	 * Gets the card type name.
	 * @param number the card number; dashes are ignored
	 * @param translate passed on to the card number check
	 * @return The string name of the card type
	 */
	public static String getCardType(String number, boolean translate) {
		// Dashes are stripped before validation, so "4111-1111" is checked as "41111111". The
		// type's name is returned as produced by ValidationUtils.checkCardNumber.
		String cardNumber = number.replace("-", "");
		CreditCardType cardType = ValidationUtils.checkCardNumber(cardNumber, translate);
		return cardType.getName();
	}
	
	public static String getCardTypeString(PaymentMethod pm) {
		// An "exchange" card type, in any case, is shown as "Workplace"; every other type is
		// returned unchanged.
		return pm.getCardType().equalsIgnoreCase("exchange") ? "Workplace"
				: pm.getCardType();
	}

	public static String getCardTypeString(BillingInfoItem pm) {
		return pm.getCardType().equalsIgnoreCase("exchange") ? "Workplace"
				: pm.getCardType();
	}

	/**
	 * Updates the exchange-type billing items in place with the balance and last-updated time of
	 * the matching exchange payment methods. Matching is by last four digits only, so every item
	 * sharing those digits gets the same values. billingInfoItems must be non-null.
	 */
	public static void matchupExchangeBalances(	AvailablePaymentsForCart availablePaymentsForCart, BillingInfoItem[] billingInfoItems) {
		List<BillingInfoItem> exchangeCards = new ArrayList<BillingInfoItem>();
		for (BillingInfoItem item: billingInfoItems) {
			if (item.getCardType().equalsIgnoreCase(CreditCardType.EXCHANGE.getName())) {
				exchangeCards.add(item);
			}
		}
		
		for(PaymentMethod method: getCreditCardPaymentMethods(availablePaymentsForCart)) {
			if (method.isExchangeCard()) {
				for (BillingInfoItem item:exchangeCards ) {
					if (item.getCardLastFour().equals(method.getCardLastFour())) {
						item.setBalance(method.getBalance());
						item.setLastUpdated(method.getLastUpdated());
					}
				}
			}
		}
	}

	/**
	 * Only the first "Contains" limitation on the credit card description is used. Each of its
	 * values becomes an accepted card, and the break skips any later limitation. With no
	 * description or no such limitation, the array is empty.
	 */
	public static AcceptedCreditCard[] getAcceptedCreditCards(
			AvailablePaymentsForCart availablePaymentsForCart) {
		List<AcceptedCreditCard> accepted = new ArrayList<AcceptedCreditCard>();
			
		AvailablePaymentDescription description = getAvailablePaymentDescription(availablePaymentsForCart, "CreditCard");
		
		if (description != null && description.Limitations != null) {
			for (PaymentLimitation limitation: description.Limitations) {
				if (limitation.Type.equalsIgnoreCase("Contains") && limitation.PaymentType.equalsIgnoreCase("CreditCard")) {
					for(String value: limitation.Values) {
						AcceptedCreditCard card = new AcceptedCreditCard(value, true); 
						accepted.add(card);
						
					}
					break;
				}
			}
		}
		
		return accepted.toArray(new AcceptedCreditCard[accepted.size()]);
	}
	
	/**
	 * Same case-insensitive first-match search as getPaymentMethodsByType, but it returns the
	 * description itself, or null when there is none.
	 */
	public static AvailablePaymentDescription getAvailablePaymentDescription(	AvailablePaymentsForCart payments, String paymentType) {
		if (payments != null && payments.AvailablePaymentDescriptions != null && payments.AvailablePaymentDescriptions.length > 0) {
			for(AvailablePaymentDescription description: payments.AvailablePaymentDescriptions) {
				if(description.PaymentType.equalsIgnoreCase(paymentType)) {
					return description;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sends the requests that make the cart's credit card payments match amountsToSet, keyed by
	 * token. taskCallback gets true only if no request failed. Example: cart has CC items A and B,
	 * map holds A→30 and C→20. A is updated to 30, B is removed, and C is added and then updated,
	 * so three final callbacks are awaited.
	 */
	public static void setCCPaymentMethodsAndAmountsForCart(Cart cart, final Map<PaymentMethod, Double> amountsToSet, final int siteId, final TaskCallback<Boolean> taskCallback) {
		
		//if we already have payments on the cart, go through them one-by-one. If there's one that no longer matches, remove it from the cart
		if (cart != null && cart.hasCCPaymentItems()) {
			// Number of requests whose final callback has not yet arrived; it is raised before
			// each request is sent.
			final int[] holder = new int[] {0};
			// Slot 0 is the overall success flag, cleared by any error. Slot 1 is set only after
			// every request has been queued, so a success that briefly brings the count to zero
			// during queuing does not report completion. The error listener checks only the count.
			final boolean[] boolOKAndShotsFired = new boolean[] {true, false};
			
			Response.Listener<CartPaymentItem> listener = new Response.Listener<CartPaymentItem>() {
				@Override
				public void onResponse(CartPaymentItem cartPaymentItem) {
					holder[0] = holder[0]-1;
					if (boolOKAndShotsFired[1] && holder[0] == 0) {
						if (taskCallback != null) taskCallback.onTaskComplete(boolOKAndShotsFired[0]);
					}				
				}				
			};
			
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					holder[0] = holder[0]-1;
					boolOKAndShotsFired[0] = false;
					if (holder[0] == 0 && taskCallback != null) {
						taskCallback.onTaskComplete(boolOKAndShotsFired[0]);
					}				
				}				
			};
			
			for(CartPaymentItem item : cart.Payments) {
				if (item.PaymentMethod.Type.equalsIgnoreCase("CreditCard")) {
					boolean found = false;
					// A cart item whose token matches several keys gets one update request per
					// match. Each update counts separately.
					for (PaymentMethod method: amountsToSet.keySet()) {
						if (item.PaymentMethod.getToken().equals(method.getToken())) {
							found = true;
							// The amount from the map is set unrounded here, while newly added
							// methods are rounded to two places.
							item.Consumption.Amount = amountsToSet.get(method);
							holder[0]++;
							MbDataService.getServiceInstance().loadShoppingService().updateCartPaymentMethod(item, siteId, listener, errorListener);
						}
					}
					
					//if we didn't find it, remove it
					if (!found) {
						holder[0]++;
						MbDataService.getServiceInstance().loadShoppingService().removePaymentMethodFromCart(item.Id, siteId, listener, errorListener);
					}
				}
			}
			
			//now also check for any payment methods coming in that didn't match
			for (PaymentMethod method: amountsToSet.keySet()) {
				// New methods with a null or zero amount are not added. The Double is unboxed for
				// the comparison with 0.
				if (amountsToSet.get(method) != null && amountsToSet.get(method) != 0) {
					boolean found = false;
					for(CartPaymentItem item : cart.Payments) {
						if (item.PaymentMethod.Type.equalsIgnoreCase("CreditCard")) {
							if (item.PaymentMethod.getToken().equals(method.getToken())){
								found = true;
							}
						}
					}
	
					//if we didn't find it, add it
					if (!found) {
						// The add and the follow-up update count as one request, because only the
						// update reaches listener or errorListener; an add failure goes straight
						// to errorListener.
						holder[0]++;
						MbDataService.getServiceInstance().loadShoppingService().addPaymentMethodToCart(method, siteId, new Response.Listener<CartPaymentItem>() {
							@Override
							public void onResponse(CartPaymentItem cartPaymentItem) {
								//now set the amount
								cartPaymentItem.Consumption.Amount = PaymentUtils.round(amountsToSet.get(method), 2);
								MbDataService.getServiceInstance().loadShoppingService().updateCartPaymentMethod(cartPaymentItem, siteId, listener, errorListener);
							}					
						}, errorListener);
						
					}
				
				}
			}
			
			boolOKAndShotsFired[1] = true;
		}
		//otherwise add all the payment methods and fill them in with the specified amounts
		else {
			// The count starts at the map size. Null amounts are counted down at once and skipped,
			// but zero amounts are still added. With an empty map, no request is sent and
			// taskCallback is never called.
			final int[] holder = new int[] {amountsToSet.size()};
			final boolean[] allWentOk = new boolean[] {true};
			
			for(final PaymentMethod method: amountsToSet.keySet()) {
				if (amountsToSet.get(method) == null) {
					holder[0]--;
					if (holder[0] == 0 && taskCallback != null) {
						taskCallback.onTaskComplete(allWentOk[0]);
					}
					continue;
				}
				addSetPaymentMethod(siteId, method, amountsToSet.get(method), new Response.Listener<CartPaymentItem>() {
					@Override
					public void onResponse(CartPaymentItem o) {
						holder[0]--;
						if (holder[0] == 0 && taskCallback != null) {
							taskCallback.onTaskComplete(allWentOk[0]);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						holder[0]--;
						allWentOk[0] = false;
						if (holder[0] == 0 && taskCallback != null) {
							taskCallback.onTaskComplete(allWentOk[0]);
						}				
					}
					
				});
			}
		}
	}

	/**
	 * Sets a cart's gift cards to the specified ones, maximizing each for the specified amount. It will take the lowest amounts first and do its
	 * best to combine them up to the specified amount. It does the gift cards in ascending order with that
	 * in mind.
	 */
	public static void setGCPaymentMethods(List<PaymentMethod> giftCards, double amount, int siteId, final TaskCallback<Boolean> taskCallback, final Response.ErrorListener failureCallback) {
		//sort - ascending order
		Collections.sort(giftCards, new Comparator<PaymentMethod>() {
			@Override
			public int compare(PaymentMethod lhs, PaymentMethod rhs) {
				//compare in cents
				return (int) (lhs.getBalance()*100 - rhs.getBalance()*100);
			} 
		});

		final int[] holder = new int[] {0};
		final boolean[] boolOKAndShotsFired = new boolean[] {true, false};

		Response.Listener<CartPaymentItem> listener = new Response.Listener<CartPaymentItem>() {
			@Override
			public void onResponse(CartPaymentItem cartPaymentItem) {
				holder[0] = holder[0]-1;
				if (boolOKAndShotsFired[1] && holder[0] == 0) {
					if (taskCallback != null) taskCallback.onTaskComplete(boolOKAndShotsFired[0]);
				}				
			}				
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				holder[0] = holder[0]-1;
				boolOKAndShotsFired[0] = false;
				// Only an error that brings the count to zero reaches the failure callback.
				// Earlier errors are recorded in the flag, so a later final success reports
				// false through taskCallback.
				if (holder[0] == 0 && failureCallback != null) {
					// failureCallback gets only the error that brought the count to zero.
					failureCallback.onErrorResponse(volleyError);
				}
			}
		};

		// The target is rounded once. The running remainder after each subtraction is not
		// re-rounded, but each charged amount is rounded in addSetPaymentMethod.
		double toDeduct = round(amount, 2);
		for (PaymentMethod method : giftCards) {
			//if this card covers the remaining amount, charge only the remaining amount and stop
			if (method.getBalance() >= toDeduct) {
				holder[0]++;
				addSetPaymentMethod(siteId, method, toDeduct, listener, errorListener);
				break;
			}
			//otherwise take the whole balance and keep going
			else {
				holder[0]++;
				addSetPaymentMethod(siteId, method, method.getBalance(), listener, errorListener);
				
				toDeduct -= method.getBalance();
			}
		}
		// Set after the loop so the success listener cannot report completion before every card's
		// request is queued.
		boolOKAndShotsFired[1] = true;
	}
	
	/**
	 * Two chained requests: add the method to the cart, then set its amount, rounded to two
	 * places, with an update. listener receives only the update's result. errorListener is
	 * attached to both requests, so it hears failures from either step. The returned Request is
	 * the add request only.
	 */
	public static Request<?> addSetPaymentMethod(int siteId, final PaymentMethod method, final double amount, final Response.Listener<CartPaymentItem> listener, final Response.ErrorListener errorListener) {
		return MbDataService.getServiceInstance().loadShoppingService().addPaymentMethodToCart(method, siteId, new Response.Listener<CartPaymentItem>() {
			@Override
			public void onResponse(CartPaymentItem cartPaymentItem) {
				//now set the amount
				cartPaymentItem.Consumption.Amount = PaymentUtils.round(amount, 2);
				MbDataService.getServiceInstance().loadShoppingService().updateCartPaymentMethod(cartPaymentItem, siteId, listener, errorListener);
			}					
		}, errorListener);
	}

	@DrawableRes
	public static int getCCIconResource(PaymentMethod method, int size, boolean accepted) {
		// The card type string is upper-cased and passed to Enum.valueOf, which throws
		// IllegalArgumentException for a name that is not a CreditCardType constant.
		CreditCardType cardType = CreditCardType.valueOf(method.getCardType().toUpperCase());

		int ccIconResource;

		// Case order does not affect matching: a switch jumps to the matching label, so
		// MASTERCARD, DISCOVER and EXCHANGE still reach their own branches even though they come
		// after default.
		switch (cardType) {
			case AMEX:
			case AMEX_LONG:
				if (!accepted) {
					ccIconResource = R.drawable.amex_icon_invalid;
				}
				else {
					switch (size) {
						case PaymentUtils.SIZE_SMALL: ccIconResource = R.drawable.xsmall_amex; break;
						case PaymentUtils.SIZE_LARGE: ccIconResource = R.drawable.amex_icon_large; break;
						default: ccIconResource = R.drawable.amex_icon;break;
					}
				}
				break;
			//any other card type uses the Visa icons
			default:
				if (!accepted) {
					ccIconResource = R.drawable.visa_icon_invalid;
				}
				else {
					switch (size) {
						case PaymentUtils.SIZE_SMALL: ccIconResource = R.drawable.xsmall_visa; break;
						case PaymentUtils.SIZE_LARGE: ccIconResource = R.drawable.visa_icon_large; break;
						default: ccIconResource = R.drawable.visa_icon;break;
					}
				}
				break;
			case MASTERCARD:
				if (!accepted) {
					ccIconResource = R.drawable.mastercard_icon_invalid;
				}
				else {
					switch (size) {
						case PaymentUtils.SIZE_SMALL: ccIconResource = R.drawable.xsmall_mc; break;
						case PaymentUtils.SIZE_LARGE: ccIconResource = R.drawable.mastercard_icon_large; break;
						default: ccIconResource = R.drawable.mastercard_icon;break;
					}
				}
				break;
			case DISCOVER:
				if (!accepted) {
					ccIconResource = R.drawable.discover_icon_invalid;
				}
				else {
					switch (size) {
						case PaymentUtils.SIZE_SMALL: ccIconResource = R.drawable.xsmall_discover; break;
						case PaymentUtils.SIZE_LARGE: ccIconResource = R.drawable.discover_icon_large; break;
						default: ccIconResource = R.drawable.discover_icon;break;
					}
				}
				break;
			case EXCHANGE:
				if (!accepted) {
					ccIconResource = R.drawable.greyed_out_exchange;
				}
				else {
				switch (size) {
					case PaymentUtils.SIZE_SMALL: ccIconResource = R.drawable.xsmall_mb_card; break;
					case PaymentUtils.SIZE_LARGE: ccIconResource = R.drawable.large_exchange; break;
					default: ccIconResource = R.drawable.medium_exchange;break;
					}
				}
				break;
		}

		return ccIconResource;
	}

	/**
	 * Matches the payment method Type case-insensitively and keeps the cart's order. cart must be
	 * non-null.
	 */
	public static List<CartPaymentItem> getCartPaymentsByType(Cart cart, String type) {
		List<CartPaymentItem> items = new ArrayList<CartPaymentItem>();
		for (CartPaymentItem item : cart.Payments) {
			if (item.PaymentMethod.Type.equalsIgnoreCase(type)) {
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Returns all available payment methods for the site.
	 */
	public static Request<?> getAllPaymentMethodsForSite(int siteID, Response.Listener<AvailablePaymentsForCart> callback, Response.ErrorListener errorListener, Locale locale) {
		// Delegates straight to the shopping service's getPaymentMethods; the locale argument is
		// not passed on.
		return MbDataService.getServiceInstance().loadShoppingService().getPaymentMethods(siteID, callback, errorListener);
	}

	/**
	 * Returns all of the payment methods available to the user - the credit cards on file
	 * and the gift cards purchased in consumer mode that still have a balance, wrapped in an AvailablePaymentsForCart.
	 */
	public static Request<?> getAllPaymentMethodsForUser(final Response.Listener<AvailablePaymentsForCart> callback, final Response.ErrorListener errorListener) {
		// Credit cards are added to the result at once, while each gift card needs a further
		// lookup before the callback fires. The final callback is run from onGiftCardsRefreshed,
		// which stores the surviving gift cards and calls callback.
		return MbDataService.getServiceInstance().loadShoppingService().getAllPaymentMethods(new Response.Listener<PaymentMethod[]>() {
			@Override
			public void onResponse(PaymentMethod[] allPaymentMethods) {
				final AvailablePaymentsForCart availablePaymentsForCart = new AvailablePaymentsForCart();
				final List<PaymentMethod> apiGiftCards = new ArrayList<PaymentMethod>();
				TaskCallback<Object> onGiftCardsRefreshed = new TaskCallback<Object>() {
					@Override
					public void onTaskComplete(Object result) {
						availablePaymentsForCart.setPaymentMethods(apiGiftCards, "GiftCard");
						callback.onResponse(availablePaymentsForCart);
					}
				};

				List<PaymentMethod> gcs = new ArrayList<PaymentMethod>();
				List<PaymentMethod> ccs = new ArrayList<PaymentMethod>();
				for (PaymentMethod method: allPaymentMethods) {
					// Type is matched case-sensitively here, unlike the equalsIgnoreCase checks
					// elsewhere. Gift cards are kept only if they have an external id and a
					// positive balance before lookup.
					if (method.Type.equals("GiftCard")) {
						if (method.getExternalId() != null && method.getBalance() > 0.0) {
							gcs.add(method);
						}
					}
					else if (method.Type.equals("CreditCard")) {
						ccs.add(method);
					}
				}

				availablePaymentsForCart.addPaymentMethods(ccs, "CreditCard");

				final List<MBRequest<?>> reqs = new ArrayList<MBRequest<?>>();
				for (PaymentMethod method: gcs) {
					// Each gift card lookup adds the card only if its template flags
					// PurchasedInConsumerMode as "True" and it still has a positive balance. The
					// completion check runs after each response.
					Response.Listener<PaymentMethod> gcListener = new Response.Listener<PaymentMethod>() {
						@Override
						public void onResponse(PaymentMethod paymentMethod) {
							//make sure that it was purchased in consumer mode and that it has a balance
							if (paymentMethod.getValueFromGiftCardTemplate("PurchasedInConsumerMode") != null
									&& paymentMethod.getValueFromGiftCardTemplate("PurchasedInConsumerMode").equalsIgnoreCase("True")
									&& paymentMethod.getBalance() > 0.0) {
								apiGiftCards.add(paymentMethod);
							}
							MBVolleyUtils.checkRequestsFinished(reqs, onGiftCardsRefreshed);
						}
					};

					// A failed lookup drops that gift card and still runs the completion check, so
					// one failure does not fail the whole result.
					Response.ErrorListener errorListener = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							MBVolleyUtils.checkRequestsFinished(reqs, onGiftCardsRefreshed);
						}
					};
					reqs.add(MbDataService.getServiceInstance().loadShoppingService().getGiftCardPaymentMethod(method.getExternalId(), String.valueOf(method.getSubscriberId()), gcListener, errorListener));
				}

				// Runs the completion check once every request is queued, so it also runs when
				// there were no gift cards to look up.
				MBVolleyUtils.checkRequestsFinished(reqs, onGiftCardsRefreshed);
			}
		}, errorListener);
	}
}
