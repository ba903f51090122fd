// Stand-in for the studio software's SOAP ClientService (see SoapApi).
package standin;

import standin.Model.*;

import org.w3c.dom.Element;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** ClientService.asmx: the studio's client record of the signed-in user, its visits, passes and purchases. */
final class ClientSoap {
    static final Set<String> ACTIONS = Set.of("GetClients", "AddOrUpdateClients", "ValidateLogin",
            "GetClientAccountBalances", "GetClientServices", "GetClientVisits", "GetClientSchedule",
            "UpdateClientVisits", "GetPurchases", "GetClientReferralTypes", "GetRequiredClientFields",
            "GetLiabilityInfo", "GetStudioBillingInfoRequired");

    /** The client fields AddOrUpdateClients takes, by element name. */
    private static final List<String> FIELDS = Arrays.asList("FirstName", "MiddleName", "LastName", "Email",
            "EmailOptIn", "Gender", "BirthDate", "AddressLine1", "City", "State", "PostalCode", "Country",
            "MobilePhone", "HomePhone", "WorkPhone", "ReferredBy", "EmergencyContactInfoName",
            "EmergencyContactInfoPhone", "EmergencyContactInfoRelationship", "LiabilityRelease", "HomeLocation");

    static void run(SoapCall call) {
        switch (call.action) {
            case "GetClients":
                getClients(call);
                break;
            case "AddOrUpdateClients":
                addOrUpdateClients(call);
                break;
            case "ValidateLogin":
                validateLogin(call);
                break;
            case "GetClientAccountBalances":
                Client client = call.client();
                call.out.open("Clients").client(call.state, client, null, null).close("Clients");
                break;
            case "GetClientServices":
                getClientServices(call);
                break;
            case "GetClientVisits":
            case "GetClientSchedule":
                getVisits(call);
                break;
            case "UpdateClientVisits":
                updateClientVisits(call);
                break;
            case "GetPurchases":
                getPurchases(call);
                break;
            case "GetClientReferralTypes":
                call.out.strings("ReferralTypes", "string", call.studio.referralTypes);
                break;
            case "GetRequiredClientFields":
                call.out.strings("RequiredClientFields", "string", call.studio.requiredFields);
                break;
            case "GetLiabilityInfo":
                call.out.open("LiabilityInfo").add("Enabled", call.studio.liabilityEnabled)
                        .add("LiabilityCopy", call.studio.liabilityText).close("LiabilityInfo");
                break;
            default:
                getStudioBillingInfoRequired(call);
                break;
        }
    }

    /**
     * The client of the signed-in user on the site; with the AddUser header the user is made a
     * client of the site first when it is none yet. No such client: ErrorCode 101.
     */
    private static void getClients(SoapCall call) {
        User user = call.user();
        if (user == null) throw new SoapCall.Fault("Failed", SoapCall.NOT_SIGNED_IN, "Not signed in.");
        Client client = call.state.clientFor(call.siteId, user);
        String action = "None";
        if (client == null && "true".equalsIgnoreCase(call.exchange.header("AddUser"))) {
            client = call.state.addClientFor(call.siteId, user);
            action = "Added";
        }
        if (client == null) throw new SoapCall.Fault("Failed", SoapCall.NO_CLIENT, "The user is not a client of this site.");
        call.out.open("Clients").client(call.state, client, action, null).close("Clients");
    }

    /**
     * Changes the signed-in user's client (Client ID), or makes the user a client of the site (no
     * ID), with the fields sent. A required field left empty, an unknown field or a bad value fails
     * the whole change, with the client's Messages saying why. A card is kept only as the studio
     * keeps it: its type and last four digits.
     */
    private static void addOrUpdateClients(SoapCall call) {
        State state = call.state;
        Element sent = SoapCall.child(SoapCall.child(call.params, "Clients"), "Client");
        if (sent == null) throw SoapCall.Fault.invalid("Clients/Client is required.");
        User user = call.user();
        String id = SoapCall.text(sent, "ID");
        Client existing = user == null ? null : state.clientFor(call.siteId, user);
        if (user == null || (id != null && (existing == null || !existing.id.equals(id)))) {
            Client shown = new Client();
            shown.id = id;
            String why = user == null ? "Not signed in." : "Client " + id + " not found.";
            call.out.open("Clients").client(state, shown, "Failed", Collections.singletonList(why)).close("Clients");
            call.fail("Failed", user == null ? SoapCall.NOT_SIGNED_IN : SoapCall.NO_CLIENT, why);
            return;
        }

        Map<String, String> values = new LinkedHashMap<>();
        Element card = null;
        List<String> messages = new ArrayList<>();
        for (Element field : SoapCall.children(sent)) {
            String name = SoapCall.localName(field);
            if (name.equals("ID")) continue;
            if (name.equals("ClientCreditCard")) {
                card = field;
            } else if (FIELDS.contains(name)) {
                values.put(name, field.getTextContent().trim());
            } else {
                messages.add(name + " is not a client field.");
            }
        }
        // Missing required fields first: the app looks for "required" in the first message.
        for (String required : required(call.studio, existing == null)) {
            String value = values.get(required);
            if (value != null ? value.isEmpty() : existing == null) messages.add(0, required + " is required.");
        }
        String birthDate = values.get("BirthDate");
        if (birthDate != null && !birthDate.isEmpty()) {
            try {
                values.put("BirthDate", (birthDate.length() == 10 ? LocalDate.parse(birthDate)
                        : LocalDateTime.parse(birthDate, SoapXml.DATE_TIME).toLocalDate()) + "T00:00:00");
            } catch (DateTimeParseException e) {
                messages.add("BirthDate is not a date: " + birthDate);
            }
        }
        String home = values.get("HomeLocation");
        if (home != null && !home.isEmpty()
                && State.find(call.studio.locations, l -> String.valueOf(l.id).equals(home)) == null) {
            messages.add("HomeLocation " + home + " is not a location of this studio.");
        }
        String referredBy = values.get("ReferredBy");
        if (referredBy != null && !referredBy.isEmpty()
                && State.find(call.studio.referralTypes, r -> r.equalsIgnoreCase(referredBy)) == null) {
            messages.add("ReferredBy " + referredBy + " is not a referral type of this studio.");
        }
        Card newCard = card == null ? null : card(card, messages);

        if (!messages.isEmpty()) {
            Client shown = existing != null ? existing : new Client();
            call.out.open("Clients").client(state, shown, "Failed", messages).close("Clients");
            call.fail("FailedAction", SoapCall.FAILED_ACTION, messages.get(0));
            return;
        }
        String action = existing == null ? "Added" : "Updated";
        Client client = existing != null ? existing : state.addClientFor(call.siteId, user);
        for (Map.Entry<String, String> value : values.entrySet()) {
            set(client, value.getKey(), value.getValue().isEmpty() ? null : value.getValue());
        }
        if (newCard != null) client.card = newCard;
        call.out.open("Clients").client(state, client, action, null).close("Clients");
    }

    /** The fields a client must have at this studio (by AddOrUpdateClients name); names for new ones too. */
    private static List<String> required(Studio studio, boolean newClient) {
        List<String> fields = new ArrayList<>();
        if (newClient) fields.addAll(Arrays.asList("FirstName", "LastName"));
        for (String name : studio.requiredFields) {
            if (name.equals("EmergContact")) {
                fields.addAll(Arrays.asList("EmergencyContactInfoName", "EmergencyContactInfoPhone",
                        "EmergencyContactInfoRelationship"));
            } else if (name.equals("IsMale")) {
                fields.add("Gender");
            } else {
                fields.add(name);
            }
        }
        return fields;
    }

    private static void set(Client client, String field, String value) {
        switch (field) {
            case "FirstName": client.firstName = value; break;
            case "MiddleName": client.middleName = value; break;
            case "LastName": client.lastName = value; break;
            case "Email": client.email = value; break;
            case "EmailOptIn": client.emailOptIn = Boolean.parseBoolean(value); break;
            case "Gender": client.gender = value; break;
            case "BirthDate": client.birthDate = value; break;
            case "AddressLine1": client.addressLine1 = value; break;
            case "City": client.city = value; break;
            case "State": client.state = value; break;
            case "PostalCode": client.postalCode = value; break;
            case "Country": client.country = value; break;
            case "MobilePhone": client.mobilePhone = value; break;
            case "HomePhone": client.homePhone = value; break;
            case "WorkPhone": client.workPhone = value; break;
            case "ReferredBy": client.referredBy = value; break;
            case "EmergencyContactInfoName": client.emergencyContactInfoName = value; break;
            case "EmergencyContactInfoPhone": client.emergencyContactInfoPhone = value; break;
            case "EmergencyContactInfoRelationship": client.emergencyContactInfoRelationship = value; break;
            case "LiabilityRelease": client.liabilityRelease = Boolean.parseBoolean(value); break;
            default: client.homeLocationId = value == null ? 0 : Integer.parseInt(value); break;
        }
    }

    /** The card the studio keeps of a sent ClientCreditCard (type and last four), or null with a message. */
    private static Card card(Element sent, List<String> messages) {
        String number = SoapCall.text(sent, "CardNumber");
        number = number == null ? "" : number.replaceAll("[ -]", "");
        if (!validCardNumber(number)) {
            messages.add("Invalid card number.");
            return null;
        }
        String month = SoapCall.text(sent, "ExpMonth");
        String year = SoapCall.text(sent, "ExpYear");
        try {
            int y = Integer.parseInt(year);
            YearMonth expiry = YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month));
            if (expiry.isBefore(YearMonth.now())) {
                messages.add("The card has expired.");
                return null;
            }
        } catch (RuntimeException e) {
            messages.add("The card's expiration date is not valid.");
            return null;
        }
        Card card = new Card();
        card.cardType = cardType(number);
        card.lastFour = number.substring(number.length() - 4);
        card.expMonth = month.length() == 1 ? "0" + month : month;
        card.expYear = year;
        card.cardHolder = SoapCall.text(sent, "CardHolder");
        card.address = SoapCall.text(sent, "Address");
        card.city = SoapCall.text(sent, "City");
        card.postalCode = SoapCall.text(sent, "PostalCode");
        return card;
    }

    /** 13 to 19 digits passing the Luhn check. */
    static boolean validCardNumber(String number) {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String cardType(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.matches("5[1-5].*|2[2-7].*")) return "MasterCard";
        if (number.matches("3[47].*")) return "AmericanExpress";
        if (number.startsWith("6")) return "Discover";
        return "Other";
    }

    /** The site's client of the connect login (e-mail and password). */
    private static void validateLogin(SoapCall call) {
        User user = call.state.signIn(call.text("Username"), call.text("Password"));
        if (user == null) throw new SoapCall.Fault("Failed", 104, "Invalid username or password.");
        Client client = call.state.clientFor(call.siteId, user);
        if (client == null) throw new SoapCall.Fault("Failed", SoapCall.NO_CLIENT, "The user is not a client of this site.");
        call.out.client(call.state, client, null, null);
    }

    /**
     * The signed-in client's passes of the programs (or session types' programs) asked, active in
     * the days asked (or all), only the current ones with ShowActiveOnly.
     */
    private static void getClientServices(SoapCall call) {
        Client client = call.client();
        List<Long> programIds = call.ids("ProgramIDs");
        List<Long> sessionTypeIds = call.ids("SessionTypeIDs");
        if (sessionTypeIds != null) {
            if (programIds == null) programIds = new ArrayList<>();
            for (long typeId : sessionTypeIds) {
                SessionType type = call.state.sessionType(call.siteId, (int) typeId);
                if (type == null) throw SoapCall.Fault.invalid("SessionTypeID " + typeId + " not found.");
                programIds.add((long) type.programId);
            }
        }
        LocalDateTime[] days = call.text("StartDate") != null || call.text("EndDate") != null ? call.dayRange() : null;
        boolean activeOnly = call.bool("ShowActiveOnly", false);
        LocalDateTime now = LocalDateTime.now();
        call.out.open("ClientServices");
        for (ClientService s : client.services) {
            boolean current = !now.isBefore(s.activeDate) && now.isBefore(s.expirationDate) && s.remaining > 0;
            if ((programIds != null && !programIds.contains((long) s.programId))
                    || (days != null && !(s.activeDate.isBefore(days[1]) && s.expirationDate.isAfter(days[0])))
                    || (activeOnly && !current)) {
                continue;
            }
            call.out.open("ClientService").add("ID", s.id).add("Name", s.name)
                    .add("PaymentDate", s.paymentDate).add("ActiveDate", s.activeDate).add("ExpirationDate", s.expirationDate)
                    .add("Count", s.count).add("Remaining", s.remaining).add("Current", current)
                    .close("ClientService");
        }
        call.out.close("ClientServices");
    }

    /**
     * The signed-in client's visits on the days asked: GetClientSchedule the booked ones (a late
     * cancel is no longer on the schedule), GetClientVisits all, or with UnpaidsOnly those no pass
     * paid for.
     */
    private static void getVisits(SoapCall call) {
        Client client = call.client();
        LocalDateTime[] days = call.dayRange();
        boolean schedule = call.action.equals("GetClientSchedule");
        boolean unpaidOnly = !schedule && call.bool("UnpaidsOnly", false);
        call.out.open("Visits");
        for (Visit visit : call.state.visitsOf(client, days[0], days[1])) {
            if ((schedule && visit.lateCancelled) || (unpaidOnly && visit.clientServiceId != 0)) continue;
            call.out.visit(call.state, visit);
        }
        call.out.close("Visits");
    }

    /** Check-in: signs the signed-in client in to (or out of) its visits. */
    private static void updateClientVisits(SoapCall call) {
        Client client = call.client();
        List<Element> sent = SoapCall.children(SoapCall.child(call.params, "Visits"));
        if (sent.isEmpty()) throw SoapCall.Fault.invalid("Visits is required.");
        List<Visit> visits = new ArrayList<>();
        for (Element v : sent) {
            Long id = SoapCall.longValue(v, "ID");
            Visit visit = id == null ? null : call.state.visit(id);
            if (visit == null || visit.siteId != call.siteId || !visit.clientId.equals(client.id)) {
                throw SoapCall.Fault.invalid("Visit " + id + " not found.");
            }
            if (visit.lateCancelled) throw new State.Refused("Visit " + id + " was cancelled.");
            visits.add(visit);
        }
        call.out.open("Visits");
        for (int i = 0; i < visits.size(); i++) {
            Visit visit = visits.get(i);
            visit.signedIn = SoapCall.bool(sent.get(i), "SignedIn", visit.signedIn);
            call.out.visit(call.state, visit);
        }
        call.out.close("Visits");
    }

    private static void getPurchases(SoapCall call) {
        Client client = call.client();
        LocalDateTime[] days = call.dayRange();
        call.out.open("Purchases");
        for (SaleItem item : call.state.purchasesOf(client, days[0], days[1])) {
            call.out.open("SaleItem").add("ID", item.id).add("SaleDateTime", item.saleDateTime)
                    .add("Description", item.description).add("Quantity", item.quantity)
                    .add("Price", SoapXml.money(item.price)).add("AmountPaid", SoapXml.money(item.amountPaid))
                    .close("SaleItem");
        }
        call.out.close("Purchases");
    }

    /**
     * MISSING_BILLING_INFO when the studio requires a card on file for booking and the signed-in
     * client (if any yet) has none.
     */
    private static void getStudioBillingInfoRequired(SoapCall call) {
        Client client = call.clientOrNull();
        call.out.open("ClientAlerts");
        if (call.studio.billingInfoRequired && (client == null || client.card == null)) {
            call.out.open("ClientAlert").add("Type", "MISSING_BILLING_INFO").close("ClientAlert");
        }
        call.out.close("ClientAlerts");
    }
}
