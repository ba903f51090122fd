// Stand-in for the studio software's SOAP services (see SoapApi): one action being answered.
package standin;

import standin.Model.*;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One SOAP action being answered: its parameters (the children of the action element), the studio
 * of its SiteID, the signed-in client (bearer token), and the result being built: Status, ErrorCode,
 * Message and the action's own children (out).
 */
final class SoapCall {

    /** Ends the action with a non-success result and no result children. */
    static class Fault extends RuntimeException {
        final String status;
        final int code;

        Fault(String status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        /** Unknown ids and bad input. */
        static Fault invalid(String message) {
            return new Fault("InvalidParameters", 400, message);
        }
    }

    /** No such client on the site (GetClients: the app reads 1xx as "no client"). */
    static final int NO_CLIENT = 101;
    static final int NOT_SIGNED_IN = 401;
    /** A booking, payment or change the State refused. */
    static final int FAILED_ACTION = 409;

    final State state;
    final Exchange exchange;
    final String action;
    final Element params;
    final SoapXml out = new SoapXml();
    Studio studio;
    int siteId;

    String status = "Success";
    int errorCode = 200;
    String message;

    SoapCall(State state, Exchange exchange, String action, Element params) {
        this.state = state;
        this.exchange = exchange;
        this.action = action;
        this.params = params;
    }

    /** Finds the studio of the SiteID every action carries. */
    void resolveStudio() {
        Integer site = integer("SiteID");
        if (site == null) throw Fault.invalid("SiteID is required.");
        studio = state.studioBySite(site);
        if (studio == null) throw Fault.invalid("SiteID " + site + " not found.");
        siteId = site;
    }

    /** Marks the result as not successful, keeping the children written so far. */
    void fail(String status, int code, String message) {
        this.status = status;
        this.errorCode = code;
        this.message = message;
    }

    // ---- parameters

    static Element child(Element parent, String name) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) return (Element) n;
        }
        return null;
    }

    static List<Element> children(Element parent) {
        List<Element> found = new ArrayList<>();
        if (parent == null) return found;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) found.add((Element) n);
        }
        return found;
    }

    static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /** The trimmed text of the named child; null when it is missing or empty. */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        if (e == null) return null;
        String value = e.getTextContent().trim();
        return value.isEmpty() ? null : value;
    }

    String text(String name) {
        return text(params, name);
    }

    static Integer integer(Element parent, String name) {
        String value = text(parent, name);
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw Fault.invalid(name + " is not a number: " + value);
        }
    }

    Integer integer(String name) {
        return integer(params, name);
    }

    static Long longValue(Element parent, String name) {
        String value = text(parent, name);
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw Fault.invalid(name + " is not a number: " + value);
        }
    }

    Long longValue(String name) {
        return longValue(params, name);
    }

    static boolean bool(Element parent, String name, boolean fallback) {
        String value = text(parent, name);
        if (value == null) return fallback;
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw Fault.invalid(name + " is not true or false: " + value);
        }
        return Boolean.parseBoolean(value);
    }

    boolean bool(String name, boolean fallback) {
        return bool(params, name, fallback);
    }

    static LocalDateTime dateTime(Element parent, String name) {
        String value = text(parent, name);
        if (value == null) return null;
        try {
            return value.length() == 10 ? LocalDate.parse(value).atStartOfDay() : LocalDateTime.parse(value, SoapXml.DATE_TIME);
        } catch (DateTimeParseException e) {
            throw Fault.invalid(name + " is not a date: " + value);
        }
    }

    LocalDateTime dateTime(String name) {
        return dateTime(params, name);
    }

    /** The numbers of a list parameter (ProgramIDs/ID*); null when the list is left out. */
    List<Long> ids(String listName) {
        Element list = child(params, listName);
        if (list == null) return null;
        List<Long> ids = new ArrayList<>();
        for (Element item : children(list)) {
            try {
                ids.add(Long.valueOf(item.getTextContent().trim()));
            } catch (NumberFormatException e) {
                throw Fault.invalid(listName + " holds a value that is not a number: " + item.getTextContent());
            }
        }
        return ids;
    }

    /**
     * The days of StartDate to EndDate, both included (only the day counts): [first day's start,
     * the day after the last). A missing StartDate is today, a missing EndDate is the StartDate.
     */
    LocalDateTime[] dayRange() {
        LocalDateTime start = dateTime("StartDate");
        LocalDateTime end = dateTime("EndDate");
        LocalDate first = start != null ? start.toLocalDate() : LocalDate.now();
        LocalDate last = end != null ? end.toLocalDate() : first;
        if (last.isBefore(first)) throw Fault.invalid("EndDate is before StartDate.");
        return new LocalDateTime[]{first.atStartOfDay(), last.plusDays(1).atStartOfDay()};
    }

    // ---- the signed-in client

    /** The user the request's bearer token was issued for, or null. */
    User user() {
        return state.userForToken(exchange.bearer());
    }

    /**
     * The signed-in client: the client of the token's user on this site. A ClientID sent with the
     * action must be that client.
     */
    Client client() {
        User user = user();
        if (user == null) throw new Fault("Failed", NOT_SIGNED_IN, "Not signed in.");
        Client client = state.clientFor(siteId, user);
        String id = text("ClientID");
        if (client == null || (id != null && !id.equals(client.id))) {
            throw new Fault("Failed", NO_CLIENT, "Client " + (id != null ? id : "of the signed-in user") + " not found.");
        }
        return client;
    }

    /** The signed-in client, or null for reads that do without one (anonymous browsing). */
    Client clientOrNull() {
        try {
            return client();
        } catch (Fault f) {
            return null;
        }
    }
}
