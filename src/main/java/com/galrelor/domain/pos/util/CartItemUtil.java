/*
 * Reads and writes catalog item metadata, gift card settings and prices, and builds cart,
 * appointment-search and display objects from catalog data. Lookups go from a CatalogItem to a
 * named template with getTemplateFromPurchaseItem, then to a keyed ItemMetadata with
 * getValueFromTemplate or setValueFromTemplate, and price strings are turned into numbers by
 * parseMetadataDouble. Setters such as setGiftCardCreditAmount and setGiftCardData change metadata
 * objects in place, so the change is visible through every reference to that catalog item. All
 * members are static and the class keeps no state of its own.
 */
package com.galrelor.domain.pos.util;

import android.text.Html;

import com.galrelor.connect.utils.time.DateFormatUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.AppointmentType;
import com.galrelor.domain.Location;
import com.galrelor.domain.TimeRange;
import com.galrelor.domain.dataModels.GiftCardViewModel;
import com.galrelor.domain.pos.AppointmentSearchDefinition;
import com.galrelor.domain.pos.CartItem;
import com.galrelor.domain.pos.CatalogItem;
import com.galrelor.domain.pos.FeedUpdate;
import com.galrelor.domain.pos.ItemMetadata;
import com.galrelor.domain.pos.ItemMetadataRule;
import com.galrelor.domain.pos.ItemMetadataTemplate;
import com.galrelor.domain.pos.ItemOption;
import com.galrelor.domain.pos.ItemOptionItem;
import com.galrelor.domain.pos.ItemRule;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartItemUtil {

    /**
     * Price summary for one catalog item, filled only by getCartItemInfo; discountPrice stays null
     * when the item has no discount, and hasDiscountPrice mirrors that.
     */
    public static class CartItemInfo {
        public double originalPrice;
        public Double discountPrice;
        public boolean hasDiscountPrice;
        public boolean isDiscounted;
        public boolean isDiscountedFromGc;
        public String name;
    }

    /**
     * Returns the value of the first metadata entry whose key matches ignoring case, or null when
     * the template is null or no key matches.
     */
    public static String getValueFromTemplate(ItemMetadataTemplate template, String templateKey) {

        String value = null;

        if(template != null) {
            ItemMetadata[] metaData = template.Metadata;

            for(ItemMetadata m : metaData) {
                if(m.Key.equalsIgnoreCase(templateKey)) {
                    value = m.Value;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Changes only the first matching entry, in place; a null template or an unknown key leaves
     * everything unchanged.
     */
    public static void setValueFromTemplate(ItemMetadataTemplate template, String templateKey, String value) {
        if(template != null) {
            ItemMetadata[] metaData = template.Metadata;

            for(ItemMetadata m : metaData) {
                if(m.Key.equalsIgnoreCase(templateKey)) {
                    m.Value = value;
                    break;
                }
            }
        }
    }

    /**
     * Follows the same first-match, ignore-case lookup as getValueFromTemplate but returns the
     * entry's Rules array, or null.
     */
    public static ItemMetadataRule[] getMetadataRulesFromTemplate(ItemMetadataTemplate template, String templateKey) {
        ItemMetadataRule[] rules = null;
        if(template != null) {
            ItemMetadata[] metaData = template.Metadata;

            for(ItemMetadata m : metaData) {
                if(m.Key.equalsIgnoreCase(templateKey)) {
                    rules = m.Rules;
                    break;
                }
            }
        }

        return rules;
    }

    /**
     * Picks the first template whose Name matches ignoring case; a null item or no match gives
     * null, which the value lookups above accept.
     */
    public static ItemMetadataTemplate getTemplateFromPurchaseItem(CatalogItem item, String templateName) {
        ItemMetadataTemplate pricingTemplate = null;

        if(item != null) {
            for (ItemMetadataTemplate template : item.Templates) {
                if (template.Name.equalsIgnoreCase(templateName)) {
                    pricingTemplate = template;
                    break;
                }
            }
        }

        return pricingTemplate;
    }

    public static Double getItemOnlinePrice(CatalogItem retailItem) {

        // Null when the item, the "Pricing" template or the "Online" key is missing, since each
        // step passes null through.
        String itemOnlinePrice = getValueFromTemplate(getTemplateFromPurchaseItem(retailItem, "Pricing"), "Online");
        return parseMetadataDouble(itemOnlinePrice);
    }

    public static Double getItemRetailPrice(CatalogItem retailItem) {

        String itemOnlinePrice = getValueFromTemplate(getTemplateFromPurchaseItem(retailItem, "Pricing"), "Retail");
        return parseMetadataDouble(itemOnlinePrice);
    }

    public static Double getItemDiscountPrice(CatalogItem retailItem) {
        String itemOnlinePrice = getValueFromTemplate(getTemplateFromPurchaseItem(retailItem, "Pricing"), "Discount");
        return itemOnlinePrice == null ? null : parseMetadataDouble(itemOnlinePrice);
    }

    public static Double getGiftCardCreditAmount(CatalogItem giftCardItem) {

        // Reads the "Credit" key that setGiftCardCreditAmount writes, so a value stored with a
        // comma decimal is read back through the comma branch of parseMetadataDouble.
        String giftCardCreditAmount = getValueFromTemplate(getTemplateFromPurchaseItem(giftCardItem, "GiftCard"), "Credit");
        return parseMetadataDouble(giftCardCreditAmount);
    }

    /**
     * Chooses the parsing locale from the text: any comma selects French number rules, where the
     * comma is the decimal mark, so "12,50" gives 12.5, and otherwise US rules give "12.50" as
     * 12.5. Null input gives null; text that NumberFormat cannot parse gives 0.0.
     */
    public static Double parseMetadataDouble(String itemOnlinePrice) {
        if (itemOnlinePrice == null) {
            return null;
        }
        Double amt;
        try {
            if (itemOnlinePrice != null && itemOnlinePrice.contains(",")) {
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.FRANCE);
                amt = numberFormat.parse(itemOnlinePrice).doubleValue();
            } else {
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                amt = numberFormat.parse(itemOnlinePrice).doubleValue();
            }
        }
        catch(ParseException ex) {
            amt = 0.0;
        }
        return amt;
    }

    public static boolean isGiftCardSoldAtLocation(CatalogItem giftCardItem, int locationId) {

        ItemRule locationRestrictionRule = null;

        // Only the first rule named "LocationRestrictions" is used; an item with no such rule is
        // treated as not sold anywhere.
        for (ItemRule rule : giftCardItem.Rules) {
            if (rule.Rule.equalsIgnoreCase("LocationRestrictions")) {
                locationRestrictionRule = rule;
                break;
            }
        }

        if (locationRestrictionRule != null) {
            // If GC allowed in all sites, return true.
            if(locationRestrictionRule.Values.length == 1 && locationRestrictionRule.Values[0].trim().equalsIgnoreCase("98")) {
                return true;
            }
            for (String locationRestrictionId : locationRestrictionRule.Values) {
                // Each value must be an integer string; the first one equal to locationId ends the
                // search with true.
                if (locationId == Integer.parseInt(locationRestrictionId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies the same restriction test as isGiftCardSoldAtLocation to each item in turn and
     * returns true at the first item that passes; item Type is not checked, and an empty array
     * gives false.
     */
    public static boolean doesLocationHaveGiftCards(CatalogItem[] currentLocationCatalogItem, int locationId) {

        for (CatalogItem giftCardItem : currentLocationCatalogItem) {
            ItemRule locationRestrictionRule = null;

            for (ItemRule rule : giftCardItem.Rules) {
                if (rule.Rule.equalsIgnoreCase("LocationRestrictions")) {
                    locationRestrictionRule = rule;
                    break;
                }
            }

            if (locationRestrictionRule != null) {
                // If GC allowed in all sites, return true.
                if(locationRestrictionRule.Values.length == 1 && locationRestrictionRule.Values[0].trim().equalsIgnoreCase("98")) {
                    return true;
                }

                for (String locationRestrictionId : locationRestrictionRule.Values) {
                    if (locationId == Integer.parseInt(locationRestrictionId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isGiftCardAmountEditable(CatalogItem giftCardItem) {
        String isEditableAmount = getValueFromTemplate(getTemplateFromPurchaseItem(giftCardItem, "GiftCard"), "CreditEditable");
        // Only text that Boolean.parseBoolean accepts as true, in any letter case, makes the
        // amount editable; a missing key gives false.
        return isEditableAmount != null && Boolean.parseBoolean(isEditableAmount);
    }

    public static boolean isCustomGiftCard(CatalogItem catalog) {
        // A missing online price counts as 0.0, so an item is custom only when it has no price or
        // a zero price and its credit is editable.
        Double amt = getItemOnlinePrice(catalog);
        double amtNum;
        if(amt == null) {
            amtNum = 0.0;
        }
        else {
            amtNum = amt;
        }
        return amtNum == 0.0 && isGiftCardAmountEditable(catalog);
    }

    public static List<String> getGiftCardImageUrls(CartItem item, GiftCardImageSize size) {
        List<String> values = new ArrayList<>();
        String propertyKey;
        // SMALL and MEDIUM pick their own property key; any other size falls back to the plain
        // "ImageUrl" key.
        switch(size)
        {
            case SMALL:
                propertyKey = "ImageUrlSmall";
                break;

            case MEDIUM:
                propertyKey = "ImageUrlMedium";
                break;

            default:
                propertyKey = "ImageUrl";
                break;
        }

        if(item.Item.Options != null)
        {
            // Only the first option with MetadataType "GiftCardLayoutId" is read, because of the
            // break after it. Items lacking the chosen key are skipped, so this list can be
            // shorter than the one from getGiftCardImageNames.
            for (ItemOption opt : item.Item.Options)
            {
                if(opt.MetadataType.equalsIgnoreCase("GiftCardLayoutId")) {
                    if (opt.Items != null) {
                        for (ItemOptionItem ioi : opt.Items) {
                            if(ioi.Properties.containsKey(propertyKey)) {
                                values.add(ioi.Properties.get(propertyKey));
                            }
                        }
                    }

                    break;
                }
            }
        }

        return values;
    }

    /**
     * Lists the name of every layout item of the first "GiftCardLayoutId" option, in array order,
     * and an empty list when there is none.
     */
    public static List<String> getGiftCardImageNames(CartItem item) {
        List<String> values = new ArrayList<>();

        if(item.Item.Options != null)
        {
            for (ItemOption opt : item.Item.Options)
            {
                if(opt.MetadataType.equalsIgnoreCase("GiftCardLayoutId")) {
                    if (opt.Items != null) {
                        for (ItemOptionItem ioi : opt.Items) {
                            values.add(ioi.Name);
                        }
                    }

                    break;
                }
            }
        }

        return values;
    }

    /**
     * Returns -1 when there are no options, no layout option, or the layout option has no items;
     * otherwise index selects an entry of that option's Items array and its Value is parsed as an
     * int.
     */
    public static int getGiftCardImageValue(CartItem item, int index) {

        int value = -1;

        if(item.Item.Options != null)
        {
            for (ItemOption opt : item.Item.Options)
            {
                if(opt.MetadataType.equalsIgnoreCase("GiftCardLayoutId")) {
                    if (opt.Items != null) {
                        value = Integer.parseInt(opt.Items[index].Value);
                    }

                    break;
                }
            }
        }

        return value;
    }

    /**
     * Writes the form data from the model into the "GiftCardLayout" template of model.item.Item in
     * place, then returns model.item; without that template nothing is written and null is
     * returned. Null model fields become empty strings, except the layout id, which defaults to
     * "1".
     */
    public static CartItem setGiftCardData(GiftCardViewModel model) {
        CartItem updatedCartItem = null;

        final ItemMetadataTemplate GCLayoutTemplate = getTemplateFromPurchaseItem(model.item.Item, "GiftCardLayout");
        if (GCLayoutTemplate != null) {
            for (ItemMetadata m : GCLayoutTemplate.Metadata) {
                if(m.Key.equalsIgnoreCase("GiftCardMessage")) {
                    m.Value = toStringOrDefault(model.personalMessage, "");
                }
                else if(m.Key.equalsIgnoreCase("RecipientEmail")) {
                    m.Value = toStringOrDefault(model.emailAddress, "");
                }
                else if(m.Key.equalsIgnoreCase("RecipientFullName")) {
                    m.Value = toStringOrDefault(model.fullName, "");
                }
                else if(m.Key.equalsIgnoreCase("RecipientName")) {
                    // Keeps the first space-separated word, cut to 20 characters: a 25-letter
                    // first name becomes its first 20 letters, and an empty full name gives "".
                    String name = toStringOrDefault(model.fullName, "").split(" ")[0];
                    name = name.substring(0, name.length() <= 20 ? name.length() : 20);
                    m.Value = name;
                }
                else if(m.Key.equalsIgnoreCase("Title")) {
                    m.Value = toStringOrDefault(model.subject, "");
                }
                else if(m.Key.equalsIgnoreCase("SenderName")) {
                    // The sender name comes from the signed-in user held by MBAuth, not from the
                    // model; a name of 20 characters or fewer is kept whole, and a longer one is
                    // cut to its first word, limited to 20 characters.
                    String name = toStringOrDefault(MBAuth.getUser().getFullName(), "");
                    if(name.length() > 20)  {
                        name = name.split(" ")[0];
                        name = name.substring(0, name.length() <= 20 ? name.length() : 20);
                    }
                    m.Value = name;
                }
                else if(m.Key.equalsIgnoreCase("DeliveryDate")) {
                    // The date goes out in the ISO date-time-with-zone format that
                    // buildSearchDefinition also uses.
                    m.Value = toStringOrDefault(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(model.date), "");
                }
                else if(m.Key.equalsIgnoreCase("GiftCardLayoutId")) {
                    m.Value = toStringOrDefault(model.giftCardLayoutId, "1");
                }
            }

            updatedCartItem = model.item;
        }

        return updatedCartItem;
    }

    public static String toStringOrDefault(Object obj, String defaultValue) {
        return obj != null ? obj.toString() : defaultValue;
    }

    /**
     * A null array gives null; otherwise each CartItem wraps the catalog item at the same index,
     * with other fields left at their CartItem defaults.
     */
    public static CartItem[] createCartItems(CatalogItem[] catalogItems) {
        CartItem [] items;
        if(catalogItems == null) {
            items = null;
        }
        else {
            items = new CartItem[catalogItems.length];
            for (int i = 0; i < catalogItems.length; i++) {
                items[i] = new CartItem();
                items[i].Item = catalogItems[i];
            }
        }
        return items;
    }

    /**
     * Same mapping as the array overload, for an ArrayList input.
     */
    public static CartItem[] createCartItems(ArrayList<CatalogItem> catalogItems) {
        CartItem [] items;
        if(catalogItems == null) {
            items = null;
        }
        else {
            items = new CartItem[catalogItems.size()];
            for (int i = 0; i < catalogItems.size(); i++) {
                items[i] = new CartItem();
                items[i].Item = catalogItems.get(i);
            }
        }
        return items;
    }

    public static CartItem createCartItem(CatalogItem catalogItem) {
        CartItem cItem = new CartItem();
        cItem.Item = catalogItem;
        return cItem;
    }

    /**
     * Keeps index order and length; a null input gives null, and each element is the PurchaseItem
     * of that update.
     */
    public static CatalogItem[] getPurchasableItems(FeedUpdate[] updates) {
        CatalogItem[] items;
        if(updates == null) {
            items = null;
        }
        else {
            items = new CatalogItem[updates.length];
            for (int i = 0; i < updates.length; i++) {
                items[i] = updates[i].PurchaseItem;
            }
        }
        return items;
    }

    /**
     * Writes the amount with two decimals in the given locale, for example 25 becomes "25,00"
     * under French rules and "25.00" under US rules, and parseMetadataDouble reads either form
     * back as 25.0.
     */
    public static void setGiftCardCreditAmount(CatalogItem giftCardItem, double newAmount, Locale locale) {
        ItemMetadataTemplate giftCardTemplate = getTemplateFromPurchaseItem(giftCardItem, "GiftCard");
        setValueFromTemplate(giftCardTemplate, "Credit", String.format(locale, "%.2f", newAmount));
    }

    /**
     * Keeps items whose Type is "GiftCard" ignoring case, in input order; null or empty input
     * gives an empty array, never null.
     */
    public static CatalogItem[] getGiftCardCartItems(CatalogItem[] items) {
        List<CatalogItem> gcItems = new ArrayList<>();
        if (items != null && items.length > 0) {

            for (CatalogItem item : items) {
                if (item.Type.equalsIgnoreCase("GiftCard")) {
                    gcItems.add(item);
                }
            }
        }
        return gcItems.toArray(new CatalogItem[gcItems.size()]);
    }

    /**
     * Start and end are formatted from the range's calendars, and the staff id is that of the
     * first staff member available at the range start.
     */
    public static AppointmentSearchDefinition buildSearchDefinition(AppointmentType appointmentTypeObject, TimeRange range, Location business) {
        AppointmentSearchDefinition def = new AppointmentSearchDefinition();
        def.Start = DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(range.getStartAsCalendar());
        def.End = DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(range.getEndAsCalendar());
        def.StaffId = appointmentTypeObject.getFirstAvailableStaffForTime(range.getStartAsCalendar()).getId();
        def.LocationId = business.getSiteLocationId();
        def.SessionTypeId = appointmentTypeObject.getId();
        return def;
    }

    /**
     * Works out display prices for one item against a gift card amount. The name is read as HTML
     * and turned into plain text.
     */
    public static CartItemInfo getCartItemInfo(CatalogItem cartItem, double gcDiscount) {
        CartItemInfo info = new CartItemInfo();
        info.originalPrice = 0;
        info.discountPrice = null;
        info.isDiscountedFromGc = false;
        info.name = Html.fromHtml(cartItem.Name.trim()).toString();

        // With no gift card amount, or a sale price of zero, the item's own online and discount
        // prices from its "Pricing" template are used.
        if(gcDiscount <= 0 || cartItem.getSalePrice() == 0) {
            info.originalPrice = getItemOnlinePrice(cartItem);
            info.discountPrice = getItemDiscountPrice(cartItem) ;
        }
        else if(gcDiscount > 0) {
            // Otherwise the gift card comes off the sale price and the result never drops below
            // zero: a sale price of 30 with 10 of gift card gives 20, and with 50 of gift card
            // gives 0. Both cases count as discounted from the gift card.
            info.originalPrice = cartItem.getSalePrice();
            info.discountPrice = Math.max(info.originalPrice - gcDiscount, 0);
            info.isDiscountedFromGc = info.discountPrice < info.originalPrice;
        }

        // isDiscounted is true only when the discount price is strictly below the original, so a
        // discount equal to the price still sets hasDiscountPrice but not isDiscounted.
        if(info.discountPrice != null) {
            info.hasDiscountPrice = true;
            info.isDiscounted = info.discountPrice < info.originalPrice;
        }
        else {
            info.hasDiscountPrice = false;
            info.isDiscounted = false;
        }

        return info;

    }
}
