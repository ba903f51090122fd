/*
 * Builds Volley requests for the shopping flow: gift card lookups, catalog searches, cart items,
 * cart payments, cart deletion and checkout. Each method picks an HTTP verb and a URL from
 * ApiCallUtils. It hands them to the shared MbDataService.wrapAsRequest together with the expected
 * response class, token-bearing headers, an optional request body, and the caller's success and
 * error listeners. Catalog work is split between create methods, which POST and expect a
 * FeedReference, and run methods, which GET results for a given item request id. The class keeps
 * no state beyond the MbDataService reference given at construction.
 */
package com.galrelor.data.services.http.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.AppointmentType;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.TimeRange;
import com.galrelor.domain.apiModels.GiftCardResponse;
import com.galrelor.domain.pos.AppointmentSearchDefinition;
import com.galrelor.domain.pos.Cart;
import com.galrelor.domain.pos.CartAbandonReason;
import com.galrelor.domain.pos.CartItem;
import com.galrelor.domain.pos.CatalogItem;
import com.galrelor.domain.pos.CatalogSearchResponse;
import com.galrelor.domain.pos.FeedReference;
import com.galrelor.domain.pos.HttpResponseMessage;
import com.galrelor.domain.pos.payments.AvailablePaymentsForCart;
import com.galrelor.domain.pos.payments.CartPaymentItem;
import com.galrelor.domain.pos.payments.CreditCardInfo;
import com.galrelor.domain.pos.payments.PaymentMethod;
import com.galrelor.domain.pos.util.CartItemUtil;

public class ShoppingService
{
    /**
     * Shared data service that every method here delegates to for headers and request building.
     */
    private MbDataService mbDataService;

    public ShoppingService(MbDataService mbDataService)
    {
        this.mbDataService = mbDataService;
    }

    /**
     * Unlike most methods here, passes the site id into getBaseHeadersWithToken, so the headers
     * are built for that site. The card number only shapes the URL.
     */
    public GsonRequest<GiftCardResponse> getGiftCardBalance(String giftCardNumber, String siteID, Response.Listener<GiftCardResponse> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getGiftCardBalanceUrl(giftCardNumber), GiftCardResponse.class, mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * Looks up a gift card as a PaymentMethod. The site id goes into both the URL and the headers.
     */
    public GsonRequest<PaymentMethod> getGiftCardPaymentMethod(String externalID,
                                                                                      String siteID, Response.Listener<PaymentMethod> callBack, Response.ErrorListener failureCallback) {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getGiftCardPaymentMethodUrl(externalID, siteID) ,PaymentMethod.class,
           mbDataService.getBaseHeadersWithToken(siteID), callBack, failureCallback);
    }

    /**
     * Returns nothing, so the caller sees the outcome only through the listeners and never holds
     * the request object.
     */
    public void createGiftcardAndDealsSearchCatalogUrl(final int siteId, @Nullable PricingOption[] pricingOptionsToIgnore,
                                                                      Response.Listener<FeedReference> callback, Response.ErrorListener failureCallback) {

        // A null array gives a zero-length id array, so the loop is skipped and the URL carries no
        // ids to ignore. For example, options with ids 5 and 9 give {5, 9}.
        int[] pricingOptionIds = new int[pricingOptionsToIgnore == null ? 0 : pricingOptionsToIgnore.length];

        for(int i = 0; i < pricingOptionIds.length; i++){
            pricingOptionIds[i] = pricingOptionsToIgnore[i].getId();
        }

        mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getCreateSearchGiftcardAndDealsCatalogUrl(siteId, pricingOptionIds), FeedReference.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Creates a catalog search scoped by program type and instance id. The answer is parsed as a
     * FeedReference.
     */
    public Request<FeedReference> createPricingOptionSearchCatalogUrl(int siteId, String programType, int instanceId, Response.Listener<FeedReference> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getCreateSearchCatalogUrl(siteId, programType, instanceId), FeedReference.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * ApiCallUtils puts the category ids into the URL, so this overload passes no request body.
     */
    public Request<FeedReference> createPricingOptionByServiceCategorySearch(int siteId, int[] categoryIDs, Response.Listener<FeedReference> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getCreateSearchServiceCategoryCatalogUrl(siteId, categoryIDs), FeedReference.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Same shape as the category search, but the URL carries appointment type ids.
     */
    public Request<FeedReference> createPricingOptionByAppointmentTypeSearch(int siteId, int[] appointmentTypeIDs, Response.Listener<FeedReference> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getCreateSearchAppointmentTypeCatalogUrl(siteId, appointmentTypeIDs), FeedReference.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Unlike the other create methods, this one sends a body: the AppointmentSearchDefinition that
     * CartItemUtil builds from the type, time range and location. The site id is read from
     * location, so location must not be null. Like the gift card search, it returns nothing to the
     * caller.
     */
    public void createPricingOptionSearchCatalogUrl(Location location, AppointmentType appointmentType,
                                                    TimeRange range, Response.Listener<FeedReference> callback,
                                                    Response.ErrorListener failureCallback) {
        AppointmentSearchDefinition searchDef = CartItemUtil.buildSearchDefinition(appointmentType,
                range, location);

        mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getCreateSearchApptCatalogUrl(location.getSiteId()), FeedReference.class, mbDataService.getBaseHeadersWithToken(), searchDef, callback, failureCallback);
    }

    /**
     * Fetches results for a search by its item request id. runCatalogServiceSearch below differs
     * only in using the service catalog retrieval URL.
     */
    public GsonRequest<CatalogSearchResponse> runCatalogSearch(int siteId, String itemRequestId, Response.Listener<CatalogSearchResponse> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getCatalogRetrievalUrl(siteId, itemRequestId), CatalogSearchResponse.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public GsonRequest<CatalogSearchResponse> runCatalogServiceSearch(int siteId, String itemRequestId, Response.Listener<CatalogSearchResponse> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getServiceCatalogRetrievalUrl(siteId, itemRequestId), CatalogSearchResponse.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Reads one catalog item, with both the site and item ids placed in the URL.
     */
    public GsonRequest<CatalogItem> getCatalogItemById(int siteId, int itemId, Response.Listener<CatalogItem> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getCatalogItemByIdUrl(siteId, itemId), CatalogItem.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Posts the whole catalog item as the JSON body. The answer is parsed as the resulting
     * CartItem.
     */
    public GsonRequest<CartItem> addItemToCart(CatalogItem item, int siteId, Response.Listener<CartItem> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getAddCartItemUrl(siteId), CartItem.class, mbDataService.getBaseHeadersWithToken(), item, callback, failureCallback);
    }

    /**
     * This overload sends no body and targets the per-item modification URL with the id turned
     * into a string. removeCartItemFromCart deletes from that same URL.
     */
    public GsonRequest<CartItem> addItemToCart(int itemId, int siteId, Response.Listener<CartItem> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getCartItemModificationUrl(siteId, String.valueOf(itemId)), CartItem.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public GsonRequest<Void> removeCartItemFromCart(String cartItemId, int siteId, Response.Listener<Void> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.getCartItemModificationUrl(siteId, cartItemId), Void.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * POSTs a new payment method to the add-payment URL. updateCartPaymentMethod PUTs an existing
     * CartPaymentItem to that same URL.
     */
    public GsonRequest<CartPaymentItem> addPaymentMethodToCart(PaymentMethod paymentMethod, int siteId, Response.Listener<CartPaymentItem> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getAddPaymentToCartUrl(siteId), CartPaymentItem.class, mbDataService.getBaseHeadersWithToken(), paymentMethod, callback, failureCallback);
    }

    public GsonRequest<CartPaymentItem> updateCartPaymentMethod(CartPaymentItem paymentMethod, int siteId, Response.Listener<CartPaymentItem> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.PUT, ApiCallUtils.getAddPaymentToCartUrl(siteId), CartPaymentItem.class, mbDataService.getBaseHeadersWithToken(), paymentMethod, callback, failureCallback);
    }

    /**
     * The URL builder takes the payment method id before the site id, the reverse of the argument
     * order of this method.
     */
    public GsonRequest<CartPaymentItem> removePaymentMethodFromCart(String paymentMethodId, int siteId, Response.Listener<CartPaymentItem> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.getRemovePaymentFromCartUrl(paymentMethodId, siteId), CartPaymentItem.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Not scoped to a site, and expects an array. getPaymentMethods below is the per-site call and
     * expects an AvailablePaymentsForCart.
     */
    public GsonRequest<PaymentMethod[]> getAllPaymentMethods(Response.Listener<PaymentMethod[]> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getAllPosPaymentMethods(), PaymentMethod[].class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public GsonRequest<AvailablePaymentsForCart> getPaymentMethods(int siteId, Response.Listener<AvailablePaymentsForCart> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getPosPaymentMethods(siteId), AvailablePaymentsForCart.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    public GsonRequest<HttpResponseMessage> deleteCart(int siteId, @NonNull CartAbandonReason abandonReason, Response.Listener<HttpResponseMessage> callback, Response.ErrorListener failureCallback) {
        return mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.getDeleteCartUrl(siteId), HttpResponseMessage.class, mbDataService.getBaseHeadersWithToken(), abandonReason, callback, failureCallback);
    }

    /**
     * Reads the cart with GET on the same URL that deleteCart targets with DELETE.
     */
    public GsonRequest<Cart> getCart(int siteId, Response.Listener<Cart> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getDeleteCartUrl(siteId), Cart.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Posts with no body, so only the site id in the URL varies between checkouts.
     */
    public GsonRequest<HttpResponseMessage> runCheckout(int siteId, Response.Listener<HttpResponseMessage> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getCheckoutUrl(siteId), HttpResponseMessage.class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Posts the card details as the body. It returns a PaymentMethod, the type that
     * addPaymentMethodToCart accepts.
     */
    public GsonRequest<PaymentMethod> temporaryStore(int siteId, CreditCardInfo info, Response.Listener<PaymentMethod> callback, Response.ErrorListener failureCallback)
    {
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.getTemporaryStoreUrl(siteId), PaymentMethod.class, mbDataService.getBaseHeadersWithToken(), info, callback, failureCallback);
    }
}
