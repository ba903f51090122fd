// Stand-in for the studio software's SOAP services (see SoapApi): the XML of their results.
package standin;

import standin.Model.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Builds the children of a SOAP result (see stubs/server/SOAP.md): plain elements, null values
 * left out, dates as local yyyy-MM-ddTHH:mm:ss, and the model elements the app's XmlModelReader
 * reads (Class, Visit, Client, ...), filled from the State.
 */
final class SoapXml {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final StringBuilder xml = new StringBuilder();

    SoapXml open(String name) {
        xml.append('<').append(name).append('>');
        return this;
    }

    SoapXml close(String name) {
        xml.append("</").append(name).append('>');
        return this;
    }

    /** &lt;name&gt;value&lt;/name&gt;; nothing for null. */
    SoapXml add(String name, Object value) {
        if (value == null) return this;
        String text = value instanceof LocalDateTime ? DATE_TIME.format((LocalDateTime) value) : value.toString();
        return open(name).text(text).close(name);
    }

    /** &lt;list&gt;&lt;item&gt;..&lt;/item&gt;...&lt;/list&gt; of texts. */
    SoapXml strings(String list, String item, List<String> values) {
        open(list);
        for (String value : values) {
            add(item, value);
        }
        return close(list);
    }

    SoapXml messages(List<String> messages) {
        return messages == null || messages.isEmpty() ? this : strings("Messages", "string", messages);
    }

    SoapXml text(String text) {
        xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        return this;
    }

    void clear() {
        xml.setLength(0);
    }

    @Override
    public String toString() {
        return xml.toString();
    }

    static String money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A date of the seed or a client ("yyyy-MM-dd" or "yyyy-MM-ddTHH:mm:ss") as a SOAP date, or null. */
    static String date(String value) {
        if (value == null || value.length() < 10) return null;
        return value.length() == 10 ? value + "T00:00:00" : value;
    }

    // ---- model elements

    SoapXml location(String tag, Location location) {
        if (location == null) return this;
        String address2 = location.address2 != null ? location.address2
                : location.city == null ? null : location.city + ", " + location.state + " " + location.postalCode;
        return open(tag).add("ID", location.id).add("SiteID", location.siteId).add("Name", location.name)
                .add("Address", location.address).add("Address2", address2)
                .add("Latitude", location.latitude).add("Longitude", location.longitude).close(tag);
    }

    SoapXml staff(Staff staff) {
        if (staff == null) return this;
        return open("Staff").add("ID", staff.id).add("Name", staff.name()).add("FirstName", staff.firstName)
                .add("LastName", staff.lastName).add("Bio", staff.bio).add("ImageURL", staff.imageUrl).close("Staff");
    }

    SoapXml sessionType(SessionType type) {
        if (type == null) return this;
        return open("SessionType").add("ID", type.id).add("Name", type.name)
                .add("DefaultTimeLength", type.defaultTimeLength).close("SessionType");
    }

    SoapXml classDescription(State state, int siteId, ClassDescription description) {
        if (description == null) return this;
        open("ClassDescription").add("ID", description.id).add("Name", description.name)
                .add("Description", description.description);
        sessionType(state.sessionType(siteId, description.sessionTypeId));
        return close("ClassDescription");
    }

    SoapXml resource(Studio studio, int resourceId) {
        Resource resource = State.find(studio.resources, r -> r.id == resourceId);
        return resource == null ? this : open("Resource").add("ID", resource.id).add("Name", resource.name).close("Resource");
    }

    /** A client with the result of an action on it (Action null = left out). */
    SoapXml client(State state, Client client, String action, List<String> messages) {
        open("Client").add("ID", client.id).add("FirstName", client.firstName).add("MiddleName", client.middleName)
                .add("LastName", client.lastName).add("Email", client.email).add("EmailOptIn", client.emailOptIn)
                .add("Gender", client.gender).add("BirthDate", date(client.birthDate))
                .add("AddressLine1", client.addressLine1).add("City", client.city).add("State", client.state)
                .add("PostalCode", client.postalCode).add("Country", client.country)
                .add("MobilePhone", client.mobilePhone).add("HomePhone", client.homePhone).add("WorkPhone", client.workPhone)
                .add("ReferredBy", client.referredBy)
                .add("EmergencyContactInfoName", client.emergencyContactInfoName)
                .add("EmergencyContactInfoPhone", client.emergencyContactInfoPhone)
                .add("EmergencyContactInfoRelationship", client.emergencyContactInfoRelationship)
                .add("LiabilityRelease", client.liabilityRelease);
        if (client.homeLocationId != 0) location("HomeLocation", state.location(client.homeLocationId));
        Card card = client.card;
        if (card != null) {
            open("ClientCreditCard").add("CardType", card.cardType).add("LastFour", card.lastFour)
                    .add("ExpMonth", card.expMonth).add("ExpYear", card.expYear).add("CardHolder", card.cardHolder)
                    .add("Address", card.address).add("City", card.city).add("PostalCode", card.postalCode)
                    .close("ClientCreditCard");
        }
        add("AccountBalance", money(client.accountBalance)).add("Action", action).messages(messages);
        return close("Client");
    }

    SoapXml visit(State state, Visit visit) {
        open("Visit").add("ID", visit.id).add("ClassID", visit.classId != 0 ? visit.classId : null)
                .add("AppointmentID", visit.appointmentId != 0 ? visit.appointmentId : null).add("Name", visit.name)
                .add("StartDateTime", visit.start).add("EndDateTime", visit.end);
        staff(state.staff(visit.siteId, visit.staffId));
        location("Location", state.location(visit.locationId));
        return add("SignedIn", visit.signedIn).close("Visit");
    }

    /**
     * A class with its places and, for the signed-in client (may be null), whether it is booked
     * (IsEnrolled, its visit). With clientAction set, the client's result of a booking is added
     * (Clients/Client with Action and Messages).
     */
    SoapXml classItem(State state, ClassItem c, Client client, String clientAction, List<String> clientMessages) {
        Studio studio = state.studioBySite(c.siteId);
        int booked = state.booked(c);
        int waitlisted = c.othersWaitlisted + state.waitlistOfClass(c.id).size();
        boolean full = state.isFull(c);
        boolean upcoming = c.start.isAfter(LocalDateTime.now());
        Visit mine = client == null ? null : State.find(state.visitsOfClass(c.id), v -> v.clientId.equals(client.id));
        open("Class").add("ID", c.id).add("ClassScheduleID", c.schedule.id)
                .add("StartDateTime", c.start).add("EndDateTime", c.end);
        location("Location", state.location(c.locationId));
        classDescription(state, c.siteId, c.description);
        staff(state.staff(c.siteId, c.staffId));
        resource(studio, c.resourceId);
        add("MaxCapacity", c.maxCapacity).add("WebCapacity", c.webCapacity)
                .add("TotalBooked", booked).add("WebBooked", booked).add("TotalBookedWaitlist", waitlisted)
                .add("IsCanceled", c.canceled)
                .add("IsAvailable", !c.canceled && upcoming && !full)
                .add("IsWaitlistAvailable", !c.canceled && upcoming && full && mine == null && c.schedule.waitlistAvailable
                        && waitlisted < c.schedule.waitlistCapacity)
                .add("Active", !c.canceled).add("IsEnrolled", mine != null).add("HideCancel", false)
                .add("Substitute", c.substitute);
        if (clientAction != null && client != null) {
            open("Clients");
            client(state, client, clientAction, clientMessages);
            close("Clients");
        }
        if (mine != null) {
            open("Visits");
            visit(state, mine);
            close("Visits");
        }
        return close("Class");
    }

    /**
     * A class schedule (an enrollment / workshop, or the schedule of a class): its days, dates and
     * times, and whether the client (may be null) can still enroll. With clientAction set, the
     * client's result of an enrollment is added.
     */
    SoapXml classSchedule(State state, int siteId, ClassSchedule schedule, Client client, String clientAction,
                          List<String> clientMessages) {
        Studio studio = state.studioBySite(siteId);
        LocalDateTime now = LocalDateTime.now();
        List<ClassItem> upcoming = State.filter(state.classes, c -> c.schedule == schedule && c.start.isAfter(now) && !c.canceled);
        boolean available = !upcoming.isEmpty() && State.find(upcoming, state::isFull) == null
                && (client == null || !schedule.enrolledClientIds.contains(client.id));
        open("ClassSchedule").add("ID", schedule.id);
        classDescription(state, siteId, State.find(studio.classDescriptions, d -> d.id == schedule.classDescriptionId));
        staff(state.staff(siteId, schedule.staffId));
        location("Location", state.location(schedule.locationId));
        add("StartDate", schedule.startDate.toLocalDate().atStartOfDay())
                .add("EndDate", schedule.endDate.toLocalDate().atStartOfDay())
                .add("StartTime", schedule.startDate)
                .add("EndTime", schedule.startDate.plusMinutes(schedule.minutes))
                .add("IsAvailable", available);
        String[] days = {"DayMonday", "DayTuesday", "DayWednesday", "DayThursday", "DayFriday", "DaySaturday", "DaySunday"};
        for (int day = 1; day <= 7; day++) {
            add(days[day - 1], schedule.days.contains(day));
        }
        if (clientAction != null && client != null) {
            open("Clients");
            client(state, client, clientAction, clientMessages);
            close("Clients");
        }
        return close("ClassSchedule");
    }

    SoapXml waitlistEntry(State state, WaitlistEntry entry) {
        ClassItem c = state.classItem(entry.classId);
        open("WaitlistEntry").add("ID", entry.id).add("ClassID", entry.classId).add("Position", state.position(entry))
                .add("Confirmed", false).add("Name", c.description.name)
                .add("StartDateTime", c.start).add("EndDateTime", c.end);
        staff(state.staff(c.siteId, c.staffId));
        location("Location", state.location(c.locationId));
        return close("WaitlistEntry");
    }

    SoapXml appointment(State state, Appointment appointment, List<String> messages) {
        open("Appointment").add("ID", appointment.id != 0 ? appointment.id : null);
        sessionType(state.sessionType(appointment.siteId, appointment.sessionTypeId));
        staff(state.staff(appointment.siteId, appointment.staffId));
        location("Location", state.location(appointment.locationId));
        add("StartDateTime", appointment.start).add("EndDateTime", appointment.end).add("Notes", appointment.notes);
        return messages(messages).close("Appointment");
    }
}
