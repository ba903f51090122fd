// Stand-in for the connect REST API (see ConnectApi): its routes of selling.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.ConnectApi.Call;
import standin.Model.*;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.ConnectApi.empty;
import static standin.ConnectApi.error;
import static standin.ConnectApi.obj;
import static standin.ConnectApi.string;
import static standin.ConnectSchedule.number;

/**
 * Connect REST routes of selling that ConnectApi registers: pricing options and their checkout
 * (ClassService, EnrollmentService, AppointmentService), the point of sale's catalog, carts and
 * payments (ShoppingService, areas "connect" and "payment"), gift cards and the user's billing
 * info (UserService). Catalog items are the studio's services (id = productId) and gift cards;
 * their details are in metadata templates as com.galrelor.domain.pos.CatalogItem reads them. Card
 * payments go through State.chargeCard: declined (402) unless a test approved them.
 */
class ConnectSales {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s+eq\\s+'?([^']*?)'?\\s*");

    private final ConnectApi api;
    private final State state;

    ConnectSales(ConnectApi api, State state) {
        this.api = api;
        this.state = state;
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** The studio of the path's first id (Sales/{site}/.., Connect/{site}/..); 404 for none. */
    Studio studio(Call c) {
        Studio studio = state.studioBySite((int) c.id(1));
        if (studio == null) throw error(404, 404, "Site " + c.id(1) + " not found.");
        return studio;
    }

    // ---- pricing options

    /** The studio's pricing options (services) of the program, as PricingOption. */
    static JsonArray pricingOptions(Studio studio, int programId) {
        JsonArray list = new JsonArray();
        for (Service service : studio.services) {
            if (service.programId == programId) list.add(pricingOptionJson(service));
        }
        return list;
    }

    static JsonObject pricingOptionJson(Service service) {
        return obj("Id", service.productId, "Name", service.name, "Price", State.gross(service), "Count", service.count);
    }

    /** rest/series?classid=&userid=: the pricing options that pay for the class (or enrollment session). */
    void classPricingOptions(Call c) throws IOException {
        api.userOfQuery(c);
        ClassItem item = state.classItem(number(c.query.getOrDefault("classid", "")));
        if (item == null) throw error(404, 404, "Class not found.");
        c.ex.json(200, pricingOptions(state.studioBySite(item.siteId), item.description.programId).toString());
    }

    /** rest/series/appointment?sessiontypeid=&userId=: the pricing options that pay for the appointment type. */
    void appointmentPricingOptions(Call c) throws IOException {
        api.userOfQuery(c);
        Studio studio = api.siteOfHeader(c);
        if (studio == null) throw error(400, 400, "The SiteId header names no studio.");
        int typeId = number(c.query.getOrDefault("sessiontypeid", ""));
        SessionType type = State.find(studio.sessionTypes, t -> t.id == typeId);
        if (type == null) throw error(404, 404, "Session type " + typeId + " not found.");
        c.ex.json(200, pricingOptions(studio, type.programId).toString());
    }

    /** rest/Series/IntroOffers?locationId=&count=: the intro offers sold at the location. */
    void introOffers(Call c) throws IOException {
        api.token(c);
        int locationId = number(c.query.getOrDefault("locationId", ""));
        Location location = state.location(locationId);
        if (location == null) throw error(404, 404, "Location " + locationId + " not found.");
        int count = c.query.containsKey("count") ? number(c.query.get("count")) : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        for (Service service : state.studioBySite(location.siteId).services) {
            if (list.size() >= count) break;
            if (service.introOfferType != null && service.locationId == locationId) list.add(pricingOptionJson(service));
        }
        c.ex.json(200, list.toString());
    }

    /** rest/sale/Checkout: buys the CheckoutModel's pricing option with its one payment. */
    void checkout(Call c) throws IOException {
        JsonObject body = c.body();
        List<CartPayment> payments = new ArrayList<>();
        User user = buyer(c, body);
        if (body.has("Payment") && body.get("Payment").isJsonObject()) {
            payments.add(payment(user, body.getAsJsonObject("Payment")));
        }
        buySeries(c, user, body, payments);
    }

    /** rest/sale/seriescheckout: buys the SplitCheckoutModel's pricing option with its payments. */
    void splitCheckout(Call c) throws IOException {
        JsonObject body = c.body();
        List<CartPayment> payments = new ArrayList<>();
        User user = buyer(c, body);
        if (body.has("Payments") && body.get("Payments").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("Payments")) payments.add(payment(user, e.getAsJsonObject()));
        }
        buySeries(c, user, body, payments);
    }

    /** The signed-in user, who must be the body's UserID. */
    private User buyer(Call c, JsonObject body) {
        User user = api.user(c);
        if (!body.has("UserID") || body.get("UserID").getAsInt() != user.id) {
            throw error(403, 403, "The user may only buy for their own account.");
        }
        return user;
    }

    private void buySeries(Call c, User user, JsonObject body, List<CartPayment> payments) throws IOException {
        Studio studio = api.siteOfHeader(c);
        if (studio == null) throw error(400, 400, "The SiteId header names no studio.");
        Service service = state.serviceByProduct(studio.siteId, body.has("SeriesID") ? body.get("SeriesID").getAsInt() : 0);
        if (service == null) throw error(404, 404, "Pricing option not found.");
        try {
            state.buySeries(user, service, studio.siteId, payments);
        } catch (State.Declined declined) {
            throw error(402, 402, declined.getMessage());
        }
        c.ex.json(204, null);
    }

    /**
     * One PaymentModel: UserPaymentType 1 a gift card (GiftCardNumber), 0 a card, stored
     * (UserBillingInfoId) or entered (CreditCard, kept for this sale only), for its Amount.
     */
    private CartPayment payment(User user, JsonObject model) {
        CartPayment payment = new CartPayment();
        payment.amount = model.has("Amount") ? model.get("Amount").getAsDouble() : 0;
        int type = model.has("UserPaymentType") ? model.get("UserPaymentType").getAsInt() : 0;
        if (type == 1) {
            payment.type = "GiftCard";
            payment.reference = string(model, "GiftCardNumber");
            return payment;
        }
        payment.type = "CreditCard";
        long billingInfoId = model.has("UserBillingInfoId") ? model.get("UserBillingInfoId").getAsLong() : 0;
        if (billingInfoId != 0) {
            UserCard card = state.userCard(user, billingInfoId);
            if (card == null) throw error(404, 404, "Billing info " + billingInfoId + " not found.");
            payment.reference = card.token;
        } else if (model.has("CreditCard") && model.get("CreditCard").isJsonObject()) {
            JsonObject entered = model.getAsJsonObject("CreditCard");
            UserCard card = enteredCard(null, string(entered, "CardNumber"), string(entered, "ExpirationMonth"),
                    string(entered, "ExpirationYear"));
            card.billingName = string(entered, "BillingName");
            payment.reference = state.storeTemporaryCard(user, card).token;
        } else {
            throw error(400, 400, "The payment names no card.");
        }
        return payment;
    }

    // ---- cards

    /** The card type of a card number: Visa, MasterCard, Amex, Discover or Unknown. */
    static String cardType(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.matches("5[1-5].*|2[2-7].*")) return "MasterCard";
        if (number.matches("3[47].*")) return "Amex";
        if (number.matches("6011.*|65.*")) return "Discover";
        return "Unknown";
    }

    /** The card types the studio takes, named as the payment system names them. */
    static List<String> acceptedTypes(Studio studio) {
        List<String> types = new ArrayList<>();
        for (String type : studio.cardTypes) types.add("AmericanExpress".equalsIgnoreCase(type) ? "Amex" : type);
        return types;
    }

    /**
     * A card entered by the user; 400 for a number that fails the Luhn check, a past expiry or (with
     * a studio) a type the studio does not take.
     */
    static UserCard enteredCard(Studio studio, String cardNumber, String month, String year) {
        String number = cardNumber == null ? "" : cardNumber.replaceAll("[ -]", "");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        if (!number.matches("\\d{13,19}") || sum % 10 != 0) throw error(400, 400, "The card number is not valid.");
        int expMonth;
        int expYear;
        try {
            expMonth = Integer.parseInt(month.trim());
            expYear = Integer.parseInt(year.trim());
        } catch (RuntimeException e) {
            throw error(400, 400, "The card's expiry date is not valid.");
        }
        if (expYear < 100) expYear += 2000;
        if (expMonth < 1 || expMonth > 12) throw error(400, 400, "The card's expiry date is not valid.");
        if (LocalDate.of(expYear, expMonth, 1).plusMonths(1).isBefore(LocalDate.now().plusDays(1))) {
            throw error(400, 400, "The card has expired.");
        }
        UserCard card = new UserCard();
        card.cardType = cardType(number);
        if (studio != null && !acceptedTypes(studio).contains(card.cardType)) {
            throw error(400, 400, "The studio does not take " + card.cardType + " cards.");
        }
        card.lastFour = number.substring(number.length() - 4);
        card.expMonth = String.format(Locale.US, "%02d", expMonth);
        card.expYear = String.valueOf(expYear);
        return card;
    }

    static JsonObject template(String name, Object... keysAndValues) {
        JsonArray metadata = new JsonArray();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value == null) continue;
            metadata.add(obj("Key", keysAndValues[i], "Type", keysAndValues[i], "Value", value.toString(),
                    "Label", value.toString()));
        }
        return obj("Name", name, "Id", name, "TemplateType", name, "Metadata", metadata);
    }

    static JsonArray array(JsonElement... elements) {
        JsonArray array = new JsonArray();
        for (JsonElement e : elements) array.add(e);
        return array;
    }

    /** A card as PaymentMethod reads it (token, type, last four and expiry in SecurePayment; billing in CreditCard). */
    static JsonObject cardJson(UserCard card) {
        return obj("Id", card.token, "Name", card.cardType + " ending in " + card.lastFour, "Type", "CreditCard",
                "PaymentMethodTypeId", 1, "BillingInfoItemId", card.userId == 0 ? card.id : 0,
                "Rules", new JsonArray(), "Options", new JsonArray(), "Links", new JsonArray(),
                "Templates", array(
                        template("SecurePayment", "Token", card.token, "CardType", card.cardType,
                                "CardLastFour", card.lastFour, "ExpirationMonth", card.expMonth,
                                "ExpirationYear", card.expYear, "ExchangeCard", "False"),
                        template("CreditCard", "BillingName", card.billingName, "StreetAddress", card.streetAddress,
                                "City", card.city, "StateCode", card.state, "PostalCode", card.postalCode,
                                "CountryCode", card.country)));
    }

    /** A gift card as PaymentMethod reads it (number in GiftCardPayment, what is left in Balance). */
    JsonObject giftCardJson(GiftCard card) {
        Studio studio = state.studioBySite(card.siteId);
        return obj("Id", card.number, "Name", studio.name + " gift card", "Type", "GiftCard", "PaymentMethodTypeId", 2,
                "SubscriberName", studio.name,
                "Rules", new JsonArray(), "Options", new JsonArray(), "Links", new JsonArray(),
                "Templates", array(
                        template("GiftCardPayment", "ExternalId", card.number, "SubscriberId", card.siteId,
                                "PurchasedInConsumerMode", card.purchasedInConsumerMode ? "True" : "False"),
                        template("Balance", "Balance", money(card.balance), "Type", "Amount"),
                        template("SecurePayment", "Token", card.number)));
    }

    static JsonObject billingJson(UserCard card) {
        return obj("Id", card.id, "CardType", card.cardType, "CardLastFour", card.lastFour,
                "ExpirationMonth", card.expMonth, "ExpirationYear", card.expYear, "BillingName", card.billingName,
                "StreetAddress", card.streetAddress, "City", card.city, "State", card.state,
                "Country", card.country, "PostalCode", card.postalCode);
    }

    /** rest/user/{id}/billinginfo: the user's stored cards as BillingInfoItem. */
    void billingInfo(Call c) throws IOException {
        User user = api.pathUser(c);
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (UserCard card : user.cards) list.add(billingJson(card));
        }
        c.ex.json(200, list.toString());
    }

    /** Stores the BillingInfoItem body (type, last four, expiry and billing address) for the user. */
    void addBillingInfo(Call c) throws IOException {
        User user = api.pathUser(c);
        JsonObject body = c.body();
        UserCard card = new UserCard();
        card.cardType = string(body, "CardType");
        card.lastFour = string(body, "CardLastFour");
        card.expMonth = string(body, "ExpirationMonth");
        card.expYear = string(body, "ExpirationYear");
        if (empty(card.cardType) || card.lastFour == null || !card.lastFour.matches("\\d{4}")
                || empty(card.expMonth) || empty(card.expYear)) {
            throw error(400, 400, "The card type, last four digits and expiry are required.");
        }
        card.billingName = string(body, "BillingName");
        card.streetAddress = string(body, "StreetAddress");
        card.city = string(body, "City");
        card.state = string(body, "State");
        card.country = string(body, "Country");
        card.postalCode = string(body, "PostalCode");
        state.addUserCard(user, card);
        c.ex.json(204, null);
    }

    void removeBillingInfo(Call c) throws IOException {
        User user = api.pathUser(c);
        synchronized (state) {
            UserCard card = state.userCard(user, c.id(2));
            if (card == null) throw error(404, 404, "Billing info not found.");
            state.removeUserCard(user, card);
        }
        c.ex.json(204, null);
    }

    /** payment Connect/PaymentMethods/Stored: the user's stored cards and gift cards. */
    void storedPaymentMethods(Call c) throws IOException {
        User user = api.user(c);
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (UserCard card : user.cards) list.add(cardJson(card));
            for (GiftCard card : State.filter(state.giftCards, g -> g.userId == user.id)) list.add(giftCardJson(card));
        }
        c.ex.json(200, list.toString());
    }

    /**
     * payment Connect/{site}/PaymentMethods: what the studio takes (AvailablePaymentsForCart): the
     * card types it accepts with the user's stored cards (none when the studio disabled card
     * payments), and the user's gift cards of the studio that have a balance.
     */
    void availablePayments(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        JsonArray descriptions = new JsonArray();
        synchronized (state) {
            boolean cards = studio.settings == null || !studio.settings.has("disable_cc_payments")
                    || studio.settings.get("disable_cc_payments").getAsInt() == 0;
            if (cards) {
                JsonArray types = new JsonArray();
                for (String type : acceptedTypes(studio)) types.add(type);
                JsonArray existing = new JsonArray();
                for (UserCard card : user.cards) existing.add(cardJson(card));
                descriptions.add(obj("PaymentType", "CreditCard",
                        "Limitations", array(obj("Type", "Contains", "PaymentType", "CreditCard", "Values", types)),
                        "ExistingPaymentMethods", existing));
            }
            JsonArray giftCards = new JsonArray();
            for (GiftCard card : State.filter(state.giftCards, g -> g.userId == user.id && g.siteId == studio.siteId && g.balance > 0)) {
                giftCards.add(giftCardJson(card));
            }
            descriptions.add(obj("PaymentType", "GiftCard", "Limitations", new JsonArray(), "ExistingPaymentMethods", giftCards));
        }
        c.ex.json(200, obj("AvailablePaymentDescriptions", descriptions, "MaximumPaymentsForCart", 4).toString());
    }

    /** payment Connect/{site}/PaymentMethods/GiftCard/{number}: a gift card of the studio as PaymentMethod. */
    void giftCardPaymentMethod(Call c) throws IOException {
        api.token(c);
        Studio studio = studio(c);
        GiftCard card = state.giftCard(studio.siteId, c.arg(2));
        if (card == null) throw error(404, 404, "Gift card not found.");
        c.ex.json(200, giftCardJson(card).toString());
    }

    /** rest/giftcard/Balance?giftCardExternalID=: what is left on a gift card of the SiteId's studio. */
    void giftCardBalance(Call c) throws IOException {
        api.token(c);
        Studio studio = api.siteOfHeader(c);
        GiftCard card = studio == null ? null : state.giftCard(studio.siteId, c.query.get("giftCardExternalID"));
        if (card == null) throw error(404, 404, "Gift card not found.");
        c.ex.json(200, obj("GiftCardNumber", card.number, "Balance", card.balance).toString());
    }

    /**
     * payment Connect/{site}/SecurePayments/CreditCards/TemporaryStore: keeps the CreditCardInfo
     * body's card for the user's payments at the studio and answers it as PaymentMethod.
     */
    void temporaryStore(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        JsonObject body = c.body();
        UserCard card = enteredCard(studio, string(body, "CardNumber"), string(body, "ExpirationMonth"),
                string(body, "ExpirationYear"));
        card.billingName = string(body, "BillingName");
        card.streetAddress = string(body, "StreetAddress");
        card.city = string(body, "City");
        card.state = string(body, "StateCode");
        card.postalCode = string(body, "PostalCode");
        card.country = string(body, "CountryCode");
        c.ex.json(200, cardJson(state.storeTemporaryCard(user, card)).toString());
    }

    // ---- catalog

    List<Integer> catalogIds(Studio studio) {
        List<Integer> ids = new ArrayList<>();
        for (Service service : studio.services) ids.add(service.productId);
        for (GiftCardProduct product : studio.giftCardProducts) ids.add(product.id);
        return ids;
    }

    /** A catalog item of the studio as CatalogItem reads it; null for none. */
    JsonObject catalogItemJson(Studio studio, int itemId) {
        Service service = state.serviceByProduct(studio.siteId, itemId);
        if (service != null) {
            Program program = State.find(studio.programs, p -> p.id == service.programId);
            double online = State.gross(service);
            double retail = State.round(service.price * (service.taxIncluded ? 1 : 1 + service.taxRate));
            return obj("Id", String.valueOf(service.productId), "Name", service.name, "Description", service.description,
                    "Type", "Service", "ItemReferenceId", service.id,
                    "PriceMetadata", obj("Amount", online, "AskingPrice", online),
                    "Rules", new JsonArray(), "Options", new JsonArray(), "Links", new JsonArray(),
                    "Templates", array(
                            template("Series", "ServiceCategoryType", program == null ? null : program.scheduleType,
                                    "ServiceCategoryId", service.programId, "SessionCount", service.count,
                                    "IntroOfferType", service.introOfferType == null ? "None" : service.introOfferType,
                                    "ActivationType", "PurchaseDate", "DurationValue", service.expirationDays,
                                    "DurationType", "Days",
                                    "ExpirationDate", LocalDate.now().plusDays(service.expirationDays).atStartOfDay().format(ISO),
                                    "ProductNotes", service.description),
                            template("Pricing", "Online", money(online), "Retail", money(retail))));
        }
        GiftCardProduct product = state.giftCardProduct(studio.siteId, itemId);
        if (product == null) return null;
        JsonArray allLocations = new JsonArray();
        allLocations.add("98");
        return obj("Id", String.valueOf(product.id), "Name", product.name, "Description", product.description,
                "Type", "GiftCard", "ItemReferenceId", String.valueOf(product.id),
                "PriceMetadata", obj("Amount", product.credit, "AskingPrice", product.credit),
                // 98: sold at all of the studio's locations
                "Rules", array(obj("Rule", "LocationRestrictions", "Key", "LocationId", "Operation", "Apply", "Values", allLocations)),
                "Options", new JsonArray(), "Links", new JsonArray(),
                "Templates", array(
                        template("GiftCard", "Credit", money(product.credit), "CreditEditable", "false"),
                        template("Pricing", "Online", money(product.credit), "Retail", money(product.credit))));
    }

    /** Whether the catalog item is found by one $filter clause (ItemType, ItemId, ServiceCategoryId, AppointmentTypeId). */
    private boolean matches(Studio studio, int itemId, String field, String value) {
        Service service = state.serviceByProduct(studio.siteId, itemId);
        switch (field.toLowerCase(Locale.US)) {
            case "itemtype":
                return value.equalsIgnoreCase(service != null ? "Service" : "GiftCard");
            case "itemid":
                return itemId == number(value);
            case "servicecategoryid":
                return service != null && service.programId == number(value);
            case "appointmenttypeid":
                SessionType type = State.find(studio.sessionTypes, t -> t.id == number(value));
                return service != null && type != null && service.programId == type.programId;
            default:
                throw error(400, 400, "The filter field " + field + " is not known.");
        }
    }

    private void answerSearch(Call c, Studio studio, List<Integer> ids) throws IOException {
        CatalogSearch search = state.addSearch(studio.siteId, ids);
        c.ex.json(200, obj("Id", String.valueOf(search.id)).toString());
    }

    /** POST connect Sales/{site}/Catalog/Search?$filter=..: a search of the catalog ("a or b or .."; none = all). */
    void createSearch(Call c) throws IOException {
        api.token(c);
        Studio studio = studio(c);
        String filter = c.query.get("$filter");
        List<String[]> clauses = new ArrayList<>();
        if (!empty(filter)) {
            for (String clause : filter.split("(?i)\\s+or\\s+")) {
                Matcher m = CLAUSE.matcher(clause);
                if (!m.matches()) throw error(400, 400, "The filter is not understood: " + clause);
                clauses.add(new String[] {m.group(1), m.group(2)});
            }
        }
        List<Integer> ids = new ArrayList<>();
        for (int id : catalogIds(studio)) {
            boolean found = clauses.isEmpty();
            for (String[] clause : clauses) found |= matches(studio, id, clause[0], clause[1]);
            if (found) ids.add(id);
        }
        answerSearch(c, studio, ids);
    }

    private List<Integer> servicesOfProgram(Studio studio, int programId) {
        List<Integer> ids = new ArrayList<>();
        for (Service service : studio.services) {
            if (service.programId == programId) ids.add(service.productId);
        }
        return ids;
    }

    /**
     * POST Sales/{site}/Catalog/Search/Services/{programType}/{id}/PaymentMethods: the pricing
     * options that pay for a class or enrollment session (id = class id) or an appointment type.
     */
    void createServiceSearch(Call c) throws IOException {
        api.token(c);
        Studio studio = studio(c);
        int programId;
        if ("Appointment".equalsIgnoreCase(c.arg(2))) {
            SessionType type = State.find(studio.sessionTypes, t -> t.id == c.id(3));
            if (type == null) throw error(404, 404, "Appointment type not found.");
            programId = type.programId;
        } else {
            ClassItem item = state.classItem(c.id(3));
            if (item == null || item.siteId != studio.siteId) throw error(404, 404, "Class not found.");
            programId = item.description.programId;
        }
        answerSearch(c, studio, servicesOfProgram(studio, programId));
    }

    /** POST Sales/{site}/Catalog/Search/Services/Appointments/PaymentMethods: by the AppointmentSearchDefinition body. */
    void createAppointmentSearch(Call c) throws IOException {
        api.token(c);
        Studio studio = studio(c);
        JsonObject body = c.body();
        int typeId = body.has("SessionTypeId") ? body.get("SessionTypeId").getAsInt() : 0;
        SessionType type = State.find(studio.sessionTypes, t -> t.id == typeId);
        if (type == null) throw error(404, 404, "Appointment type not found.");
        answerSearch(c, studio, servicesOfProgram(studio, type.programId));
    }

    /** GET Sales/{site}/Catalog/Search[/Services]/{id}?$skip=&$top=: a page of a search's items (CatalogSearchResponse). */
    void searchResults(Call c) throws IOException {
        api.token(c);
        Studio studio = studio(c);
        CatalogSearch search = state.search(studio.siteId, c.id(2));
        if (search == null) throw error(404, 404, "Search not found.");
        int skip = c.query.containsKey("$skip") ? number(c.query.get("$skip")) : 0;
        int top = c.query.containsKey("$top") ? number(c.query.get("$top")) : search.itemIds.size();
        JsonArray items = new JsonArray();
        for (int i = Math.max(skip, 0); i < search.itemIds.size() && items.size() < top; i++) {
            items.add(catalogItemJson(studio, search.itemIds.get(i)));
        }
        String next = skip + top < search.itemIds.size()
                ? c.ex.path + "?$skip=" + (skip + top) + "&$top=" + top : null;
        c.ex.json(200, obj("Count", search.itemIds.size(), "Items", items, "Messages", new JsonArray(),
                "NextPageLink", next).toString());
    }

    void catalogItem(Call c) throws IOException {
        api.token(c);
        JsonObject item = catalogItemJson(studio(c), (int) c.id(2));
        if (item == null) throw error(404, 404, "Catalog item not found.");
        c.ex.json(200, item.toString());
    }

    // ---- carts

    JsonObject cartItemJson(Studio studio, CartLine line) {
        return obj("Id", line.id, "Item", catalogItemJson(studio, line.itemId), "Quantity", line.quantity);
    }

    JsonObject cartPaymentJson(User user, CartPayment payment) {
        JsonObject method;
        if ("GiftCard".equals(payment.type)) {
            GiftCard card = State.find(state.giftCards, g -> g.number.equals(payment.reference));
            method = giftCardJson(card);
        } else {
            method = cardJson(state.cardByToken(user, payment.reference));
        }
        return obj("Id", payment.id, "PaymentMethod", method, "Consumption", obj("Amount", payment.amount));
    }

    /** A cart as com.galrelor.domain.pos.Cart reads it, with its totals (prices include tax). */
    JsonObject cartJson(Studio studio, User user, Cart cart) {
        JsonArray items = new JsonArray();
        double sub = 0;
        for (CartLine line : cart.items) {
            items.add(cartItemJson(studio, line));
            Service service = state.serviceByProduct(studio.siteId, line.itemId);
            double price = state.itemPrice(studio.siteId, line.itemId) * line.quantity;
            sub += service == null ? price : price / (1 + service.taxRate);
        }
        double total = state.cartTotal(cart);
        sub = State.round(sub);
        JsonArray payments = new JsonArray();
        for (CartPayment payment : cart.payments) payments.add(cartPaymentJson(user, payment));
        Location location = studio.locations.isEmpty() ? null : studio.locations.get(0);
        return obj("Id", cart.id, "Created", cart.created.format(ISO), "Modified", cart.modified.format(ISO),
                "Items", items, "State", cart.state, "CartExpiration", cart.created.plusHours(1).format(ISO),
                "Location", location == null ? null : obj("Id", location.id, "Name", location.name),
                "Taxes", new JsonArray(),
                "Totals", obj("Sub", sub, "Discount", 0, "Taxes", State.round(total - sub), "Total", total),
                "Payments", payments, "OrderId", cart.orderId);
    }

    static JsonObject message(int status, String reason) {
        return obj("StatusCode", status, "ReasonPhrase", reason, "IsSuccessStatusCode", status < 300);
    }

    /** GET Sales/{site}/Carts: the user's active cart at the studio (a new one after a checkout). */
    void cart(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        synchronized (state) {
            c.ex.json(200, cartJson(studio, user, state.cart(studio.siteId, user)).toString());
        }
    }

    /** DELETE Sales/{site}/Carts: abandons the user's cart (its reason, if Volley sends it, is not kept). */
    void abandonCart(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        state.abandon(state.cart(studio.siteId, user));
        c.ex.json(200, message(200, "OK").toString());
    }

    private void addToCart(Call c, int itemId) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        synchronized (state) {
            if (state.itemPrice(studio.siteId, itemId) < 0) throw error(404, 404, "Catalog item " + itemId + " not found.");
            CartLine line = state.addToCart(state.cart(studio.siteId, user), itemId);
            c.ex.json(200, cartItemJson(studio, line).toString());
        }
    }

    /** POST Sales/{site}/Carts/Items: adds the CatalogItem body (by its Id) to the cart. */
    void addItem(Call c) throws IOException {
        String id = string(c.body(), "Id");
        if (empty(id)) throw error(400, 400, "The catalog item has no Id.");
        addToCart(c, number(id));
    }

    /** POST Sales/{site}/Carts/Items/{itemId}: adds the catalog item to the cart. */
    void addItemById(Call c) throws IOException {
        addToCart(c, (int) c.id(2));
    }

    /** DELETE Sales/{site}/Carts/Items/{cartItemId}. */
    void removeItem(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        synchronized (state) {
            Cart cart = state.cart(studio.siteId, user);
            CartLine line = State.find(cart.items, l -> l.id.equals(c.arg(2)));
            if (line == null) throw error(404, 404, "Cart item not found.");
            state.removeFromCart(cart, line);
        }
        c.ex.json(204, null);
    }

    /** The value of a metadata key in a named template of a PaymentMethod body, or null. */
    static String templateValue(JsonObject method, String name, String key) {
        JsonElement templates = method.get("Templates");
        if (templates == null || !templates.isJsonArray()) return null;
        for (JsonElement t : templates.getAsJsonArray()) {
            if (!name.equalsIgnoreCase(string(t.getAsJsonObject(), "Name"))) continue;
            JsonElement metadata = t.getAsJsonObject().get("Metadata");
            if (metadata == null || !metadata.isJsonArray()) return null;
            for (JsonElement m : metadata.getAsJsonArray()) {
                if (key.equalsIgnoreCase(string(m.getAsJsonObject(), "Key"))) return string(m.getAsJsonObject(), "Value");
            }
        }
        return null;
    }

    /** POST Sales/{site}/Carts/Payments: applies the PaymentMethod body (a card by its token, a gift card by its number). */
    void addPayment(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        JsonObject method = c.body();
        String type = string(method, "Type");
        String reference = "GiftCard".equalsIgnoreCase(type) ? templateValue(method, "GiftCardPayment", "ExternalId")
                : templateValue(method, "SecurePayment", "Token");
        synchronized (state) {
            if ("CreditCard".equalsIgnoreCase(type) && state.cardByToken(user, reference) != null
                    && !acceptedTypes(studio).contains(state.cardByToken(user, reference).cardType)) {
                throw error(400, 400, "The studio does not take " + state.cardByToken(user, reference).cardType + " cards.");
            }
            CartPayment payment = state.addCartPayment(state.cart(studio.siteId, user), user,
                    "GiftCard".equalsIgnoreCase(type) ? "GiftCard" : "CreditCard".equalsIgnoreCase(type) ? "CreditCard" : type, reference);
            c.ex.json(200, cartPaymentJson(user, payment).toString());
        }
    }

    private CartPayment cartPayment(Cart cart, String id) {
        CartPayment payment = id == null ? null : State.find(cart.payments, p -> p.id.equals(id));
        if (payment == null) throw error(404, 404, "Cart payment not found.");
        return payment;
    }

    /** PUT Sales/{site}/Carts/Payments: sets the amount (Consumption.Amount) of the CartPaymentItem body. */
    void updatePayment(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        JsonObject body = c.body();
        JsonElement consumption = body.get("Consumption");
        if (consumption == null || !consumption.isJsonObject() || !consumption.getAsJsonObject().has("Amount")) {
            throw error(400, 400, "The payment has no amount.");
        }
        synchronized (state) {
            Cart cart = state.cart(studio.siteId, user);
            CartPayment payment = cartPayment(cart, string(body, "Id"));
            state.setCartPaymentAmount(cart, payment, consumption.getAsJsonObject().get("Amount").getAsDouble());
            c.ex.json(200, cartPaymentJson(user, payment).toString());
        }
    }

    /** DELETE Sales/{site}/Carts/Payments/{id}: takes the payment off the cart and answers it. */
    void removePayment(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        synchronized (state) {
            Cart cart = state.cart(studio.siteId, user);
            CartPayment payment = cartPayment(cart, c.arg(2));
            state.removeCartPayment(cart, payment);
            c.ex.json(200, cartPaymentJson(user, payment).toString());
        }
    }

    /**
     * POST Sales/{site}/Carts/Checkout: pays for the cart with its payments (all of the total, a
     * declined card = 402, nothing taken) and gives the client what it holds.
     */
    void checkoutCart(Call c) throws IOException {
        User user = api.user(c);
        Studio studio = studio(c);
        try {
            state.checkout(state.cart(studio.siteId, user), user);
        } catch (State.Declined declined) {
            throw error(402, 402, declined.getMessage());
        }
        c.ex.json(200, message(200, "OK").toString());
    }
}
