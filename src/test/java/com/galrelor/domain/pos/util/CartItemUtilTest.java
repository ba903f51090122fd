/*
 * Plain JUnit tests of CartItemUtil and Cart on objects parsed from JSON by SafeGson. item builds
 * a CatalogItem, and pricing builds a Pricing template whose Online metadata holds the price. One
 * test sets the user in MBAuth, which is static, so tearDown clears it after each test.
 */
package com.galrelor.domain.pos.util;

import com.galrelor.data.services.MBAuth;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.AppointmentType;
import com.galrelor.domain.Location;
import com.galrelor.domain.TimeRange;
import com.galrelor.domain.User;
import com.galrelor.domain.dataModels.GiftCardViewModel;
import com.galrelor.domain.pos.AppointmentSearchDefinition;
import com.galrelor.domain.pos.Cart;
import com.galrelor.domain.pos.CartItem;
import com.galrelor.domain.pos.CatalogItem;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CartItemUtilTest {

    private static CatalogItem item(String json) {
        return SafeGson.fromJson(json, CatalogItem.class);
    }

    /**
     * For example, pricing("25") yields a Pricing template whose Online value is the string "25".
     */
    private static String pricing(String online) {
        return "{\"Name\":\"Pricing\",\"Metadata\":[{\"Key\":\"Online\",\"Value\":\"" + online + "\"}]}";
    }

    @After
    public void tearDown() {
        // The MBAuth user is static and would otherwise carry over into later tests.
        MBAuth.setUser(null);
    }

    @Test
    public void metadataPricesReadCommaOrDotDecimals() {
        assertEquals(12.5, CartItemUtil.parseMetadataDouble("12,50"), 0.0001);
        assertEquals(12.5, CartItemUtil.parseMetadataDouble("12.50"), 0.0001);
        // Text that does not parse as a number yields 0.0 rather than an exception.
        assertEquals(0.0, CartItemUtil.parseMetadataDouble("n/a"), 0.0001);
    }

    @Test
    public void giftCardIsSoldAtListedLocationsOrEverywhereFor98() {
        CatalogItem listed = item("{\"Rules\":[{\"Rule\":\"LocationRestrictions\",\"Values\":[\"3\",\"5\"]}]}");
        // The rule name is in lower case and the value is padded with spaces, yet the assertion
        // below holds for location 4, which is not listed.
        CatalogItem everywhere = item("{\"Rules\":[{\"Rule\":\"locationrestrictions\",\"Values\":[\" 98 \"]}]}");

        assertTrue(CartItemUtil.isGiftCardSoldAtLocation(listed, 5));
        assertFalse(CartItemUtil.isGiftCardSoldAtLocation(listed, 4));
        assertTrue(CartItemUtil.isGiftCardSoldAtLocation(everywhere, 4));
    }

    @Test
    public void giftCardWithoutPriceAndEditableAmountIsCustom() {
        String giftCardTemplate = "{\"Name\":\"GiftCard\",\"Metadata\":[{\"Key\":\"CreditEditable\",\"Value\":\"TRUE\"}]}";

        assertTrue(CartItemUtil.isCustomGiftCard(item("{\"Templates\":[" + pricing("0") + "," + giftCardTemplate + "]}")));
        // An Online price of 0 with CreditEditable TRUE counts as custom; a price of 25 with the
        // same template does not.
        assertFalse(CartItemUtil.isCustomGiftCard(item("{\"Templates\":[" + pricing("25") + "," + giftCardTemplate + "]}")));
    }

    @Test
    public void cartOwesItsItemsLessItsPayments() {
        // Worked example: 2 × 10.25 = 20.5, plus 5 from the item without a Quantity (counted once
        // by the asserted total), gives 25.5. The 20.5 gift card payment leaves 5.0 owed, so the
        // payment is not sufficient.
        Cart cart = SafeGson.fromJson("{\"Items\":[{\"Quantity\":2,\"Item\":{\"Templates\":[" + pricing("10.25") + "]}},"
                + "{\"Item\":{\"Templates\":[" + pricing("5") + "]}}],"
                + "\"Payments\":[{\"PaymentMethod\":{\"Type\":\"GiftCard\"},\"Consumption\":{\"Amount\":20.5}}]}", Cart.class);

        assertEquals(25.5, cart.getCartTotal(), 0.0001);
        assertEquals(5.0, cart.getAmountToPay(), 0.0001);
        assertFalse(cart.hasSufficientPayment());
        assertEquals(20.5, cart.getTotalAppliedGiftCardBalance(), 0.0001);
    }

    @Test
    public void giftCardDataFillsTheLayoutTemplate() {
        // The first name passed here, 20 characters long, is expected back as the sender name.
        MBAuth.setUser(new User(1, "s@x.com", null, "Alexandrina-Victoria", "Hohenzollern-Sigmaringen",
                null, null, null, null, null, null, null, null, true, false, null));
        CartItem cartItem = CartItemUtil.createCartItem(item("{\"Templates\":[{\"Name\":\"GiftCardLayout\",\"Metadata\":["
                + "{\"Key\":\"RecipientName\"},{\"Key\":\"SenderName\"},{\"Key\":\"GiftCardLayoutId\"},{\"Key\":\"GiftCardMessage\"}]}]}"));
        GiftCardViewModel model = new GiftCardViewModel();
        model.item = cartItem;
        model.fullName = "Maximilianus-Theodorus Smith";

        CartItemUtil.setGiftCardData(model);

        // The 28-character full name is expected cut to its first 20 characters.
        assertEquals("Maximilianus-Theodor", value(cartItem, "RecipientName"));
        assertEquals("Alexandrina-Victoria", value(cartItem, "SenderName"));
        assertEquals("1", value(cartItem, "GiftCardLayoutId"));
        // GiftCardLayoutId is expected as "1" and the message as an empty string.
        assertEquals("", value(cartItem, "GiftCardMessage"));
    }

    @Test
    public void appointmentSearchUsesTheFirstStaffFreeAtTheStart() {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the formatted times end in "Z"; the finally block restores the earlier default
        // so other tests see it unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Staff 1 is free from 08:00 to 10:00 and staff 2 from 10:00 to 12:00; for a range
            // starting at 10:00 the assertion expects staff 2.
            AppointmentType type = SafeGson.fromJson("{\"Id\":11,\"Staff\":["
                    + "{\"Id\":1,\"AvailableTimes\":[{\"Start\":\"2016-03-05T08:00:00\",\"End\":\"2016-03-05T10:00:00\"}]},"
                    + "{\"Id\":2,\"AvailableTimes\":[{\"Start\":\"2016-03-05T10:00:00\",\"End\":\"2016-03-05T12:00:00\"}]}]}", AppointmentType.class);
            TimeRange range = SafeGson.fromJson("{\"Start\":\"2016-03-05T10:00:00\",\"End\":\"2016-03-05T11:00:00\"}", TimeRange.class);
            Location location = SafeGson.fromJson("{\"SiteLocationId\":4}", Location.class);

            AppointmentSearchDefinition definition = CartItemUtil.buildSearchDefinition(type, range, location);

            assertEquals(2, definition.StaffId);
            assertEquals(11, definition.SessionTypeId);
            assertEquals(4, definition.LocationId);
            assertEquals("2016-03-05T10:00:00Z", definition.Start);
            assertEquals("2016-03-05T11:00:00Z", definition.End);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Reads one metadata value from the GiftCardLayout template of the cart item's catalog item.
     */
    private static String value(CartItem cartItem, String key) {
        return CartItemUtil.getValueFromTemplate(CartItemUtil.getTemplateFromPurchaseItem(cartItem.Item, "GiftCardLayout"), key);
    }
}
