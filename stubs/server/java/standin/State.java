// Stand-in for the studio servers (see StandInServer): their data.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import standin.Model.*;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in server's data, shared by all areas: loaded from seed.json (system property
 * standin.seed, default stubs/server/seed.json) and changed by the requests. Seed days are offsets
 * from the day the server starts, so the classes are always upcoming. All lookups and changes are
 * synchronized on this object.
 */
public class State {

    /** Refusal of a change, with the message the server answers (e.g. "Class is full."). */
    public static class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }

    /** A card payment the billing stand-in declined (see cardPaymentsApproved). */
    public static class Declined extends Refused {
        public Declined(String message) {
            super(message);
        }
    }

    /** The seed file's layout. */
    static class Seed {
        Owner owner;
        List<Studio> studios = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Client> clients = new ArrayList<>();
        List<SeedSale> sales = new ArrayList<>();
        List<SeedBooking> bookings = new ArrayList<>();
        List<Country> countries = new ArrayList<>();
        List<PerkvilleBusiness> perkville = new ArrayList<>();
        List<FacebookAccount> facebook = new ArrayList<>();
        List<GiftCard> giftCards = new ArrayList<>();
        List<UserActionLink> userActionLinks = new ArrayList<>();
    }

    static class SeedSale {
        String clientId;
        int siteId;
        String serviceId;
        int dayOffset;
    }

    static class SeedBooking {
        String clientId;
        int siteId;
        int scheduleId;
        int dayOffset;
        boolean signedIn;
    }

    /**
     * Card payments: declined unless a test's own Java call sets this. No request changes it.
     */
    public volatile boolean cardPaymentsApproved;

    /** Lifetime of new tokens in seconds (a test may shorten it to see tokens expire). */
    public volatile long tokenSeconds = 3600;

    public final LocalDate startDay = LocalDate.now();
    public final Owner owner;
    public final List<Studio> studios;
    public final List<User> users;
    public final List<Client> clients;
    public final List<Country> countries;
    public final List<PerkvilleBusiness> perkville;
    public final List<ClassItem> classes = new ArrayList<>();
    public final List<Visit> visits = new ArrayList<>();
    public final List<WaitlistEntry> waitlist = new ArrayList<>();
    public final List<Appointment> appointments = new ArrayList<>();
    public final List<SaleItem> sales = new ArrayList<>();
    public final List<Token> tokens = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<FacebookAccount> facebookAccounts;
    public final List<Mail> mails = new ArrayList<>();
    /** The help centre's access tokens, with the identity that each was given for. */
    public final Map<String, JsonObject> helpCentreTokens = new HashMap<>();
    public final List<GiftCard> giftCards;
    public final List<UserActionLink> userActionLinks;
    public final List<UserCard> temporaryCards = new ArrayList<>();
    public final List<CatalogSearch> searches = new ArrayList<>();
    public final List<Cart> carts = new ArrayList<>();
    private long nextId = 900000;

    public State(Path seedFile) throws IOException {
        Seed seed;
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        }
        owner = seed.owner;
        studios = seed.studios;
        users = seed.users;
        clients = seed.clients;
        countries = seed.countries;
        perkville = seed.perkville;
        facebookAccounts = seed.facebook;
        giftCards = seed.giftCards;
        userActionLinks = seed.userActionLinks;
        for (Studio studio : studios) {
            for (Location location : studio.locations) {
                location.siteId = studio.siteId;
            }
            for (ClassSchedule schedule : studio.classSchedules) {
                if (schedule.startsInMinutes != null) {
                    LocalDateTime start = LocalDateTime.now().plusMinutes(schedule.startsInMinutes).withSecond(0).withNano(0);
                    schedule.startTime = start.toLocalTime().toString();
                    schedule.firstDay = schedule.lastDay = (int) (start.toLocalDate().toEpochDay() - startDay.toEpochDay());
                }
                schedule.startDate = day(schedule.firstDay, schedule.startTime);
                schedule.endDate = day(schedule.lastDay, schedule.startTime).plusMinutes(schedule.minutes);
                makeClasses(studio, schedule);
            }
        }
        for (SeedSale sale : seed.sales) {
            Client client = client(sale.siteId, sale.clientId);
            sell(client, service(sale.siteId, sale.serviceId), 1, startDay.plusDays(sale.dayOffset).atTime(10, 0));
        }
        for (SeedBooking booking : seed.bookings) {
            Client client = client(booking.siteId, booking.clientId);
            Visit visit = book(client, classItem(classId(booking.scheduleId, booking.dayOffset)));
            visit.signedIn = booking.signedIn;
        }
    }

    /** The state of the seed file named by the system property standin.seed. */
    public static State load() throws IOException {
        return new State(Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json")));
    }

    public LocalDateTime day(int offset, String time) {
        return startDay.plusDays(offset).atTime(LocalTime.parse(time));
    }

    public synchronized long nextId() {
        return nextId++;
    }

    private static long classId(int scheduleId, int dayOffset) {
        return scheduleId * 1000L + dayOffset + 100;
    }

    private void makeClasses(Studio studio, ClassSchedule schedule) {
        ClassDescription description = find(studio.classDescriptions, d -> d.id == schedule.classDescriptionId);
        for (int offset = schedule.firstDay; offset <= schedule.lastDay; offset++) {
            LocalDateTime start = day(offset, schedule.startTime);
            if (!schedule.days.contains(start.getDayOfWeek().getValue())) continue;
            ClassItem c = new ClassItem();
            c.id = classId(schedule.id, offset);
            c.siteId = studio.siteId;
            c.schedule = schedule;
            c.description = description;
            c.start = start;
            c.end = start.plusMinutes(schedule.minutes);
            c.staffId = schedule.staffId;
            c.locationId = schedule.locationId;
            c.resourceId = schedule.resourceId;
            c.maxCapacity = schedule.maxCapacity;
            c.webCapacity = schedule.webCapacity;
            c.othersBooked = schedule.taken;
            c.othersWaitlisted = schedule.waitlistTaken;
            classes.add(c);
        }
    }

    interface Test<T> {
        boolean test(T t);
    }

    static <T> T find(List<T> list, Test<T> test) {
        for (T t : list) {
            if (test.test(t)) return t;
        }
        return null;
    }

    static <T> List<T> filter(List<T> list, Test<T> test) {
        List<T> found = new ArrayList<>();
        for (T t : list) {
            if (test.test(t)) found.add(t);
        }
        return found;
    }

    // ---- studios and their data

    public synchronized Studio studio(String gymId) {
        return find(studios, s -> s.id.equals(gymId));
    }

    public synchronized Studio studioBySite(int siteId) {
        return find(studios, s -> s.siteId == siteId);
    }

    public synchronized Location location(int locationId) {
        for (Studio studio : studios) {
            Location location = find(studio.locations, l -> l.id == locationId);
            if (location != null) return location;
        }
        return null;
    }

    public synchronized Staff staff(int siteId, long staffId) {
        Studio studio = studioBySite(siteId);
        return studio == null ? null : find(studio.staff, s -> s.id == staffId);
    }

    public synchronized SessionType sessionType(int siteId, int sessionTypeId) {
        Studio studio = studioBySite(siteId);
        return studio == null ? null : find(studio.sessionTypes, s -> s.id == sessionTypeId);
    }

    public synchronized Service service(int siteId, String serviceId) {
        Studio studio = studioBySite(siteId);
        return studio == null ? null : find(studio.services, s -> s.id.equals(serviceId));
    }

    public synchronized Program program(int siteId, int programId) {
        Studio studio = studioBySite(siteId);
        return studio == null ? null : find(studio.programs, p -> p.id == programId);
    }

    // ---- users, clients and tokens

    public synchronized User user(int userId) {
        return find(users, u -> u.id == userId);
    }

    public synchronized User findUserByEmail(String email) {
        return email == null ? null : find(users, u -> u.email.equalsIgnoreCase(email.trim()));
    }

    /** The user of that e-mail when the password is right, else null. */
    public synchronized User signIn(String email, String password) {
        User user = findUserByEmail(email);
        return user != null && user.password.equals(password) ? user : null;
    }

    /** Adds a new connect user (unverified); refused when the e-mail is taken. */
    public synchronized User addUser(User user) {
        if (findUserByEmail(user.email) != null) throw new Refused("A user with this e-mail already exists.");
        user.id = (int) nextId();
        users.add(user);
        return user;
    }

    public synchronized Client client(int siteId, String clientId) {
        return clientId == null ? null : find(clients, c -> c.siteId == siteId && c.id.equals(clientId));
    }

    /** The client of the user on the site, or null when the user is none there yet. */
    public synchronized Client clientFor(int siteId, User user) {
        return user == null ? null : find(clients, c -> c.siteId == siteId && c.userId == user.id);
    }

    /** Makes the user a client of the site (GetClients with AddUser), or gives the one there is. */
    public synchronized Client addClientFor(int siteId, User user) {
        Client client = clientFor(siteId, user);
        if (client == null) {
            client = new Client();
            client.id = String.valueOf(nextId());
            client.siteId = siteId;
            client.userId = user.id;
            copyProfile(user, client);
            clients.add(client);
        }
        return client;
    }

    /** Copies the user's profile to one of the user's clients. */
    static void copyProfile(User user, Client client) {
        client.firstName = user.firstName;
        client.lastName = user.lastName;
        client.email = user.email;
        client.gender = user.gender;
        client.birthDate = user.birthDate;
        client.addressLine1 = user.address;
        client.city = user.city;
        client.state = user.state;
        client.postalCode = user.postalCode;
        client.country = user.country;
        client.mobilePhone = user.mobilePhone;
        client.emailOptIn = user.emailOptIn;
    }

    /** A new token for the user, or an anonymous one for null. */
    public synchronized Token issueToken(User user) {
        Token token = new Token();
        token.accessToken = UUID.randomUUID().toString();
        token.refreshToken = UUID.randomUUID().toString();
        token.userId = user == null ? 0 : user.id;
        token.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000L;
        tokens.add(token);
        return token;
    }

    /** The token of an Authorization bearer value if it is known and not expired, else null. */
    public synchronized Token token(String bearer) {
        long now = System.currentTimeMillis();
        return bearer == null ? null : find(tokens, t -> t.accessToken.equals(bearer) && t.expiresAt > now);
    }

    /** The user a valid bearer token was issued for; null for unknown, expired or anonymous ones. */
    public synchronized User userForToken(String bearer) {
        Token token = token(bearer);
        return token == null || token.userId == 0 ? null : user(token.userId);
    }

    /** A new token for the same user in exchange for a refresh token (which is used up), or null. */
    public synchronized Token refresh(String refreshToken) {
        Token old = refreshToken == null ? null : find(tokens, t -> refreshToken.equals(t.refreshToken));
        if (old == null) return null;
        tokens.remove(old);
        return issueToken(old.userId == 0 ? null : user(old.userId));
    }

    /** The studio client of that login on the site when the password is right, else null. */
    public synchronized Client subscriberSignIn(int siteId, String username, String password) {
        Client client = username == null ? null
                : find(clients, c -> c.siteId == siteId && username.trim().equalsIgnoreCase(c.username));
        return client != null && client.password != null && client.password.equals(password) ? client : null;
    }

    /** The Facebook account of an access token, or null when Facebook would not know it. */
    public synchronized FacebookAccount facebookAccount(String accessToken) {
        return accessToken == null ? null : find(facebookAccounts, f -> f.token.equals(accessToken));
    }

    public synchronized User userByFacebookId(String facebookId) {
        return facebookId == null ? null : find(users, u -> facebookId.equals(u.facebookId));
    }

    public synchronized Mail sendMail(String to, String subject) {
        Mail mail = new Mail();
        mail.to = to;
        mail.subject = subject;
        mail.sent = LocalDateTime.now();
        mails.add(mail);
        return mail;
    }

    // ---- classes, visits and the waitlist

    public synchronized ClassItem classItem(long classId) {
        return find(classes, c -> c.id == classId);
    }

    /** The site's classes starting within [from, to), by start time. */
    public synchronized List<ClassItem> classesBetween(int siteId, LocalDateTime from, LocalDateTime to) {
        List<ClassItem> found = filter(classes, c -> c.siteId == siteId && !c.start.isBefore(from) && c.start.isBefore(to));
        found.sort((a, b) -> a.start.compareTo(b.start));
        return found;
    }

    public synchronized List<Visit> visitsOfClass(long classId) {
        return filter(visits, v -> v.classId == classId && !v.lateCancelled);
    }

    public synchronized int booked(ClassItem c) {
        return c.othersBooked + visitsOfClass(c.id).size();
    }

    public synchronized boolean isFull(ClassItem c) {
        return booked(c) >= c.maxCapacity;
    }

    public synchronized Visit visit(long visitId) {
        return find(visits, v -> v.id == visitId);
    }

    /** The client's visits (classes and appointments) starting within [from, to), by start. */
    public synchronized List<Visit> visitsOf(Client client, LocalDateTime from, LocalDateTime to) {
        List<Visit> found = filter(visits, v -> v.siteId == client.siteId && v.clientId.equals(client.id)
                && !v.start.isBefore(from) && v.start.isBefore(to));
        found.sort((a, b) -> a.start.compareTo(b.start));
        return found;
    }

    /**
     * Books the client into the class: takes a place and adds the visit, paid by a current pass of
     * the class's program when the client has one (else unpaid).
     */
    public synchronized Visit book(Client client, ClassItem c) {
        if (c == null) throw new Refused("Class not found.");
        if (c.canceled) throw new Refused("The class is canceled.");
        if (find(visitsOfClass(c.id), v -> v.clientId.equals(client.id)) != null) {
            throw new Refused("Client is already booked for this class.");
        }
        if (isFull(c)) throw new Refused("The class is full.");
        Visit visit = new Visit();
        visit.id = nextId();
        visit.siteId = c.siteId;
        visit.clientId = client.id;
        visit.classId = c.id;
        visit.name = c.description.name;
        visit.start = c.start;
        visit.end = c.end;
        visit.staffId = c.staffId;
        visit.locationId = c.locationId;
        ClientService pass = passFor(client, c.description.programId, c.start);
        if (pass != null) {
            pass.remaining--;
            visit.clientServiceId = pass.id;
        }
        visits.add(visit);
        WaitlistEntry entry = find(waitlist, w -> w.classId == c.id && w.clientId.equals(client.id));
        if (entry != null) waitlist.remove(entry);
        return visit;
    }

    /** A current pass of the client for the program with visits left, or null. */
    public synchronized ClientService passFor(Client client, int programId, LocalDateTime when) {
        return find(client.services, s -> s.programId == programId && s.remaining > 0
                && !when.isBefore(s.activeDate) && when.isBefore(s.expirationDate));
    }

    /**
     * Cancels a visit: the place is given back, and the pass gets its visit back. A late cancel
     * keeps the visit as late cancelled (the pass stays used).
     */
    public synchronized void cancel(Visit visit, boolean late) {
        if (late) {
            visit.lateCancelled = true;
            return;
        }
        visits.remove(visit);
        if (visit.clientServiceId != 0) {
            Client client = client(visit.siteId, visit.clientId);
            ClientService pass = find(client.services, s -> s.id == visit.clientServiceId);
            if (pass != null) pass.remaining++;
        }
    }

    /** Puts the client on the waitlist of a full class. */
    public synchronized WaitlistEntry addToWaitlist(Client client, ClassItem c) {
        if (c == null) throw new Refused("Class not found.");
        if (!isFull(c)) throw new Refused("The class is not full; book it instead.");
        if (!c.schedule.waitlistAvailable) throw new Refused("The class has no waitlist.");
        if (find(waitlistOfClass(c.id), w -> w.clientId.equals(client.id)) != null) {
            throw new Refused("Client is already on the waitlist.");
        }
        if (c.othersWaitlisted + waitlistOfClass(c.id).size() >= c.schedule.waitlistCapacity) {
            throw new Refused("The waitlist is full.");
        }
        WaitlistEntry entry = new WaitlistEntry();
        entry.id = nextId();
        entry.siteId = c.siteId;
        entry.clientId = client.id;
        entry.classId = c.id;
        entry.added = LocalDateTime.now();
        waitlist.add(entry);
        return entry;
    }

    public synchronized WaitlistEntry waitlistEntry(long entryId) {
        return find(waitlist, w -> w.id == entryId);
    }

    public synchronized void removeFromWaitlist(WaitlistEntry entry) {
        waitlist.remove(entry);
    }

    public synchronized List<WaitlistEntry> waitlistOfClass(long classId) {
        return filter(waitlist, w -> w.classId == classId);
    }

    /** The client's entries on waitlists of classes still to come. */
    public synchronized List<WaitlistEntry> waitlistOf(Client client) {
        LocalDateTime now = LocalDateTime.now();
        return filter(waitlist, w -> w.siteId == client.siteId && w.clientId.equals(client.id)
                && classItem(w.classId).start.isAfter(now));
    }

    /** 1-based place of the entry in its class's waitlist, after those of other clients. */
    public synchronized int position(WaitlistEntry entry) {
        return classItem(entry.classId).othersWaitlisted + waitlistOfClass(entry.classId).indexOf(entry) + 1;
    }

    // ---- enrollments (workshops)

    public synchronized List<ClassSchedule> enrollments(int siteId) {
        Studio studio = studioBySite(siteId);
        List<ClassSchedule> found = new ArrayList<>();
        if (studio == null) return found;
        for (ClassSchedule schedule : studio.classSchedules) {
            ClassDescription d = find(studio.classDescriptions, x -> x.id == schedule.classDescriptionId);
            Program program = find(studio.programs, p -> p.id == d.programId);
            if ("Enrollment".equals(program.scheduleType)) found.add(schedule);
        }
        return found;
    }

    public synchronized ClassSchedule classSchedule(int siteId, int scheduleId) {
        Studio studio = studioBySite(siteId);
        return studio == null ? null : find(studio.classSchedules, s -> s.id == scheduleId);
    }

    /** Enrolls the client: books every class of the schedule from the given day on. */
    public synchronized List<Visit> enroll(Client client, ClassSchedule schedule, LocalDateTime from) {
        if (schedule.enrolledClientIds.contains(client.id)) throw new Refused("Client is already enrolled.");
        List<ClassItem> toBook = filter(classes, c -> c.schedule == schedule && !c.start.isBefore(from));
        if (toBook.isEmpty()) throw new Refused("No sessions left to enroll in.");
        for (ClassItem c : toBook) {
            if (isFull(c)) throw new Refused("The enrollment is full.");
        }
        List<Visit> booked = new ArrayList<>();
        for (ClassItem c : toBook) {
            booked.add(book(client, c));
        }
        schedule.enrolledClientIds.add(client.id);
        return booked;
    }

    // ---- appointments

    /**
     * Free start times of the session type within [from, to): the staff's availability in steps of
     * the session's length, less the staff's booked appointments.
     */
    public synchronized List<LocalDateTime> appointmentTimes(int siteId, int sessionTypeId, LocalDateTime from, LocalDateTime to) {
        Studio studio = studioBySite(siteId);
        SessionType type = sessionType(siteId, sessionTypeId);
        List<LocalDateTime> times = new ArrayList<>();
        if (type == null) return times;
        for (Availability a : studio.availability) {
            if (!a.sessionTypeIds.contains(sessionTypeId)) continue;
            for (int offset = a.firstDay; offset <= a.lastDay; offset++) {
                LocalDateTime t = day(offset, a.startTime);
                LocalDateTime end = day(offset, a.endTime);
                if (!a.days.contains(t.getDayOfWeek().getValue())) continue;
                for (; !t.plusMinutes(type.defaultTimeLength).isAfter(end); t = t.plusMinutes(type.defaultTimeLength)) {
                    if (!t.isBefore(from) && t.isBefore(to) && staffFree(a.staffId, t, t.plusMinutes(type.defaultTimeLength))
                            && !times.contains(t)) {
                        times.add(t);
                    }
                }
            }
        }
        times.sort(null);
        return times;
    }

    /** The staff who take the session type at that time, or null. */
    public synchronized Availability availableAt(int siteId, int sessionTypeId, long staffId, LocalDateTime start) {
        Studio studio = studioBySite(siteId);
        SessionType type = sessionType(siteId, sessionTypeId);
        if (studio == null || type == null) return null;
        for (Availability a : studio.availability) {
            if (!a.sessionTypeIds.contains(sessionTypeId) || (staffId != 0 && a.staffId != staffId)) continue;
            int offset = (int) (start.toLocalDate().toEpochDay() - startDay.toEpochDay());
            if (offset < a.firstDay || offset > a.lastDay || !a.days.contains(start.getDayOfWeek().getValue())) continue;
            LocalDateTime end = start.plusMinutes(type.defaultTimeLength);
            if (start.isBefore(day(offset, a.startTime)) || end.isAfter(day(offset, a.endTime))) continue;
            if (staffFree(a.staffId, start, end)) return a;
        }
        return null;
    }

    private boolean staffFree(long staffId, LocalDateTime start, LocalDateTime end) {
        return find(appointments, x -> x.staffId == staffId && "Booked".equals(x.status)
                && x.start.isBefore(end) && start.isBefore(x.end)) == null;
    }

    /** Books an appointment at a free time and adds its visit (paid by a pass of its program, if any). */
    public synchronized Appointment bookAppointment(Client client, int sessionTypeId, long staffId, int resourceId,
                                                    LocalDateTime start, String notes) {
        Availability a = availableAt(client.siteId, sessionTypeId, staffId, start);
        if (a == null) throw new Refused("The requested time is not available for scheduling.");
        SessionType type = sessionType(client.siteId, sessionTypeId);
        Appointment appointment = new Appointment();
        appointment.id = nextId();
        appointment.siteId = client.siteId;
        appointment.clientId = client.id;
        appointment.sessionTypeId = sessionTypeId;
        appointment.staffId = a.staffId;
        appointment.locationId = a.locationId;
        appointment.resourceId = resourceId;
        appointment.start = start;
        appointment.end = start.plusMinutes(type.defaultTimeLength);
        appointment.notes = notes;
        appointments.add(appointment);
        Visit visit = new Visit();
        visit.id = nextId();
        visit.siteId = client.siteId;
        visit.clientId = client.id;
        visit.appointmentId = appointment.id;
        visit.name = type.name;
        visit.start = appointment.start;
        visit.end = appointment.end;
        visit.staffId = appointment.staffId;
        visit.locationId = appointment.locationId;
        ClientService pass = passFor(client, type.programId, start);
        if (pass != null) {
            pass.remaining--;
            visit.clientServiceId = pass.id;
        }
        visits.add(visit);
        return appointment;
    }

    public synchronized Appointment appointment(long appointmentId) {
        return find(appointments, a -> a.id == appointmentId);
    }

    /** Cancels (late or not) an appointment and its visit. */
    public synchronized void cancelAppointment(Appointment appointment, boolean late) {
        appointment.status = late ? "LateCancelled" : "Cancelled";
        Visit visit = find(visits, v -> v.appointmentId == appointment.id);
        if (visit != null) cancel(visit, late);
    }

    // ---- sales

    /**
     * Records the sale of a service to the client: a sale item at the online price, and the pass
     * it gives (count visits of its program, running expirationDays from the sale).
     */
    public synchronized SaleItem sell(Client client, Service service, int quantity, LocalDateTime when) {
        SaleItem item = new SaleItem();
        item.id = nextId();
        item.siteId = client.siteId;
        item.clientId = client.id;
        item.saleDateTime = when;
        item.serviceId = service.id;
        item.description = service.name;
        item.quantity = quantity;
        item.price = service.onlinePrice;
        item.amountPaid = service.onlinePrice * quantity;
        sales.add(item);
        ClientService pass = new ClientService();
        pass.id = nextId();
        pass.serviceId = service.id;
        pass.name = service.name;
        pass.programId = service.programId;
        pass.count = service.count * quantity;
        pass.remaining = pass.count;
        pass.paymentDate = when;
        pass.activeDate = when.toLocalDate().atStartOfDay();
        pass.expirationDate = pass.activeDate.plusDays(service.expirationDays);
        client.services.add(pass);
        return item;
    }

    public synchronized List<SaleItem> purchasesOf(Client client, LocalDateTime from, LocalDateTime to) {
        return filter(sales, s -> s.siteId == client.siteId && s.clientId.equals(client.id)
                && !s.saleDateTime.isBefore(from) && s.saleDateTime.isBefore(to));
    }

    /** A card charge: approved only when a test set cardPaymentsApproved. */
    public boolean chargeCard(double amount) {
        // The amount is ignored, so every charge gets the same answer from cardPaymentsApproved,
        // whatever its size; a real card charge is approved or declined by the card's issuer for
        // that amount.
        return cardPaymentsApproved;
    }

    // ---- engage: devices and messages

    public synchronized Device registerDevice(String gymId, String clientId, String deviceId) {
        Device device = find(devices, d -> d.gymId.equals(gymId) && d.deviceId.equals(deviceId));
        if (device == null) {
            device = new Device();
            device.gymId = gymId;
            device.deviceId = deviceId;
            devices.add(device);
        }
        device.clientId = clientId;
        return device;
    }

    /** Removes the device's registration; false when it had none. */
    public synchronized boolean unregisterDevice(String gymId, String deviceId) {
        Device device = find(devices, d -> d.gymId.equals(gymId) && d.deviceId.equals(deviceId));
        return device != null && devices.remove(device);
    }

    public synchronized Device device(String gymId, String deviceId) {
        return find(devices, d -> d.gymId.equals(gymId) && d.deviceId.equals(deviceId));
    }

    /** Marks a push message read; false when there is no such message. */
    public synchronized boolean markRead(long messageId) {
        for (Studio studio : studios) {
            Message message = find(studio.messages, m -> m.id == messageId);
            if (message != null) {
                message.read = true;
                return true;
            }
        }
        return false;
    }

    // ---- countries

    public synchronized Country country(int countryId) {
        return find(countries, c -> c.id == countryId);
    }

    // ---- Perkville

    public synchronized PerkvilleBusiness perkvilleBusiness(int businessId) {
        return find(perkville, b -> b.id == businessId);
    }

    public synchronized PerkvilleConnection connection(PerkvilleBusiness business, String email) {
        return email == null ? null : find(business.connections, c -> c.email.equalsIgnoreCase(email));
    }

    /** Joins the client to the business's rewards (or re-activates the connection). */
    public synchronized PerkvilleConnection addConnection(PerkvilleBusiness business, String email, String firstName,
                                                          String lastName, String locationId) {
        PerkvilleConnection connection = connection(business, email);
        if (connection == null) {
            connection = new PerkvilleConnection();
            connection.email = email;
            business.connections.add(connection);
        }
        connection.firstName = firstName;
        connection.lastName = lastName;
        connection.locationId = locationId;
        connection.active = true;
        return connection;
    }

    /** Redeems a perk for a voucher; refused with NOT_ENOUGH_POINTS when the balance is short. */
    public synchronized Voucher redeem(PerkvilleBusiness business, String email, int perkId, String locationName) {
        PerkvilleConnection connection = connection(business, email);
        if (connection == null || !connection.active) throw new Refused("NOT_CONNECTED");
        Perk perk = find(business.perks, p -> p.id == perkId && "REDEEM".equals(p.type));
        if (perk == null) throw new Refused("INVALID_PERK");
        if (connection.balance < perk.points) throw new Refused("NOT_ENOUGH_POINTS");
        connection.balance -= perk.points;
        Voucher voucher = new Voucher();
        voucher.voucherCode = "PKV" + nextId();
        voucher.email = connection.email;
        voucher.perkId = perk.id;
        voucher.perkTitle = perk.title;
        voucher.locationName = locationName;
        voucher.expireDate = startDay.plusDays(90) + "T00:00:00Z";
        voucher.voucherStatus = "UNUSED";
        voucher.finePrint = perk.description;
        business.vouchers.add(voucher);
        return voucher;
    }

    public synchronized List<Voucher> vouchers(PerkvilleBusiness business, String email) {
        return filter(business.vouchers, v -> v.email.equalsIgnoreCase(email));
    }

    /** The settings object of the studio as engage sends it (a copy). */
    public synchronized JsonObject settingsOf(Studio studio) {
        return studio.settings == null ? new JsonObject() : studio.settings.deepCopy();
    }

    // ---- connect point of sale: stored cards, gift cards, catalog searches, carts and payments

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** What a client pays for the service online, tax included. */
    public static double gross(Service service) {
        return round(service.onlinePrice * (service.taxIncluded ? 1 : 1 + service.taxRate));
    }

    /** The service a catalog item (its productId) or pricing option id names, or null. */
    public synchronized Service serviceByProduct(int siteId, int productId) {
        Studio studio = studioBySite(siteId);
        return studio == null ? null : find(studio.services, s -> s.productId == productId);
    }

    public synchronized GiftCardProduct giftCardProduct(int siteId, int itemId) {
        Studio studio = studioBySite(siteId);
        return studio == null ? null : find(studio.giftCardProducts, g -> g.id == itemId);
    }

    /** The price of a catalog item of the site, or -1 when there is no such item. */
    public synchronized double itemPrice(int siteId, int itemId) {
        Service service = serviceByProduct(siteId, itemId);
        if (service != null) return gross(service);
        GiftCardProduct product = giftCardProduct(siteId, itemId);
        return product == null ? -1 : product.credit;
    }

    public synchronized UserCard userCard(User user, long cardId) {
        return find(user.cards, c -> c.id == cardId);
    }

    /** A card the user may pay with (stored, or stored for one sale) by its token, or null. */
    public synchronized UserCard cardByToken(User user, String token) {
        if (token == null) return null;
        UserCard card = find(user.cards, c -> token.equals(c.token));
        return card != null ? card : find(temporaryCards, c -> c.userId == user.id && token.equals(c.token));
    }

    public synchronized UserCard addUserCard(User user, UserCard card) {
        card.id = nextId();
        card.token = UUID.randomUUID().toString();
        user.cards.add(card);
        return card;
    }

    /** Removes the stored card, and with it its payments on the user's carts. */
    public synchronized void removeUserCard(User user, UserCard card) {
        user.cards.remove(card);
        for (Cart cart : carts) cart.payments.removeIf(p -> cart.userId == user.id && card.token.equals(p.reference));
    }

    /** Keeps a card for the user's next payments without adding it to their billing info. */
    public synchronized UserCard storeTemporaryCard(User user, UserCard card) {
        card.id = nextId();
        card.userId = user.id;
        card.token = UUID.randomUUID().toString();
        temporaryCards.add(card);
        return card;
    }

    public synchronized GiftCard giftCard(int siteId, String number) {
        return number == null ? null : find(giftCards, g -> g.siteId == siteId && g.number.equals(number.trim()));
    }

    public synchronized CatalogSearch addSearch(int siteId, List<Integer> itemIds) {
        CatalogSearch search = new CatalogSearch();
        search.id = nextId();
        search.siteId = siteId;
        search.itemIds.addAll(itemIds);
        searches.add(search);
        return search;
    }

    public synchronized CatalogSearch search(int siteId, long searchId) {
        return find(searches, s -> s.id == searchId && s.siteId == siteId);
    }

    /** The user's active cart at the site; a new, empty one when there is none. */
    public synchronized Cart cart(int siteId, User user) {
        Cart cart = find(carts, c -> c.siteId == siteId && c.userId == user.id && "Active".equals(c.state));
        if (cart == null) {
            cart = new Cart();
            cart.id = String.valueOf(nextId());
            cart.siteId = siteId;
            cart.userId = user.id;
            cart.created = LocalDateTime.now();
            cart.modified = cart.created;
            carts.add(cart);
        }
        return cart;
    }

    public synchronized double cartTotal(Cart cart) {
        double total = 0;
        for (CartLine line : cart.items) {
            total += itemPrice(cart.siteId, line.itemId) * line.quantity;
        }
        return round(total);
    }

    /** Adds one of the catalog item to the cart (one more when it is in it already). */
    public synchronized CartLine addToCart(Cart cart, int itemId) {
        if (itemPrice(cart.siteId, itemId) < 0) throw new Refused("Catalog item " + itemId + " not found.");
        CartLine line = find(cart.items, l -> l.itemId == itemId);
        if (line == null) {
            line = new CartLine();
            line.id = String.valueOf(nextId());
            line.itemId = itemId;
            cart.items.add(line);
        }
        line.quantity++;
        cart.modified = LocalDateTime.now();
        return line;
    }

    public synchronized void removeFromCart(Cart cart, CartLine line) {
        cart.items.remove(line);
        cart.modified = LocalDateTime.now();
    }

    /**
     * Applies a card (by token) or a gift card of the site (by number) to the cart, for what is left
     * to pay (at most a gift card's balance). At most four payments, each method once.
     */
    public synchronized CartPayment addCartPayment(Cart cart, User user, String type, String reference) {
        double limit;
        if ("GiftCard".equals(type)) {
            GiftCard card = giftCard(cart.siteId, reference);
            if (card == null || card.balance <= 0) throw new Refused("The gift card has no balance at this studio.");
            limit = card.balance;
        } else if ("CreditCard".equals(type)) {
            if (cardByToken(user, reference) == null) throw new Refused("The card is not known.");
            limit = Double.MAX_VALUE;
        } else {
            throw new Refused("Payments of type " + type + " are not accepted.");
        }
        if (find(cart.payments, p -> p.type.equals(type) && p.reference.equals(reference)) != null) {
            throw new Refused("The payment method is already applied to the cart.");
        }
        if (cart.payments.size() >= 4) throw new Refused("A cart takes at most 4 payments.");
        double applied = 0;
        for (CartPayment p : cart.payments) applied += p.amount;
        CartPayment payment = new CartPayment();
        payment.id = String.valueOf(nextId());
        payment.type = type;
        payment.reference = reference;
        payment.amount = round(Math.min(limit, Math.max(0, cartTotal(cart) - applied)));
        cart.payments.add(payment);
        cart.modified = LocalDateTime.now();
        return payment;
    }

    public synchronized void setCartPaymentAmount(Cart cart, CartPayment payment, double amount) {
        if (amount < 0) throw new Refused("A payment amount is negative.");
        if ("GiftCard".equals(payment.type) && giftCard(cart.siteId, payment.reference).balance + 0.005 < amount) {
            throw new Refused("The amount is more than the gift card's balance.");
        }
        payment.amount = round(amount);
        cart.modified = LocalDateTime.now();
    }

    public synchronized void removeCartPayment(Cart cart, CartPayment payment) {
        cart.payments.remove(payment);
        cart.modified = LocalDateTime.now();
    }

    public synchronized void abandon(Cart cart) {
        cart.state = "Abandoned";
    }

    /**
     * Takes the total from the payments: gift cards of the site (each within its balance) and the
     * user's cards (charged through chargeCard, declined unless a test approved card payments).
     * Nothing is taken unless all of it can be.
     */
    public synchronized void pay(User user, int siteId, double total, List<CartPayment> payments) {
        double paid = 0;
        double byCard = 0;
        Map<GiftCard, Double> fromGiftCards = new HashMap<>();
        for (CartPayment p : payments) {
            if (p.amount < 0) throw new Refused("A payment amount is negative.");
            if ("GiftCard".equals(p.type)) {
                GiftCard card = giftCard(siteId, p.reference);
                if (card == null) throw new Refused("Gift card " + p.reference + " not found.");
                fromGiftCards.merge(card, p.amount, Double::sum);
                if (card.balance + 0.005 < fromGiftCards.get(card)) throw new Refused("The gift card's balance is too low.");
            } else {
                if (cardByToken(user, p.reference) == null) throw new Refused("The card is not known.");
                byCard += p.amount;
            }
            paid += p.amount;
        }
        if (paid + 0.005 < total) throw new Refused("The payments do not cover the total of " + total + ".");
        if (byCard > 0 && !chargeCard(byCard)) throw new Declined("The card payment was declined.");
        fromGiftCards.forEach((card, amount) -> card.balance = round(card.balance - amount));
    }

    /** Pays for the cart and gives the client what it holds: passes, and gift cards to the buyer. */
    public synchronized Cart checkout(Cart cart, User user) {
        if (cart.items.isEmpty()) throw new Refused("The cart is empty.");
        pay(user, cart.siteId, cartTotal(cart), cart.payments);
        Client client = addClientFor(cart.siteId, user);
        LocalDateTime now = LocalDateTime.now();
        for (CartLine line : cart.items) {
            Service service = serviceByProduct(cart.siteId, line.itemId);
            if (service != null) {
                sell(client, service, line.quantity, now);
                continue;
            }
            GiftCardProduct product = giftCardProduct(cart.siteId, line.itemId);
            for (int i = 0; i < line.quantity; i++) {
                GiftCard card = new GiftCard();
                card.number = String.valueOf(7000000000000L + nextId());
                card.siteId = cart.siteId;
                card.userId = user.id;
                card.balance = product.credit;
                card.purchasedInConsumerMode = true;
                giftCards.add(card);
            }
        }
        cart.state = "Finalized";
        cart.orderId = nextId();
        cart.modified = now;
        return cart;
    }

    /** Sells one of the service (a pricing option) to the user's client at the site, paid by the payments. */
    public synchronized SaleItem buySeries(User user, Service service, int siteId, List<CartPayment> payments) {
        pay(user, siteId, gross(service), payments);
        return sell(addClientFor(siteId, user), service, 1, LocalDateTime.now());
    }

    // ---- user action links

    public synchronized UserActionLink userActionLink(String guid) {
        return guid == null ? null : find(userActionLinks, l -> l.guid.equalsIgnoreCase(guid) && !l.used);
    }

    /** Joins the link's client record to the user (the link is used up). */
    public synchronized Client linkUserSite(UserActionLink link, User user) {
        Client client = client(link.siteId, link.clientId);
        if (client == null) throw new Refused("The studio client of the link no longer exists.");
        if (client.userId != 0 && client.userId != user.id) throw new Refused("The client record belongs to another account.");
        Client own = clientFor(link.siteId, user);
        if (own != null && own != client) throw new Refused("The account already has a client record at this studio.");
        client.userId = user.id;
        link.used = true;
        return client;
    }
}
