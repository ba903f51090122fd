// Stand-in for the studio software's SOAP SaleService (see SoapApi).
package standin;

import standin.Model.*;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SaleService.asmx: the pricing options sold online, promotion codes and the checkout. Card
 * payments go to the State's billing stand-in, which declines them unless a test set
 * State.cardPaymentsApproved; a sale at no cost or paid by account credit goes through.
 */
final class SaleSoap {
    static final Set<String> ACTIONS = Set.of("GetServices", "CheckoutShoppingCart", "GetAcceptedCardType",
            "GetPromoForClientWithPromoCode");

    static void run(SoapCall call) {
        switch (call.action) {
            case "GetServices":
                getServices(call);
                break;
            case "CheckoutShoppingCart":
                checkout(call);
                break;
            case "GetAcceptedCardType":
                call.out.strings("CardTypes", "string", call.studio.cardTypes);
                break;
            default:
                getPromo(call);
                break;
        }
    }

    /** The tax rate added on top of the price: none when the price includes its tax. */
    private static double addedTaxRate(Service service) {
        return service.taxIncluded ? 0 : service.taxRate;
    }

    private static void getServices(SoapCall call) {
        call.out.open("Services");
        for (Service s : call.studio.services) {
            Program program = call.state.program(call.siteId, s.programId);
            double taxIncluded = s.taxIncluded ? s.onlinePrice - s.onlinePrice / (1 + s.taxRate) : 0;
            call.out.open("Service").add("ID", s.id).add("Name", s.name).add("Description", s.description)
                    .add("Price", SoapXml.money(s.price)).add("OnlinePrice", SoapXml.money(s.onlinePrice))
                    .add("TaxRate", addedTaxRate(s)).add("TaxIncluded", SoapXml.money(taxIncluded))
                    .add("ProductID", s.productId).add("CategoryID", s.categoryId)
                    .add("TypeGroupID", s.programId).add("TypeGroup", program != null ? program.name : null)
                    .add("Count", s.count).add("LocationID", s.locationId)
                    .close("Service");
        }
        call.out.close("Services");
    }

    private static PromoCode promoCode(Studio studio, String code) {
        return code == null ? null : State.find(studio.promoCodes, p -> p.code.equalsIgnoreCase(code.trim()));
    }

    /** A promotion code of the studio; an unknown code is not found (InvalidParameters). */
    private static void getPromo(SoapCall call) {
        call.client();
        String code = call.text("PromoCode");
        PromoCode promo = promoCode(call.studio, code);
        if (promo == null) throw SoapCall.Fault.invalid("Promotion code " + code + " was not found.");
        call.out.open("Promos").open("MBOPromo").add("PromotionCode", promo.code)
                .add("CategoryID", promo.categoryId != 0 ? promo.categoryId : null)
                .add("ProductID", promo.productId != 0 ? promo.productId : null)
                .add("ProgramID", promo.programId != 0 ? promo.programId : null)
                .add("SupplierID", promo.supplierId != 0 ? promo.supplierId : null)
                .add("DiscAmt", promo.discAmt).add("DiscPerc", promo.discPerc)
                .close("MBOPromo").close("Promos");
    }

    /** The promo applies to every service when it names none, else to its category, product or program. */
    private static boolean applies(PromoCode promo, Service service) {
        boolean everything = promo.categoryId == 0 && promo.productId == 0 && promo.programId == 0 && promo.supplierId == 0;
        return everything || promo.categoryId == service.categoryId || promo.productId == service.productId
                || promo.programId == service.programId;
    }

    /**
     * The unit price with a promo, as the app's cart computes it: a flat discount below the price
     * comes off it, a percentage keeps the rest truncated to cents.
     */
    private static double promoPrice(PromoCode promo, Service service) {
        if (promo.discAmt > 0) {
            return promo.discAmt >= service.onlinePrice ? service.onlinePrice : service.onlinePrice - promo.discAmt;
        }
        if (promo.discPerc > 0) {
            return new BigDecimal(service.onlinePrice * (100 - promo.discPerc) / 100).setScale(2, RoundingMode.DOWN).doubleValue();
        }
        return service.onlinePrice;
    }

    private static final class Line {
        Service service;
        int quantity;
        double amount;
    }

    /**
     * Sells the cart to the signed-in client. The server computes the total (online prices, promo
     * codes, tax per line truncated to cents); the payments must cover it: account credit
     * (DebitAccountInfo, up to the balance), a new card (CreditCardInfo) or the stored card
     * (StoredCardInfo), or nothing at all for a comp sale of a cart at no cost. A card payment whose
     * amount doesn't match gets the total back as PennyDiff (the app pays again with it). A card
     * is charged through State.chargeCard: declined, nothing is sold. Else each service is sold (a
     * sale item and its pass) and the credit used is taken from the balance.
     */
    private static void checkout(SoapCall call) {
        State state = call.state;
        Client client = call.client();
        Integer locationId = call.integer("LocationID");
        if (locationId != null && State.find(call.studio.locations, l -> l.id == locationId) == null) {
            throw SoapCall.Fault.invalid("LocationID " + locationId + " not found.");
        }
        List<Element> items = SoapCall.children(SoapCall.child(call.params, "CartItems"));
        if (items.isEmpty()) throw SoapCall.Fault.invalid("The cart is empty.");
        List<Line> lines = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Element item : items) {
            String serviceId = SoapCall.text(item, "ServiceID");
            Service service = state.service(call.siteId, serviceId);
            if (service == null) throw SoapCall.Fault.invalid("ServiceID " + serviceId + " not found.");
            Integer quantity = SoapCall.integer(item, "Quantity");
            int count = quantity == null ? 1 : quantity;
            if (count < 1) throw SoapCall.Fault.invalid("Quantity must be at least 1.");
            double unit = service.onlinePrice;
            String code = SoapCall.text(item, "PromotionCode");
            if (code != null) {
                PromoCode promo = promoCode(call.studio, code);
                if (promo == null || !applies(promo, service)) {
                    throw SoapCall.Fault.invalid("Promotion code " + code + " does not apply to " + service.name + ".");
                }
                unit = promoPrice(promo, service);
            }
            BigDecimal price = BigDecimal.valueOf(unit * count);
            BigDecimal tax = new BigDecimal(unit * count * addedTaxRate(service)).setScale(2, RoundingMode.DOWN);
            Line line = new Line();
            line.service = service;
            line.quantity = count;
            line.amount = price.add(tax).setScale(2, RoundingMode.HALF_UP).doubleValue();
            lines.add(line);
            total = total.add(price).add(tax);
        }
        total = total.setScale(2, RoundingMode.HALF_UP);

        Element payments = SoapCall.child(call.params, "Payments");
        Element debit = SoapCall.child(payments, "DebitAccountInfo");
        Element newCard = SoapCall.child(payments, "CreditCardInfo");
        Element storedCard = SoapCall.child(payments, "StoredCardInfo");
        boolean comp = SoapCall.child(payments, "CompInfo") != null;
        BigDecimal credit = amount(debit);
        BigDecimal card = newCard != null ? amount(newCard) : amount(storedCard);
        boolean byCard = newCard != null || storedCard != null;

        if (comp) {
            if (total.signum() != 0) {
                throw new State.Refused("A comp sale is only for a cart at no cost; this cart costs " + total + ".");
            }
        } else if (credit.add(card).compareTo(total) != 0) {
            call.out.add("PennyDiff", byCard ? total.toPlainString() : "0");
            call.fail("FailedAction", SoapCall.FAILED_ACTION, "The payments (" + credit.add(card)
                    + ") do not match the cart total (" + total + ").");
            return;
        }
        if (credit.compareTo(BigDecimal.valueOf(client.accountBalance).setScale(2, RoundingMode.HALF_UP)) > 0) {
            throw new State.Refused("The account balance (" + SoapXml.money(client.accountBalance)
                    + ") does not cover " + credit + ".");
        }
        if (card.signum() > 0) {
            if (newCard != null) {
                String number = SoapCall.text(newCard, "CreditCardNumber");
                number = number == null ? "" : number.replaceAll("[ -]", "");
                if (!ClientSoap.validCardNumber(number)) throw new State.Refused("Invalid card number.");
                if (expired(SoapCall.text(newCard, "ExpMonth"), SoapCall.text(newCard, "ExpYear"))) {
                    throw new State.Refused("The card has expired.");
                }
            } else {
                String lastFour = SoapCall.text(storedCard, "LastFour");
                if (client.card == null || !client.card.lastFour.equals(lastFour)) {
                    throw new State.Refused("There is no stored card number ending in " + lastFour + ".");
                }
            }
            if (!state.chargeCard(card.doubleValue())) {
                throw new State.Refused("The card payment was declined.");
            }
        }
        client.accountBalance = BigDecimal.valueOf(client.accountBalance).subtract(credit).doubleValue();
        LocalDateTime now = LocalDateTime.now();
        for (Line line : lines) {
            SaleItem sold = state.sell(client, line.service, line.quantity, now);
            sold.price = line.amount / line.quantity;
            sold.amountPaid = line.amount;
        }
        call.out.add("PennyDiff", "0");
    }

    /** The Amount of a payment; zero for a payment left out. */
    private static BigDecimal amount(Element payment) {
        if (payment == null) return BigDecimal.ZERO;
        String text = SoapCall.text(payment, "Amount");
        try {
            BigDecimal amount = text == null ? BigDecimal.ZERO : new BigDecimal(text).setScale(2, RoundingMode.HALF_UP);
            if (amount.signum() < 0) throw SoapCall.Fault.invalid("A payment Amount is negative: " + text);
            return amount;
        } catch (NumberFormatException e) {
            throw SoapCall.Fault.invalid("A payment Amount is not a number: " + text);
        }
    }

    private static boolean expired(String month, String year) {
        try {
            int y = Integer.parseInt(year);
            return YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month)).isBefore(YearMonth.now());
        } catch (RuntimeException e) {
            return true;
        }
    }
}
