// Stand-in for the connect REST API (see ConnectApi): its routes of the schedule.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.ConnectApi.Call;
import standin.Model.*;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.ConnectApi.error;
import static standin.ConnectApi.obj;

/**
 * Connect REST routes of the schedule that ConnectApi registers: appointments (AppointmentService),
 * enrollments (EnrollmentService) and the user's visits (ClassService), on the same State as the
 * SOAP API, so that a booking made here is in the client's schedule there too. Times are ISO 8601
 * local times ("yyyy-MM-ddTHH:mm:ss"); a time sent with a zone is taken in this machine's zone.
 */
class ConnectSchedule {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final ConnectApi api;
    private final State state;

    ConnectSchedule(ConnectApi api, State state) {
        this.api = api;
        this.state = state;
    }

    // ---- reading requests

    /** A time of the query or body; 400 when it is missing or no time. */
    static LocalDateTime time(String s) {
        if (s == null || s.trim().isEmpty()) throw error(400, 400, "A date and time is required.");
        String text = s.trim().replace(' ', '+');
        try {
            return LocalDateTime.parse(text);
        } catch (RuntimeException e) {
            try {
                return OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            } catch (RuntimeException e2) {
                throw error(400, 400, "Not a date and time: " + s);
            }
        }
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw error(400, 400, "Not a number: " + s);
        }
    }

    /** The studio of the SiteId header; 400 without one. */
    Studio site(Call c) {
        Studio studio = api.siteOfHeader(c);
        if (studio == null) throw error(400, 400, "The SiteId header names no studio.");
        return studio;
    }

    Program program(Studio studio, int programId) {
        return State.find(studio.programs, p -> p.id == programId);
    }

    /** An appointment type (a session type of an appointment program) of the studio; 404 for none. */
    SessionType appointmentType(Studio studio, int id) {
        SessionType type = State.find(studio.sessionTypes, t -> t.id == id);
        Program program = type == null ? null : program(studio, type.programId);
        if (program == null || !"Appointment".equals(program.scheduleType)) {
            throw error(404, 404, "Appointment type " + id + " not found.");
        }
        return type;
    }

    List<SessionType> appointmentTypes(Studio studio) {
        return State.filter(studio.sessionTypes, t -> {
            Program program = program(studio, t.programId);
            return program != null && "Appointment".equals(program.scheduleType);
        });
    }

    /** The location (SiteLocationId) of the path; 404 for none. */
    Location location(long id) {
        Location location = state.location((int) id);
        if (location == null) throw error(404, 404, "Location " + id + " not found.");
        return location;
    }

    // ---- appointment types and staff

    /**
     * The studio's availabilities that give the type (0 = any), by the staff member (0 = any) at the
     * location (0 = any).
     */
    List<Availability> availabilities(Studio studio, int typeId, long staffId, int locationId) {
        return State.filter(studio.availability, a -> (typeId == 0 || a.sessionTypeIds.contains(typeId))
                && (staffId == 0 || a.staffId == staffId) && (locationId == 0 || a.locationId == locationId));
    }

    /**
     * The staff member's free time from now on in the availabilities that give the type at the
     * location (0 = any): each day's hours less the staff's booked appointments.
     */
    JsonArray freeTimes(Studio studio, long staffId, SessionType type, int locationId) {
        JsonArray ranges = new JsonArray();
        LocalDateTime now = LocalDateTime.now();
        synchronized (state) {
            List<Appointment> booked = State.filter(state.appointments, x -> x.staffId == staffId && "Booked".equals(x.status));
            booked.sort(Comparator.comparing(x -> x.start));
            for (Availability a : availabilities(studio, type.id, staffId, locationId)) {
                for (int offset = a.firstDay; offset <= a.lastDay; offset++) {
                    LocalDateTime from = state.day(offset, a.startTime);
                    LocalDateTime end = state.day(offset, a.endTime);
                    if (!a.days.contains(from.getDayOfWeek().getValue()) || !end.isAfter(now)) continue;
                    if (from.isBefore(now)) from = now.withSecond(0).withNano(0);
                    for (Appointment x : booked) {
                        if (!x.end.isAfter(from) || !x.start.isBefore(end)) continue;
                        if (x.start.isAfter(from)) addRange(ranges, from, x.start, type);
                        from = x.end;
                    }
                    addRange(ranges, from, end, type);
                }
            }
        }
        return ranges;
    }

    private static void addRange(JsonArray ranges, LocalDateTime start, LocalDateTime end, SessionType type) {
        if (!start.plusMinutes(type.defaultTimeLength).isAfter(end)) {
            ranges.add(obj("Start", start.format(ISO), "End", end.format(ISO)));
        }
    }

    /** A staff member as AppointmentStaffMember reads it, with the free times for the type. */
    JsonObject staffMemberJson(Studio studio, long staffId, SessionType type, int locationId) {
        Staff staff = state.staff(studio.siteId, staffId);
        return obj("Id", staffId, "FirstName", staff == null ? null : staff.firstName,
                "LastName", staff == null ? null : staff.lastName,
                "AvailableTimes", freeTimes(studio, staffId, type, locationId));
    }

    /** An appointment type as AppointmentType reads it, with the staff (0 = all) who give it at the location (0 = any). */
    JsonObject typeJson(Studio studio, SessionType type, long staffId, int locationId) {
        JsonArray staff = new JsonArray();
        List<Long> seen = new ArrayList<>();
        for (Availability a : availabilities(studio, type.id, staffId, locationId)) {
            if (seen.contains(a.staffId)) continue;
            seen.add(a.staffId);
            staff.add(staffMemberJson(studio, a.staffId, type, locationId));
        }
        return obj("Id", type.id, "Name", type.name, "Duration", type.defaultTimeLength, "Staff", staff);
    }

    /** Consumer/Schedules/Appointments/AppointmentTypes: the studio's appointment types (AppointmentTypesResponse). */
    void appointmentTypes(Call c) throws IOException {
        api.token(c);
        Studio studio = site(c);
        JsonArray types = new JsonArray();
        for (SessionType type : appointmentTypes(studio)) {
            types.add(typeJson(studio, type, 0, 0));
        }
        c.ex.json(200, obj("AppointmentTypes", types).toString());
    }

    /** Consumer/Schedules/Appointments/AppointmentTypes/{id}: one appointment type. */
    void appointmentTypeById(Call c) throws IOException {
        api.token(c);
        Studio studio = site(c);
        JsonArray types = new JsonArray();
        types.add(typeJson(studio, appointmentType(studio, (int) c.id(1)), 0, 0));
        c.ex.json(200, obj("AppointmentTypes", types).toString());
    }

    /**
     * Consumer/Users/Staff/StaffAvailableAppointmentTypes (StaffForAppointmentResponse): the staff
     * and the appointment types they give, narrowed by appointmentTypeId (comma list), staffid and
     * locationId.
     */
    void staffAvailableTypes(Call c) throws IOException {
        api.token(c);
        Studio studio = site(c);
        List<Integer> typeIds = new ArrayList<>();
        String ids = c.query.get("appointmentTypeId");
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) typeIds.add(appointmentType(studio, number(id)).id);
            }
        }
        long staffId = c.query.containsKey("staffid") ? number(c.query.get("staffid")) : 0;
        int locationId = c.query.containsKey("locationId") ? number(c.query.get("locationId")) : 0;
        Map<Long, List<SessionType>> typesOfStaff = new LinkedHashMap<>();
        List<SessionType> types = new ArrayList<>();
        for (SessionType type : appointmentTypes(studio)) {
            if (!typeIds.isEmpty() && !typeIds.contains(type.id)) continue;
            for (Availability a : availabilities(studio, type.id, staffId, locationId)) {
                List<SessionType> given = typesOfStaff.computeIfAbsent(a.staffId, k -> new ArrayList<>());
                if (!given.contains(type)) given.add(type);
                if (!types.contains(type)) types.add(type);
            }
        }
        JsonArray staff = new JsonArray();
        typesOfStaff.forEach((id, given) -> {
            JsonObject member = staffMemberJson(studio, id, given.get(0), locationId);
            JsonArray times = new JsonArray();
            for (SessionType type : given) {
                for (JsonElement range : freeTimes(studio, id, type, locationId)) {
                    if (!times.contains(range)) times.add(range);
                }
            }
            member.add("AvailableTimes", times);
            staff.add(member);
        });
        JsonArray typeList = new JsonArray();
        for (SessionType type : types) typeList.add(typeJson(studio, type, staffId, locationId));
        c.ex.json(200, obj("Staff", staff, "AppointmentTypes", typeList).toString());
    }

    /** rest/servicecategory/fetchactive: the studio's programs as ServiceCategory. */
    void serviceCategories(Call c) throws IOException {
        api.token(c);
        JsonArray list = new JsonArray();
        for (Program program : site(c).programs) {
            list.add(obj("Id", program.id, "Name", program.name, "ProgramType", program.scheduleType));
        }
        c.ex.json(200, list.toString());
    }

    /** rest/AppointmentType/MostPopular: the types given at the location, most booked first. */
    void mostPopular(Call c) throws IOException {
        api.token(c);
        Studio studio = site(c);
        int locationId = number(c.query.getOrDefault("locationId", "0"));
        int count = c.query.containsKey("count") ? number(c.query.get("count")) : Integer.MAX_VALUE;
        List<SessionType> types = State.filter(appointmentTypes(studio), t -> !availabilities(studio, t.id, 0, locationId).isEmpty());
        Map<Integer, Integer> booked = new LinkedHashMap<>();
        synchronized (state) {
            for (Appointment a : state.appointments) {
                if (a.siteId == studio.siteId && a.locationId == locationId && !"Cancelled".equals(a.status)) {
                    booked.merge(a.sessionTypeId, 1, Integer::sum);
                }
            }
        }
        types.sort(Comparator.comparing((SessionType t) -> -booked.getOrDefault(t.id, 0)).thenComparing(t -> t.name));
        JsonArray list = new JsonArray();
        for (SessionType type : types) {
            if (list.size() >= count) break;
            list.add(typeJson(studio, type, 0, locationId));
        }
        c.ex.json(200, list.toString());
    }

    /** rest/appointmenttype/products?productIds=..: the appointment types each pricing option pays for. */
    void typesOfProducts(Call c) throws IOException {
        api.token(c);
        Studio studio = site(c);
        JsonObject map = new JsonObject();
        for (String id : c.values("productIds")) {
            Service service = state.serviceByProduct(studio.siteId, number(id));
            if (service == null) continue;
            JsonArray typeIds = new JsonArray();
            for (SessionType type : appointmentTypes(studio)) {
                if (type.programId == service.programId) typeIds.add(type.id);
            }
            map.add(String.valueOf(service.productId), typeIds);
        }
        c.ex.json(200, obj("ProductIdToAppointmentTypeIds", map).toString());
    }

    // ---- bookable times, bookings and cancellations

    /**
     * Consumer/Schedules/Location/{id}/Appointments/StaffBookableTimeRanges: the free start times of
     * the type at the location from start (not before now) to end, each with the type's length;
     * staffId (repeated) narrows them to those staff members.
     */
    void bookableTimes(Call c) throws IOException {
        api.token(c);
        Location location = location(c.id(1));
        Studio studio = state.studioBySite(location.siteId);
        SessionType type = appointmentType(studio, number(c.query.getOrDefault("appointmentTypeId", "")));
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime from = time(c.query.get("start"));
        LocalDateTime to = time(c.query.get("end"));
        List<Long> staffIds = new ArrayList<>();
        for (String id : c.values("staffId")) staffIds.add((long) number(id));
        JsonArray ranges = new JsonArray();
        for (LocalDateTime t : state.appointmentTimes(studio.siteId, type.id, from.isBefore(now) ? now : from, to)) {
            if (bookableAt(studio, type, staffIds, location.id, t) != null) {
                ranges.add(obj("Start", t.format(ISO), "End", t.plusMinutes(type.defaultTimeLength).format(ISO)));
            }
        }
        c.ex.json(200, obj("BookableTimeRanges", ranges).toString());
    }

    /** The availability of one of the staff (none given = any) free for the type at the location at that time, or null. */
    Availability bookableAt(Studio studio, SessionType type, List<Long> staffIds, int locationId, LocalDateTime start) {
        for (Availability a : availabilities(studio, type.id, 0, locationId)) {
            if (!staffIds.isEmpty() && !staffIds.contains(a.staffId)) continue;
            Availability free = state.availableAt(studio.siteId, type.id, a.staffId, start);
            if (free != null && free.locationId == locationId) return free;
        }
        return null;
    }

    /**
     * Consumer/Schedules/Location/{id}/Appointments: books the BookAppointmentModel[] body for the
     * user's client at the location's site (made a client there if need be), all or none; an
     * appointment is paid by a pass of its program when the client has one.
     */
    void book(Call c) throws IOException {
        User user = api.user(c);
        Location location = location(c.id(1));
        Studio studio = state.studioBySite(location.siteId);
        JsonArray models;
        try {
            JsonElement body = JsonParser.parseString(c.ex.body);
            models = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
            if (body.isJsonObject()) models.add(body);
        } catch (RuntimeException e) {
            throw error(400, 400, "The request body is not a list of appointments.");
        }
        if (models.isEmpty()) throw error(400, 400, "No appointment to book.");
        JsonArray ids = new JsonArray();
        synchronized (state) {
            Client client = state.addClientFor(studio.siteId, user);
            List<Appointment> booked = new ArrayList<>();
            try {
                for (JsonElement element : models) {
                    JsonObject model = element.getAsJsonObject();
                    SessionType type = appointmentType(studio, model.has("AppointmentTypeId") ? model.get("AppointmentTypeId").getAsInt() : 0);
                    long staffId = model.has("StaffId") ? model.get("StaffId").getAsLong() : 0;
                    LocalDateTime start = time(ConnectApi.string(model, "StartDateTime"));
                    if (!start.isAfter(LocalDateTime.now())) throw error(400, 400, "The start time has passed.");
                    List<Long> staff = new ArrayList<>();
                    if (staffId != 0) staff.add(staffId);
                    Availability free = bookableAt(studio, type, staff, location.id, start);
                    if (free == null) throw error(400, 400, "The requested time is not available for scheduling.");
                    Appointment appointment = state.bookAppointment(client, type.id, free.staffId, 0, start, ConnectApi.string(model, "Notes"));
                    booked.add(appointment);
                    ids.add(appointment.id);
                }
            } catch (RuntimeException e) {
                for (Appointment appointment : booked) {
                    state.cancelAppointment(appointment, false);
                }
                throw e;
            }
        }
        c.ex.json(200, obj("AppointmentIds", ids, "Message", "Booked").toString());
    }

    /** rest/user/{id}/CancelAppointmentVisit/{id}: cancels one of the user's appointments before it starts. */
    void cancelAppointment(Call c) throws IOException {
        User user = api.pathUser(c);
        synchronized (state) {
            Appointment appointment = state.appointment(c.id(2));
            Client client = appointment == null ? null : state.client(appointment.siteId, appointment.clientId);
            if (client == null || client.userId != user.id) throw error(404, 404, "Appointment not found.");
            if (!"Booked".equals(appointment.status)) throw error(400, 400, "The appointment is already cancelled.");
            if (!appointment.start.isAfter(LocalDateTime.now())) throw error(400, 400, "The appointment has already started.");
            state.cancelAppointment(appointment, false);
        }
        c.ex.json(204, null);
    }

    /** rest/appointmenttype/{id}/BookabilityStatus?userId=: whether the user can book the type and must pay for it. */
    void bookability(Call c) throws IOException {
        User user = api.userOfQuery(c);
        if (user == null) user = api.user(c);
        Studio studio = site(c);
        SessionType type = appointmentType(studio, (int) c.id(1));
        LocalDateTime now = LocalDateTime.now();
        boolean times = !state.appointmentTimes(studio.siteId, type.id, now, now.plusDays(daysAhead(studio))).isEmpty();
        Client client = state.clientFor(studio.siteId, user);
        boolean pay = client == null || state.passFor(client, type.programId, now) == null;
        String message = !times ? "No times are open for this appointment type." : pay ? "A pricing option is needed to book." : "Bookable";
        c.ex.json(200, obj("IsBookable", times, "RequiresPayment", pay, "Message", message).toString());
    }

    private int daysAhead(Studio studio) {
        return studio.settings != null && studio.settings.has("appointments_days_ahead")
                ? studio.settings.get("appointments_days_ahead").getAsInt() : 28;
    }

    /**
     * consumer/sales/user/location/{id}/servicepaymentoptions: whether the user's client needs a
     * pricing option for the type at that time, and the studio's pricing options for it.
     */
    void paymentOptions(Call c) throws IOException {
        User user = api.user(c);
        Location location = location(c.id(1));
        Studio studio = state.studioBySite(location.siteId);
        SessionType type = appointmentType(studio, number(c.query.getOrDefault("appointmentTypeId", "")));
        LocalDateTime start = time(c.query.get("start"));
        Client client = state.clientFor(studio.siteId, user);
        boolean required = client == null || state.passFor(client, type.programId, start) == null;
        c.ex.json(200, obj("PaymentRequired", required,
                "PricingOptions", ConnectSales.pricingOptions(studio, type.programId)).toString());
    }

    // ---- the user's visits

    List<Client> clientsOf(User user) {
        synchronized (state) {
            return State.filter(state.clients, x -> x.userId == user.id);
        }
    }

    /** An appointment as AppointmentTypeVisit reads it; Statuses by code (0 cancelled, 3 completed, 4 confirmed, 9 requested). */
    JsonObject appointmentVisitJson(Appointment a) {
        Studio studio = state.studioBySite(a.siteId);
        SessionType type = state.sessionType(a.siteId, a.sessionTypeId);
        Staff staff = state.staff(a.siteId, a.staffId);
        Location location = state.location(a.locationId);
        int code;
        String text;
        if (!"Booked".equals(a.status)) {
            code = 0;
            text = "LateCancelled".equals(a.status) ? "Late cancelled" : "Cancelled";
        } else if (!a.end.isAfter(LocalDateTime.now())) {
            code = 3;
            text = "Completed";
        } else if (studio.mboSettings != null && studio.mboSettings.has("ApptDirectConfirm")
                && !"true".equalsIgnoreCase(studio.mboSettings.get("ApptDirectConfirm").getAsString())) {
            code = 9;
            text = "Requested";
        } else {
            code = 4;
            text = "Confirmed";
        }
        JsonArray statuses = new JsonArray();
        statuses.add(obj("StatusCodeId", code, "StatusMessage", text));
        return obj("SiteID", a.siteId, "ProgramType", "Appointment", "AppointmentID", a.id,
                "AppointmentTypeId", a.sessionTypeId, "AppointmentTypeName", type == null ? null : type.name,
                "StartDateTime", a.start.format(ISO), "EndDateTime", a.end.format(ISO), "StaffID", a.staffId,
                "StaffFirstName", staff == null ? null : staff.firstName, "StaffLastName", staff == null ? null : staff.lastName,
                "LocationName", location == null ? null : location.name, "SiteLocationID", a.locationId,
                "Notes", a.notes, "Statuses", statuses);
    }

    /** Sorts by start, from startDateTime on (isAscending) or back from it (newest first), and keeps count of them. */
    static <T> List<T> page(List<T> found, java.util.function.Function<T, LocalDateTime> start, Call c) {
        LocalDateTime from = time(c.query.get("startDateTime"));
        boolean ascending = !"false".equalsIgnoreCase(c.query.get("isAscending"));
        int count = c.query.containsKey("count") ? number(c.query.get("count")) : Integer.MAX_VALUE;
        List<T> kept = new ArrayList<>();
        for (T t : found) {
            if (ascending != start.apply(t).isBefore(from)) kept.add(t);
        }
        Comparator<T> order = Comparator.comparing(start);
        kept.sort(ascending ? order : order.reversed());
        return kept.size() > count ? kept.subList(0, Math.max(count, 0)) : kept;
    }

    /** rest/user/{id}/appointmentVisits: the user's appointments at all studios. */
    void appointmentVisits(Call c) throws IOException {
        User user = api.pathUser(c);
        List<Appointment> found = new ArrayList<>();
        synchronized (state) {
            for (Client client : clientsOf(user)) {
                found.addAll(State.filter(state.appointments, a -> a.siteId == client.siteId && a.clientId.equals(client.id)));
            }
        }
        JsonArray list = new JsonArray();
        for (Appointment a : page(found, a -> a.start, c)) list.add(appointmentVisitJson(a));
        c.ex.json(200, list.toString());
    }

    /** rest/user/{id}/visits?startrange=&endrange=: the user's booked visits (classes and appointments) at all studios, as Visit. */
    void schedule(Call c) throws IOException {
        User user = api.pathUser(c);
        LocalDateTime from = c.query.containsKey("startrange") ? time(c.query.get("startrange")) : LocalDateTime.MIN;
        LocalDateTime to = c.query.containsKey("endrange") ? time(c.query.get("endrange")) : LocalDateTime.MAX;
        List<Visit> found = new ArrayList<>();
        synchronized (state) {
            for (Client client : clientsOf(user)) {
                found.addAll(State.filter(state.visitsOf(client, from, to), v -> !v.lateCancelled));
            }
        }
        found.sort(Comparator.comparing(v -> v.start));
        JsonArray list = new JsonArray();
        for (Visit visit : found) list.add(api.visitJson(visit));
        c.ex.json(200, list.toString());
    }

    /**
     * rest/user/{id}/classVisits: the user's class visits (ClassTypeVisit) at all studios, with
     * enrollment sessions when includeEnrollments and upcoming waitlist entries (SiteVisitID -1)
     * when includeWaitlisted.
     */
    void classVisits(Call c) throws IOException {
        User user = api.pathUser(c);
        boolean enrollments = "true".equalsIgnoreCase(c.query.get("includeEnrollments"));
        boolean waitlisted = "true".equalsIgnoreCase(c.query.get("includeWaitlisted"));
        List<Visit> found = new ArrayList<>();
        Map<Visit, WaitlistEntry> entries = new LinkedHashMap<>();
        synchronized (state) {
            for (Client client : clientsOf(user)) {
                Studio studio = state.studioBySite(client.siteId);
                for (Visit visit : state.visitsOf(client, LocalDateTime.MIN, LocalDateTime.MAX)) {
                    if (visit.classId == 0 || visit.lateCancelled) continue;
                    if (!enrollments && state.classItem(visit.classId).isEnrollment(studio)) continue;
                    found.add(visit);
                }
                if (!waitlisted) continue;
                for (WaitlistEntry entry : state.waitlistOf(client)) {
                    ClassItem item = state.classItem(entry.classId);
                    Visit visit = new Visit();
                    visit.id = -1;
                    visit.siteId = item.siteId;
                    visit.clientId = client.id;
                    visit.classId = item.id;
                    visit.name = item.description.name;
                    visit.start = item.start;
                    visit.end = item.end;
                    visit.staffId = item.staffId;
                    visit.locationId = item.locationId;
                    found.add(visit);
                    entries.put(visit, entry);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Visit visit : page(found, v -> v.start, c)) {
            ClassItem item = state.classItem(visit.classId);
            JsonObject json = api.visitJson(visit);
            json.addProperty("ProgramType", item.isEnrollment(state.studioBySite(item.siteId)) ? "Enrollment" : "Class");
            json.addProperty("ClassTypeId", item.description.sessionTypeId);
            json.addProperty("ClassDescriptionId", item.description.id);
            WaitlistEntry entry = entries.get(visit);
            if (entry != null) {
                json.addProperty("WaitlistID", entry.id);
                json.addProperty("WaitlistPosition", state.position(entry));
            }
            list.add(json);
        }
        c.ex.json(200, list.toString());
    }

    // ---- enrollments

    /**
     * rest/enrollment: the sessions of the studios' enrollment programs (workshops) as Enrollment,
     * with the filters of getEnrollmentsUrl/getQualifiedEnrollmentsUrl: Id, locationId, ProgramIds,
     * ProductIds (the programs they pay for), startRange/endRange, count; userid gives the booking
     * state of the user.
     */
    void enrollments(Call c) throws IOException {
        User user = api.userOfQuery(c);
        List<String> programIds = new ArrayList<>(c.values("ProgramIds"));
        List<String> productIds = c.values("ProductIds");
        String id = c.query.get("Id");
        String locationId = c.query.get("locationId");
        LocalDateTime from = c.query.containsKey("startRange") ? time(c.query.get("startRange")) : null;
        LocalDateTime to = c.query.containsKey("endRange") ? time(c.query.get("endRange")) : null;
        int count = c.query.containsKey("count") ? number(c.query.get("count")) : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        synchronized (state) {
            List<ClassItem> found = new ArrayList<>(state.classes);
            found.sort(Comparator.comparing(x -> x.start));
            for (ClassItem item : found) {
                if (list.size() >= count) break;
                Studio studio = state.studioBySite(item.siteId);
                if (!item.isEnrollment(studio)) continue;
                if (id != null && item.id != number(id)) continue;
                if (locationId != null && item.locationId != number(locationId)) continue;
                if (!programIds.isEmpty() && !programIds.contains(String.valueOf(item.description.programId))) continue;
                if (!productIds.isEmpty() && State.find(productIds, p -> {
                    Service service = state.serviceByProduct(item.siteId, number(p));
                    return service != null && service.programId == item.description.programId;
                }) == null) continue;
                if (from != null && item.start.isBefore(from)) continue;
                if (to != null && !item.start.isBefore(to)) continue;
                list.add(api.classJson(item, user));
            }
        }
        c.ex.json(200, list.toString());
    }
}
