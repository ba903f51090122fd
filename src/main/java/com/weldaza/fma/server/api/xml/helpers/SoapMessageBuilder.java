/*
 * Assembles SOAP request bodies as text. The constructor opens the action element and writes
 * SiteID and, unless told not to, LocationID. open, close, add and addList then append to one
 * StringBuilder in call order, and build closes the action element and wraps the body in the XML
 * declaration, Envelope and Body. Text values are XML-escaped and null values produce no element,
 * so optional parameters can be passed without checks. Static helpers format dates and turn id
 * strings and int arrays into lists that addList accepts, and the nested classes carry each
 * request's parameters.
 */
package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the SOAP 1.1 envelope of one action: &lt;soap:Envelope&gt;&lt;soap:Body&gt;&lt;Action&gt;
 * with SiteID and LocationID of the gym first, then the action's parameters as plain child
 * elements, null values left out (see stubs/server/SOAP.md). Also holds the parameter types of
 * the requests.
 */
public class SoapMessageBuilder {

    /** ISO-8601 local date and time, used both ways. */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** Service paths, appended to the SOAP endpoint. */
    public static final String CLASS_SERVICE = "ClassService.asmx";
    public static final String CLIENT_SERVICE = "ClientService.asmx";
    public static final String SALE_SERVICE = "SaleService.asmx";
    public static final String SITE_SERVICE = "SiteService.asmx";
    public static final String APPOINTMENT_SERVICE = "AppointmentService.asmx";

    /**
     * Kept so that build can close the element the constructor opened.
     */
    private final String action;
    /**
     * Holds only the action element and its content; build adds the declaration and envelope
     * around it.
     */
    private final StringBuilder body = new StringBuilder();

    public SoapMessageBuilder(String action, GymCredentials credentials) {
        // Includes LocationID by default.
        this(action, credentials, true);
    }

    /**
     * @param withLocationId false to leave the gym's LocationID out
     */
    public SoapMessageBuilder(String action, GymCredentials credentials, boolean withLocationId) {
        this.action = action;
        // Opened first so that SiteID and LocationID always come before any parameters added
        // later.
        open(action);
        // With null credentials neither gym id is written, and the action element starts directly
        // with the action's own parameters.
        if (credentials != null) {
            add("SiteID", credentials.getSiteid());
            if (withLocationId) {
                add("LocationID", credentials.getLocationid());
            }
        }
    }

    public SoapMessageBuilder open(String name) {
        // Element names are written raw, without escaping; the shown callers pass fixed tag names
        // only.
        body.append('<').append(name).append('>');
        return this;
    }

    public SoapMessageBuilder close(String name) {
        body.append("</").append(name).append('>');
        return this;
    }

    /**
     * Adds &lt;name&gt;value&lt;/name&gt;; nothing when value is null. Dates are written in
     * DATE_TIME_FORMAT, everything else with toString().
     */
    public SoapMessageBuilder add(String name, Object value) {
        if (value != null) {
            // Dates are matched by instanceof, so Date subclasses also use DATE_TIME_FORMAT;
            // numbers and booleans use toString, e.g. Long 42 gives 42 and true gives true.
            String text = value instanceof Date ? formatDate((Date) value) : value.toString();
            open(name);
            // Only the value is escaped, not the tag name, e.g. a<b&c is written as a&lt;b&amp;c.
            body.append(escape(text));
            close(name);
        }
        return this;
    }

    /**
     * Adds &lt;name&gt;&lt;itemName&gt;v&lt;/itemName&gt;...&lt;/name&gt;; nothing when values is null.
     */
    public SoapMessageBuilder addList(String name, String itemName, Iterable<?> values) {
        // A null collection writes nothing, while an empty one writes the opening and closing name
        // tags with nothing between them; null items inside are skipped by add.
        if (values != null) {
            open(name);
            for (Object value : values) {
                add(itemName, value);
            }
            close(name);
        }
        return this;
    }

    public String build() {
        // Each call appends another closing action tag to the same body, so build belongs last and
        // once per builder.
        close(action);
        // The soap prefix is declared on Envelope; the action element gets no namespace here.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body
                + "</soap:Body></soap:Envelope>";
    }

    public static String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe; the
        // pattern has no zone, so the default time zone applies, as it does when replies are
        // parsed with the same pattern.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
    }

    /**
     * Splits a comma separated id list such as "1,2,3"; null or blank gives null.
     */
    public static List<String> splitIds(String ids) {
        // Null, empty and all-space input return null rather than an empty list, so a following
        // addList writes nothing.
        if (ids == null || ids.trim().isEmpty()) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        // Blank pieces are dropped and the others trimmed, e.g. " 1, ,2" gives 1 and 2; input made
        // only of commas gives an empty, non-null list.
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                result.add(id.trim());
            }
        }
        return result;
    }

    public static List<Integer> toList(int[] values) {
        // Null stays null and an empty array gives an empty list, matching the two cases addList
        // tells apart.
        if (values == null) {
            return null;
        }
        List<Integer> result = new ArrayList<Integer>();
        for (int value : values) {
            result.add(value);
        }
        return result;
    }

    private static String escape(String text) {
        // & is replaced first; if it were replaced later, it would turn the &lt; just produced
        // into &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The boxed and object fields may be null, while the two boolean flags always carry a value.
     */
    public static class GetClassesParam {
        public final boolean hideWorkshops;
        public final boolean hideCanceledClasses;
        public final Date startDate;
        public final Date endDate;
        public final String programIds;
        public final Integer classDescriptionId;
        public final Integer classId;

        public GetClassesParam(boolean hideWorkshops, boolean hideCanceledClasses, Date startDate, Date endDate,
                String programIds, Integer classDescriptionId, Integer classId) {
            this.hideWorkshops = hideWorkshops;
            this.hideCanceledClasses = hideCanceledClasses;
            this.startDate = startDate;
            this.endDate = endDate;
            this.programIds = programIds;
            this.classDescriptionId = classDescriptionId;
            this.classId = classId;
        }
    }

    public static class GetEnrollmentsParam {
        public final Date startDate;
        public final String programIds;

        public GetEnrollmentsParam(Date startDate, String programIds) {
            this.startDate = startDate;
            this.programIds = programIds;
        }
    }

    public static class GetSessionTypesParam {
        public final String programIds;

        public GetSessionTypesParam(String programIds) {
            this.programIds = programIds;
        }
    }

    /**
     * A date range with an optional id (class schedule, session type).
     */
    public static class DateRangeParam {
        public final Date startDate;
        public final Date endDate;
        public final Integer id;

        public DateRangeParam(Date startDate, Date endDate, Integer id) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.id = id;
        }
    }

    public static class AddClientsToClassesParam {
        /**
         * An array of boxed ids, so single entries can be null and are then skipped if passed to
         * addList.
         */
        public final Integer[] classIds;
        public final boolean waitlist;
        public final boolean sendEmail;

        public AddClientsToClassesParam(Integer[] classIds, boolean waitlist, boolean sendEmail) {
            this.classIds = classIds;
            this.waitlist = waitlist;
            this.sendEmail = sendEmail;
        }
    }

    public static class AddClientsToEnrollmentsParam {
        public final Integer classScheduleId;
        public final Date enrollDateForward;
        public final boolean sendEmail;

        public AddClientsToEnrollmentsParam(Integer classScheduleId, Date enrollDateForward, boolean sendEmail) {
            this.classScheduleId = classScheduleId;
            this.enrollDateForward = enrollDateForward;
            this.sendEmail = sendEmail;
        }
    }

    /**
     * Either a cancel (appointmentId, lateCancel) or a booking (the other values).
     */
    public static class AppointmentParam {
        public final Integer appointmentId;
        /**
         * Boxed, so it can be null.
         */
        public final Boolean lateCancel;
        public final Integer locationId;
        public final Long staffId;
        public final Integer resourceId;
        public final Integer sessionTypeId;
        public final Date startDateTime;
        public final String notes;
        public final boolean sendEmail;

        public AppointmentParam(Integer appointmentId, Boolean lateCancel, Integer locationId, Long staffId,
                Integer resourceId, Integer sessionTypeId, Date startDateTime, String notes, boolean sendEmail) {
            this.appointmentId = appointmentId;
            this.lateCancel = lateCancel;
            this.locationId = locationId;
            this.staffId = staffId;
            this.resourceId = resourceId;
            this.sessionTypeId = sessionTypeId;
            this.startDateTime = startDateTime;
            this.notes = notes;
            this.sendEmail = sendEmail;
        }
    }

    public static class ClientParam {
        public final Client client;
        public final Map<String, String> fields;

        public ClientParam(Client client, Map<String, String> fields) {
            this.client = client;
            this.fields = fields;
        }
    }

    /**
     * A cart and how it is paid: a new card (cardNumber...), a stored card (lastFour), or a comp
     * sale; the account balance is used first when useAccountBalance is set.
     */
    public static class CheckoutParam {
        public final List<Service> services;
        public final String amount;
        public final boolean useAccountBalance;
        /**
         * Boxed, so it can be null even when useAccountBalance is true.
         */
        public final Double accountBalance;
        public final boolean sendLocationId;
        public final boolean sendEmail;
        public final boolean comp;
        /**
         * These card fields are not final and are not set by the constructor; they start null and
         * can only be filled by assigning them after construction.
         */
        public String cardNumber;
        public String cardHolder;
        public String postalCode;
        public String expMonth;
        public String expYear;
        public String lastFour;

        public CheckoutParam(List<Service> services, String amount, boolean useAccountBalance, Double accountBalance,
                boolean sendLocationId, boolean sendEmail, boolean comp) {
            this.services = services;
            this.amount = amount;
            this.useAccountBalance = useAccountBalance;
            this.accountBalance = accountBalance;
            this.sendLocationId = sendLocationId;
            this.sendEmail = sendEmail;
            this.comp = comp;
        }
    }

    public static class GetClientServicesParam {
        public final Date startDate;
        public final Date endDate;
        /**
         * Plain int arrays; toList turns them into Integer lists and keeps null as null.
         */
        public final int[] programIds;
        public final int[] sessionTypeIds;
        public final boolean showActiveOnly;

        public GetClientServicesParam(Date startDate, Date endDate, int[] programIds, int[] sessionTypeIds,
                boolean showActiveOnly) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.programIds = programIds;
            this.sessionTypeIds = sessionTypeIds;
            this.showActiveOnly = showActiveOnly;
        }
    }

    public static class GetClientVisitsParam {
        public final Date startDate;
        public final Date endDate;
        public final boolean unpaidsOnly;

        public GetClientVisitsParam(Date startDate, Date endDate, boolean unpaidsOnly) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.unpaidsOnly = unpaidsOnly;
        }
    }

    public static class PromoCodeParam {
        public final String clientId;
        public final String promoCode;

        public PromoCodeParam(String clientId, String promoCode) {
            this.clientId = clientId;
            this.promoCode = promoCode;
        }
    }

    public static class ValidateLoginParam {
        public final String username;
        public final String password;

        public ValidateLoginParam(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
