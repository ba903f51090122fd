// Stand-in for the studio software's SOAP AppointmentService (see SoapApi).
package standin;

import standin.Model.*;

import org.w3c.dom.Element;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** AppointmentService.asmx: free appointment times, and booking and cancelling appointments. */
final class AppointmentSoap {
    static final Set<String> ACTIONS = Set.of("GetActiveSessionTimes", "AddOrUpdateAppointments");

    static void run(SoapCall call) {
        if (call.action.equals("GetActiveSessionTimes")) {
            getActiveSessionTimes(call);
        } else {
            addOrUpdateAppointments(call);
        }
    }

    /**
     * The free start times of the session type from StartDateTime (not before now) to EndDateTime,
     * each with the staff member free then.
     */
    private static void getActiveSessionTimes(SoapCall call) {
        SessionType type = sessionType(call, call.integer("SessionTypeID"));
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start = call.dateTime("StartDateTime");
        LocalDateTime end = call.dateTime("EndDateTime");
        LocalDateTime from = start == null || start.isBefore(now) ? now : start;
        LocalDateTime to = end != null ? end : from.toLocalDate().plusDays(1).atStartOfDay();
        call.out.open("Times");
        for (LocalDateTime time : call.state.appointmentTimes(call.siteId, type.id, from, to)) {
            // With the staff member who is free then (the one a booking of that time gets).
            Availability free = call.state.availableAt(call.siteId, type.id, 0, time);
            call.out.open("Time").add("DateTime", time)
                    .staff(free == null ? null : call.state.staff(call.siteId, free.staffId)).close("Time");
        }
        call.out.close("Times");
    }

    private static SessionType sessionType(SoapCall call, Integer id) {
        if (id == null) throw SoapCall.Fault.invalid("SessionTypeID is required.");
        SessionType type = call.state.sessionType(call.siteId, id);
        if (type == null) throw SoapCall.Fault.invalid("SessionTypeID " + id + " not found.");
        return type;
    }

    /**
     * Books an appointment for the signed-in client at a free time (LocationID, StaffID,
     * ResourceID, SessionTypeID, StartDateTime, Notes), or cancels one of its appointments (ID with
     * Execute cancel / latecancel). A refusal comes back on the appointment's Messages.
     */
    private static void addOrUpdateAppointments(SoapCall call) {
        State state = call.state;
        Client client = call.client();
        Element sent = SoapCall.child(SoapCall.child(call.params, "Appointments"), "Appointment");
        if (sent == null) throw SoapCall.Fault.invalid("Appointments/Appointment is required.");
        Long id = SoapCall.longValue(sent, "ID");
        call.out.open("Appointments");
        if (id != null) {
            Appointment appointment = state.appointment(id);
            if (appointment == null || appointment.siteId != call.siteId || !appointment.clientId.equals(client.id)) {
                throw SoapCall.Fault.invalid("Appointment " + id + " not found.");
            }
            String execute = SoapCall.text(sent, "Execute");
            if (!"cancel".equalsIgnoreCase(execute) && !"latecancel".equalsIgnoreCase(execute)) {
                throw SoapCall.Fault.invalid("Execute must be cancel or latecancel, not " + execute + ".");
            }
            if (!"Booked".equals(appointment.status)) {
                refuse(call, appointment, "The appointment is already cancelled.");
                return;
            }
            state.cancelAppointment(appointment, "latecancel".equalsIgnoreCase(execute));
            call.out.appointment(state, appointment, null).close("Appointments");
            return;
        }
        SessionType type = sessionType(call, SoapCall.integer(sent, "SessionTypeID"));
        Integer locationId = SoapCall.integer(sent, "LocationID");
        if (locationId != null && State.find(call.studio.locations, l -> l.id == locationId) == null) {
            throw SoapCall.Fault.invalid("LocationID " + locationId + " not found.");
        }
        Long staffId = SoapCall.longValue(sent, "StaffID");
        if (staffId != null && staffId != 0 && state.staff(call.siteId, staffId) == null) {
            throw SoapCall.Fault.invalid("StaffID " + staffId + " not found.");
        }
        Integer resourceId = SoapCall.integer(sent, "ResourceID");
        if (resourceId != null && State.find(call.studio.resources, r -> r.id == resourceId) == null) {
            throw SoapCall.Fault.invalid("ResourceID " + resourceId + " not found.");
        }
        LocalDateTime start = SoapCall.dateTime(sent, "StartDateTime");
        if (start == null) throw SoapCall.Fault.invalid("StartDateTime is required.");
        Appointment wanted = new Appointment();
        wanted.siteId = call.siteId;
        wanted.sessionTypeId = type.id;
        wanted.staffId = staffId == null ? 0 : staffId;
        wanted.locationId = locationId == null ? 0 : locationId;
        wanted.start = start;
        wanted.end = start.plusMinutes(type.defaultTimeLength);
        wanted.notes = SoapCall.text(sent, "Notes");
        if (!start.isAfter(LocalDateTime.now())) {
            refuse(call, wanted, "The start time has passed; it is outside the scheduling window.");
            return;
        }
        if (state.passFor(client, type.programId, start) == null) {
            refuse(call, wanted, "Client needs a service to book this appointment.");
            return;
        }
        try {
            Appointment booked = state.bookAppointment(client, type.id, wanted.staffId,
                    resourceId == null ? 0 : resourceId, start, wanted.notes);
            call.out.appointment(state, booked, null).close("Appointments");
        } catch (State.Refused r) {
            refuse(call, wanted, r.getMessage());
        }
    }

    private static void refuse(SoapCall call, Appointment appointment, String why) {
        List<String> messages = Collections.singletonList(why);
        call.out.appointment(call.state, appointment, messages).close("Appointments");
        call.fail("FailedAction", SoapCall.FAILED_ACTION, why);
    }
}
