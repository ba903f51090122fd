// Stand-in for the studio software's SOAP ClassService (see SoapApi).
package standin;

import standin.Model.*;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** ClassService.asmx: classes, class bookings and waitlists, class schedules and enrollments. */
final class ClassSoap {
    static final Set<String> ACTIONS = Set.of("GetClasses", "AddClientsToClasses", "GetClassSchedule",
            "GetEnrollments", "AddClientsToEnrollments", "GetWaitlistEntries");

    static void run(SoapCall call) {
        switch (call.action) {
            case "GetClasses":
                getClasses(call);
                break;
            case "AddClientsToClasses":
                addClientsToClasses(call);
                break;
            case "GetClassSchedule":
                getClassSchedule(call);
                break;
            case "GetEnrollments":
                getEnrollments(call);
                break;
            case "AddClientsToEnrollments":
                addClientsToEnrollments(call);
                break;
            default:
                getWaitlistEntries(call);
                break;
        }
    }

    /**
     * The site's classes on the days asked, of the programs / class description / class asked,
     * with their places and, for the signed-in client, whether each is booked.
     */
    private static void getClasses(SoapCall call) {
        State state = call.state;
        LocalDateTime[] days = call.dayRange();
        List<Long> programIds = call.ids("ProgramIDs");
        Integer descriptionId = call.integer("ClassDescriptionID");
        Long classId = call.longValue("ClassID");
        boolean hideCanceled = call.bool("HideCanceledClasses", false);
        boolean hideWorkshops = call.bool("HideWorkshops", false);
        if (classId != null) {
            ClassItem c = state.classItem(classId);
            if (c == null || c.siteId != call.siteId) throw SoapCall.Fault.invalid("ClassID " + classId + " not found.");
        }
        Client client = call.clientOrNull();
        call.out.open("Classes");
        for (ClassItem c : state.classesBetween(call.siteId, days[0], days[1])) {
            if ((programIds != null && !programIds.contains((long) c.description.programId))
                    || (descriptionId != null && c.description.id != descriptionId)
                    || (classId != null && c.id != classId)
                    || (hideCanceled && c.canceled)
                    || (hideWorkshops && c.isEnrollment(call.studio))) {
                continue;
            }
            call.out.classItem(state, c, client, null, null);
        }
        call.out.close("Classes");
    }

    /**
     * Books the signed-in client into each class (or onto its waitlist): a class that can't be
     * taken keeps the client's place unchanged and says why (Action Failed, Messages).
     */
    private static void addClientsToClasses(SoapCall call) {
        State state = call.state;
        Client client = call.client();
        List<Long> classIds = call.ids("ClassIDs");
        if (classIds == null || classIds.isEmpty()) throw SoapCall.Fault.invalid("ClassIDs is required.");
        boolean waitlist = call.bool("Waitlist", false);
        boolean anyFailed = false;
        call.out.open("Classes");
        for (long classId : classIds) {
            ClassItem c = state.classItem(classId);
            if (c == null || c.siteId != call.siteId) {
                anyFailed = true;
                call.out.open("Class").add("ID", classId)
                        .messages(Collections.singletonList("ClassID " + classId + " not found.")).close("Class");
                continue;
            }
            String refusal;
            try {
                refusal = waitlist ? joinWaitlist(state, client, c) : book(state, client, c);
            } catch (State.Refused r) {
                refusal = r.getMessage();
            }
            anyFailed |= refusal != null;
            call.out.classItem(state, c, client, refusal == null ? "Added" : "Failed",
                    refusal == null ? null : Collections.singletonList(refusal));
        }
        call.out.close("Classes");
        if (anyFailed) call.fail("FailedAction", SoapCall.FAILED_ACTION, "Not every class was booked.");
    }

    /** Books the class, or says (in the app's words where it has them) why not. */
    private static String book(State state, Client client, ClassItem c) {
        if (!c.start.isAfter(LocalDateTime.now())) {
            return "ClassID: " + c.id + " - Client is outside scheduling window.";
        }
        Visit clash = State.find(state.visitsOf(client, c.start.minusDays(1), c.end), v -> !v.lateCancelled
                && v.start.isBefore(c.end) && c.start.isBefore(v.end));
        if (clash != null) {
            return "Client is already booked at this time\n" + clash.name + " " + SoapXml.DATE_TIME.format(clash.start);
        }
        if (!c.canceled && !state.isFull(c) && state.passFor(client, c.description.programId, c.start) == null) {
            return noPayment(client, c);
        }
        state.book(client, c);
        return null;
    }

    /** The studio software's refusal of a booking that no pass of the client pays for. */
    private static String noPayment(Client client, ClassItem c) {
        return "ClientID " + client.id + " has no available payments for ClassID " + c.id;
    }

    private static String joinWaitlist(State state, Client client, ClassItem c) {
        if (State.find(state.waitlistOfClass(c.id), w -> w.clientId.equals(client.id)) != null) {
            return c.description.name + " in waitlist - Client is already in waitlist.";
        }
        if (State.find(state.visitsOfClass(c.id), v -> v.clientId.equals(client.id)) != null) {
            return "Client is already booked at this time\n" + c.description.name;
        }
        state.addToWaitlist(client, c);
        return null;
    }

    /** The schedule of a class (for booking it on several days), when it runs within the days asked. */
    private static void getClassSchedule(SoapCall call) {
        Integer scheduleId = call.integer("ClassScheduleID");
        if (scheduleId == null) throw SoapCall.Fault.invalid("ClassScheduleID is required.");
        ClassSchedule schedule = call.state.classSchedule(call.siteId, scheduleId);
        if (schedule == null) throw SoapCall.Fault.invalid("ClassScheduleID " + scheduleId + " not found.");
        LocalDateTime[] days = call.dayRange();
        call.out.open("ClassSchedules");
        if (schedule.startDate.isBefore(days[1]) && schedule.endDate.isAfter(days[0])) {
            call.out.classSchedule(call.state, call.siteId, schedule, call.clientOrNull(), null, null);
        }
        call.out.close("ClassSchedules");
    }

    /** The workshops (schedules of enrollment programs) still running on or after StartDate. */
    private static void getEnrollments(SoapCall call) {
        LocalDateTime from = call.dayRange()[0];
        List<Long> programIds = call.ids("ProgramIDs");
        Client client = call.clientOrNull();
        call.out.open("Enrollments");
        for (ClassSchedule schedule : call.state.enrollments(call.siteId)) {
            ClassDescription d = State.find(call.studio.classDescriptions, x -> x.id == schedule.classDescriptionId);
            if (schedule.endDate.isBefore(from) || (programIds != null && !programIds.contains((long) d.programId))) continue;
            call.out.classSchedule(call.state, call.siteId, schedule, client, null, null);
        }
        call.out.close("Enrollments");
    }

    /** Enrolls the signed-in client in a workshop: every session from EnrollDateForward (or now) on. */
    private static void addClientsToEnrollments(SoapCall call) {
        State state = call.state;
        Client client = call.client();
        Integer scheduleId = call.integer("ClassScheduleID");
        if (scheduleId == null) throw SoapCall.Fault.invalid("ClassScheduleID is required.");
        ClassSchedule schedule = state.classSchedule(call.siteId, scheduleId);
        if (schedule == null || !state.enrollments(call.siteId).contains(schedule)) {
            throw SoapCall.Fault.invalid("ClassScheduleID " + scheduleId + " is not an enrollment of this site.");
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime forward = call.dateTime("EnrollDateForward");
        LocalDateTime from = forward == null || forward.isBefore(now) ? now : forward;
        String refusal = null;
        if (schedule.enrolledClientIds.contains(client.id)) {
            ClassDescription d = State.find(call.studio.classDescriptions, x -> x.id == schedule.classDescriptionId);
            refusal = "Client is already booked at this time\n" + d.name;
        } else {
            ClassItem first = State.find(state.classes, c -> c.schedule == schedule && !c.start.isBefore(from));
            if (first != null && state.passFor(client, first.description.programId, first.start) == null) {
                refusal = noPayment(client, first);
            } else {
                try {
                    state.enroll(client, schedule, from);
                } catch (State.Refused r) {
                    refusal = r.getMessage();
                }
            }
        }
        List<String> messages = refusal == null ? null : new ArrayList<>(Collections.singletonList(refusal));
        call.out.open("Enrollments");
        call.out.classSchedule(state, call.siteId, schedule, client, refusal == null ? "Added" : "Failed", messages);
        call.out.close("Enrollments");
        if (refusal != null) call.fail("FailedAction", SoapCall.FAILED_ACTION, refusal);
    }

    /** The signed-in client's entries on waitlists of classes to come. */
    private static void getWaitlistEntries(SoapCall call) {
        Client client = call.client();
        call.out.open("WaitlistEntries");
        for (WaitlistEntry entry : call.state.waitlistOf(client)) {
            if (entry.siteId == call.siteId) call.out.waitlistEntry(call.state, entry);
        }
        call.out.close("WaitlistEntries");
    }
}
