/*
 * Turns model elements of SOAP replies into model objects. Each public constant is an
 * ElementReader that creates one object and fills it from same-named child elements through the
 * static helpers of BaseMindBodyResponseParser. Nested objects are read by calling the other
 * readers on a child element, and CLASS_DATA and CLASS_SCHEDULE reuse CLIENT and VISIT through
 * list(). Missing or empty children come back null from the helpers, though some properties get
 * fixed fallbacks instead. Non-numeric text in a numeric child, or a malformed date, throws and
 * fails the whole parse.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.LiabilityInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOPromo;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Resource;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;

import org.w3c.dom.Element;

import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.bool;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.boolOr;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.child;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.date;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.doubleValue;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.intOr;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.integer;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.list;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.longOr;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.longValue;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.strings;
import static com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser.text;

/**
 * Readers of the model objects in SOAP replies. Each model is an element whose children are
 * named after its properties (see stubs/server/SOAP.md); a missing child leaves the property
 * unset, and a missing element gives null.
 */
public class XmlModelReader {

    public static final BaseMindBodyResponseParser.ElementReader<Location> LOCATION =
            new BaseMindBodyResponseParser.ElementReader<Location>() {
        @Override
        public Location read(Element e) {
            // LOCATION, STAFF, SESSION_TYPE, CLASS_DESCRIPTION, RESOURCE, CLIENT_CREDIT_CARD and
            // CLIENT return null for a null element, so they can be applied directly to child(),
            // which yields null for an absent child.
            if (e == null) {
                return null;
            }
            Location location = new Location();
            location.setId(integer(e, "ID"));
            location.setSiteId(integer(e, "SiteID"));
            location.setName(text(e, "Name"));
            location.setAddress(text(e, "Address"));
            location.setAddress2(text(e, "Address2"));
            // Latitude and Longitude go through Double.valueOf, which accepts text such as 12.5
            // and throws on non-numeric text.
            location.setLatitude(doubleValue(e, "Latitude"));
            location.setLongitude(doubleValue(e, "Longitude"));
            return location;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<Staff> STAFF =
            new BaseMindBodyResponseParser.ElementReader<Staff>() {
        @Override
        public Staff read(Element e) {
            if (e == null) {
                return null;
            }
            Staff staff = new Staff();
            // A missing ID gives 0 instead of null; longOr still throws on non-numeric text.
            staff.setId(longOr(e, "ID", 0));
            staff.setName(text(e, "Name"));
            staff.setFirstName(text(e, "FirstName"));
            staff.setLastName(text(e, "LastName"));
            staff.setBio(text(e, "Bio"));
            staff.setImageUrl(text(e, "ImageURL"));
            return staff;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<SessionType> SESSION_TYPE =
            new BaseMindBodyResponseParser.ElementReader<SessionType>() {
        @Override
        public SessionType read(Element e) {
            if (e == null) {
                return null;
            }
            SessionType sessionType = new SessionType();
            // Same fallback as STAFF: an absent ID gives 0, while DefaultTimeLength stays null
            // when absent.
            sessionType.setId(intOr(e, "ID", 0));
            sessionType.setName(text(e, "Name"));
            sessionType.setDefaultTimeLength(integer(e, "DefaultTimeLength"));
            return sessionType;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<ClassDescription> CLASS_DESCRIPTION =
            new BaseMindBodyResponseParser.ElementReader<ClassDescription>() {
        @Override
        public ClassDescription read(Element e) {
            if (e == null) {
                return null;
            }
            ClassDescription description = new ClassDescription();
            description.setId(integer(e, "ID"));
            description.setName(text(e, "Name"));
            description.setDescription(text(e, "Description"));
            // A ClassDescription without a SessionType child gets a null session type through the
            // null guard in SESSION_TYPE.
            description.setSessionType(SESSION_TYPE.read(child(e, "SessionType")));
            return description;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<Resource> RESOURCE =
            new BaseMindBodyResponseParser.ElementReader<Resource>() {
        @Override
        public Resource read(Element e) {
            if (e == null) {
                return null;
            }
            Resource resource = new Resource();
            resource.setId(integer(e, "ID"));
            resource.setName(text(e, "Name"));
            return resource;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<ClientCreditCard> CLIENT_CREDIT_CARD =
            new BaseMindBodyResponseParser.ElementReader<ClientCreditCard>() {
        @Override
        public ClientCreditCard read(Element e) {
            if (e == null) {
                return null;
            }
            ClientCreditCard card = new ClientCreditCard();
            // Every card value is kept as trimmed text, including LastFour and the expiry, so a
            // leading zero such as in a month of 03 is kept.
            card.setCardType(text(e, "CardType"));
            card.setLastFour(text(e, "LastFour"));
            card.setExpMonth(text(e, "ExpMonth"));
            card.setExpYear(text(e, "ExpYear"));
            card.setCardHolder(text(e, "CardHolder"));
            card.setAddress(text(e, "Address"));
            card.setCity(text(e, "City"));
            card.setPostalCode(text(e, "PostalCode"));
            return card;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<Client> CLIENT =
            new BaseMindBodyResponseParser.ElementReader<Client>() {
        @Override
        public Client read(Element e) {
            if (e == null) {
                return null;
            }
            Client client = new Client();
            // The client id is read as text, not as a number, matching the String client id the
            // waitlist request sends.
            client.setId(text(e, "ID"));
            client.setFirstName(text(e, "FirstName"));
            client.setMiddleName(text(e, "MiddleName"));
            client.setLastName(text(e, "LastName"));
            client.setEmail(text(e, "Email"));
            // EmailOptIn is kept as raw text rather than parsed with bool.
            client.setEmailOptIn(text(e, "EmailOptIn"));
            client.setGender(text(e, "Gender"));
            // BirthDate must match DATE_TIME_FORMAT including the time part; a date-only value
            // throws and fails the parse.
            client.setBirthDate(date(e, "BirthDate"));
            client.setAddressLine1(text(e, "AddressLine1"));
            client.setCity(text(e, "City"));
            client.setState(text(e, "State"));
            client.setPostalCode(text(e, "PostalCode"));
            client.setCountry(text(e, "Country"));
            client.setMobilePhone(text(e, "MobilePhone"));
            client.setHomePhone(text(e, "HomePhone"));
            client.setWorkPhone(text(e, "WorkPhone"));
            client.setReferredBy(text(e, "ReferredBy"));
            client.setEmergencyContactInfoName(text(e, "EmergencyContactInfoName"));
            client.setEmergencyContactInfoPhone(text(e, "EmergencyContactInfoPhone"));
            client.setEmergencyContactInfoRelationship(text(e, "EmergencyContactInfoRelationship"));
            // bool maps only true, in any letter case, to true; any other text such as 1 becomes
            // false, and an absent child stays null.
            client.setLiabilityRelease(bool(e, "LiabilityRelease"));
            client.setHomeLocation(LOCATION.read(child(e, "HomeLocation")));
            client.setClientCreditCard(CLIENT_CREDIT_CARD.read(child(e, "ClientCreditCard")));
            // An absent or empty AccountBalance becomes 0, so the setter never receives null;
            // non-numeric text still throws.
            Double balance = doubleValue(e, "AccountBalance");
            client.setAccountBalance(balance != null ? balance : 0);
            client.setAction(text(e, "Action"));
            // Reads the texts of the children of Messages; an absent Messages gives an empty list.
            client.setMessages(strings(e, "Messages"));
            return client;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<Visit> VISIT =
            new BaseMindBodyResponseParser.ElementReader<Visit>() {
        @Override
        public Visit read(Element e) {
            // VISIT has no null guard, unlike the readers above. Given null, every lookup finds
            // nothing, so it returns a Visit with ID 0 and Confirmed true. Through list() it only
            // receives real elements.
            Visit visit = new Visit();
            visit.setId(longOr(e, "ID", 0));
            // ClassID and AppointmentID stay null when absent; VisitsFilter treats null and 0
            // alike as no class or no appointment.
            visit.setClassID(integer(e, "ClassID"));
            visit.setAppointmentID(integer(e, "AppointmentID"));
            visit.setName(text(e, "Name"));
            visit.setStartDateTime(date(e, "StartDateTime"));
            visit.setEndDateTime(date(e, "EndDateTime"));
            visit.setStaff(STAFF.read(child(e, "Staff")));
            visit.setLocation(LOCATION.read(child(e, "Location")));
            visit.setSignedIn(bool(e, "SignedIn"));
            // A visit without Confirmed counts as confirmed, the opposite of WAITLIST_ENTRY, whose
            // default is false.
            visit.setConfirmed(boolOr(e, "Confirmed", true));
            return visit;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<WaitlistEntry> WAITLIST_ENTRY =
            new BaseMindBodyResponseParser.ElementReader<WaitlistEntry>() {
        @Override
        public WaitlistEntry read(Element e) {
            WaitlistEntry entry = new WaitlistEntry();
            // ID stays null when absent, whereas Position falls back to 0.
            entry.setID(longValue(e, "ID"));
            entry.setClassID(integer(e, "ClassID"));
            entry.setPosition(intOr(e, "Position", 0));
            entry.setConfirmed(boolOr(e, "Confirmed", false));
            entry.setName(text(e, "Name"));
            entry.setStartDateTime(date(e, "StartDateTime"));
            entry.setEndDateTime(date(e, "EndDateTime"));
            entry.setStaff(STAFF.read(child(e, "Staff")));
            entry.setLocation(LOCATION.read(child(e, "Location")));
            return entry;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<ClassData> CLASS_DATA =
            new BaseMindBodyResponseParser.ElementReader<ClassData>() {
        @Override
        public ClassData read(Element e) {
            // Every capacity and booking count here is a nullable Integer, so a missing value is
            // null rather than 0.
            ClassData data = new ClassData();
            data.setId(integer(e, "ID"));
            data.setClassScheduleId(integer(e, "ClassScheduleID"));
            data.setStartDateTime(date(e, "StartDateTime"));
            data.setEndDateTime(date(e, "EndDateTime"));
            data.setLocation(LOCATION.read(child(e, "Location")));
            data.setClassDescription(CLASS_DESCRIPTION.read(child(e, "ClassDescription")));
            data.setStaff(STAFF.read(child(e, "Staff")));
            data.setResource(RESOURCE.read(child(e, "Resource")));
            data.setMaxCapacity(integer(e, "MaxCapacity"));
            data.setWebCapacity(integer(e, "WebCapacity"));
            data.setTotalBooked(integer(e, "TotalBooked"));
            data.setWebBooked(integer(e, "WebBooked"));
            data.setTotalBookedWaitlist(integer(e, "TotalBookedWaitlist"));
            data.setSemesterId(integer(e, "SemesterID"));
            // The Is flags and the others below use bool, so each stays null when absent instead
            // of taking a default.
            data.setIsCanceled(bool(e, "IsCanceled"));
            data.setIsAvailable(bool(e, "IsAvailable"));
            data.setIsWaitlistAvailable(bool(e, "IsWaitlistAvailable"));
            data.setActive(bool(e, "Active"));
            data.setIsEnrolled(bool(e, "IsEnrolled"));
            data.setHideCancel(bool(e, "HideCancel"));
            data.setSubstitute(bool(e, "Substitute"));
            data.setAction(text(e, "Action"));
            data.setMessages(strings(e, "Messages"));
            // The nested Clients and Visits lists are read with CLIENT and VISIT and are empty,
            // not null, when absent.
            data.setClients(list(e, "Clients", CLIENT));
            data.setVisits(list(e, "Visits", VISIT));
            return data;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<ClassSchedule> CLASS_SCHEDULE =
            new BaseMindBodyResponseParser.ElementReader<ClassSchedule>() {
        @Override
        public ClassSchedule read(Element e) {
            ClassSchedule schedule = new ClassSchedule();
            schedule.setId(integer(e, "ID"));
            schedule.setClassDescription(CLASS_DESCRIPTION.read(child(e, "ClassDescription")));
            schedule.setStaff(STAFF.read(child(e, "Staff")));
            schedule.setLocation(LOCATION.read(child(e, "Location")));
            schedule.setStartDate(date(e, "StartDate"));
            schedule.setEndDate(date(e, "EndDate"));
            // StartTime and EndTime also go through date, so they need the full date-and-time
            // form; a bare time throws.
            schedule.setStartTime(date(e, "StartTime"));
            schedule.setEndTime(date(e, "EndTime"));
            schedule.setIsAvailable(bool(e, "IsAvailable"));
            // Each weekday flag defaults to false, so a schedule with no day elements has every
            // day flag false.
            schedule.setDaySunday(boolOr(e, "DaySunday", false));
            schedule.setDayMonday(boolOr(e, "DayMonday", false));
            schedule.setDayTuesday(boolOr(e, "DayTuesday", false));
            schedule.setDayWednesday(boolOr(e, "DayWednesday", false));
            schedule.setDayThursday(boolOr(e, "DayThursday", false));
            schedule.setDayFriday(boolOr(e, "DayFriday", false));
            schedule.setDaySaturday(boolOr(e, "DaySaturday", false));
            schedule.setClients(list(e, "Clients", CLIENT));
            schedule.setMessages(strings(e, "Messages"));
            return schedule;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<Appointment> APPOINTMENT =
            new BaseMindBodyResponseParser.ElementReader<Appointment>() {
        @Override
        public Appointment read(Element e) {
            Appointment appointment = new Appointment();
            // No appointment id is read from the reply; only session type, staff, location, times
            // and notes are filled.
            appointment.setSessionType(SESSION_TYPE.read(child(e, "SessionType")));
            appointment.setStaff(STAFF.read(child(e, "Staff")));
            appointment.setLocation(LOCATION.read(child(e, "Location")));
            appointment.setStartDateTime(date(e, "StartDateTime"));
            appointment.setEndDateTime(date(e, "EndDateTime"));
            appointment.setNotes(text(e, "Notes"));
            return appointment;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<Time> TIME =
            new BaseMindBodyResponseParser.ElementReader<Time>() {
        @Override
        public Time read(Element e) {
            Time time = new Time();
            // A missing DateTime stays null, and a missing Staff gives null through the guard in
            // STAFF.
            time.setDateTime(date(e, "DateTime"));
            time.setStaff(STAFF.read(child(e, "Staff")));
            return time;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<Program> PROGRAM =
            new BaseMindBodyResponseParser.ElementReader<Program>() {
        @Override
        public Program read(Element e) {
            Program program = new Program();
            // Only the program ID is read, and it is 0 when absent.
            program.setId(intOr(e, "ID", 0));
            return program;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<ClientService> CLIENT_SERVICE =
            new BaseMindBodyResponseParser.ElementReader<ClientService>() {
        @Override
        public ClientService read(Element e) {
            ClientService service = new ClientService();
            service.setName(text(e, "Name"));
            service.setPaymentDate(date(e, "PaymentDate"));
            service.setActiveDate(date(e, "ActiveDate"));
            service.setExpirationDate(date(e, "ExpirationDate"));
            service.setCount(integer(e, "Count"));
            service.setRemaining(integer(e, "Remaining"));
            // Count and Remaining stay null when absent, while Current defaults to false.
            service.setCurrent(boolOr(e, "Current", false));
            return service;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<SaleItem> SALE_ITEM =
            new BaseMindBodyResponseParser.ElementReader<SaleItem>() {
        @Override
        public SaleItem read(Element e) {
            SaleItem item = new SaleItem();
            // The ID stays null when absent; Price and AmountPaid are parsed with Double.valueOf,
            // e.g. 19.99, rather than into a decimal type.
            item.setId(longValue(e, "ID"));
            item.setSaleDateTime(date(e, "SaleDateTime"));
            item.setDescription(text(e, "Description"));
            item.setQuantity(integer(e, "Quantity"));
            item.setPrice(doubleValue(e, "Price"));
            item.setAmountPaid(doubleValue(e, "AmountPaid"));
            return item;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<MBOPromo> MBO_PROMO =
            new BaseMindBodyResponseParser.ElementReader<MBOPromo>() {
        @Override
        public MBOPromo read(Element e) {
            MBOPromo promo = new MBOPromo();
            promo.setPromotionCode(text(e, "PromotionCode"));
            // The id fields use longValue and stay null when absent; DiscAmt and DiscPerc are read
            // as Doubles the same way.
            promo.setCategoryID(longValue(e, "CategoryID"));
            promo.setProductID(longValue(e, "ProductID"));
            promo.setProgramID(longValue(e, "ProgramID"));
            promo.setSupplierID(longValue(e, "SupplierID"));
            promo.setDiscAmt(doubleValue(e, "DiscAmt"));
            promo.setDiscPerc(doubleValue(e, "DiscPerc"));
            return promo;
        }
    };

    public static final BaseMindBodyResponseParser.ElementReader<MBOTab> MBO_TAB =
            new BaseMindBodyResponseParser.ElementReader<MBOTab>() {
        @Override
        public MBOTab read(Element e) {
            MBOTab tab = new MBOTab();
            tab.setTabID(intOr(e, "TabID", 0));
            tab.setName(text(e, "Name"));
            // ProgramIDs is kept as raw text and is not split into ids here.
            tab.setProgramIDs(text(e, "ProgramIDs"));
            tab.setIsAppointment(boolOr(e, "IsAppointment", false));
            tab.setIsEnrollment(boolOr(e, "IsEnrollment", false));
            tab.setIsReservation(boolOr(e, "IsReservation", false));
            tab.setData(text(e, "Data"));
            return tab;
        }
    };

    /**
     * An alert whose type the app does not know gets a null type.
     */
    public static final BaseMindBodyResponseParser.ElementReader<ClientAlert> CLIENT_ALERT =
            new BaseMindBodyResponseParser.ElementReader<ClientAlert>() {
        @Override
        public ClientAlert read(Element e) {
            ClientAlert alert = new ClientAlert();
            String type = text(e, "Type");
            // The Type text must equal an enum constant name exactly, letter case included, and a
            // missing Type is null and matches nothing; the loop visits every constant, but enum
            // names are unique, so at most one sets the type.
            for (ClientAlert.ClientAlertType alertType : ClientAlert.ClientAlertType.values()) {
                if (alertType.name().equals(type)) {
                    alert.setType(alertType);
                }
            }
            return alert;
        }
    };

    /**
     * Unlike the reader constants this is a plain method; it returns null for a null element, and
     * Enabled defaults to false.
     */
    public static LiabilityInfo readLiabilityInfo(Element e) {
        if (e == null) {
            return null;
        }
        LiabilityInfo info = new LiabilityInfo();
        info.setEnabled(boolOr(e, "Enabled", false));
        info.setLiabilityCopy(text(e, "LiabilityCopy"));
        return info;
    }

    public static LocationMBOSettings readLocationMBOSettings(Element e) {
        if (e == null) {
            return null;
        }
        LocationMBOSettings settings = new LocationMBOSettings();
        settings.setApptDirectConfirm(boolOr(e, "ApptDirectConfirm", false));
        settings.setSubsInRed(boolOr(e, "SubsInRed", false));
        settings.setStudioLocale(text(e, "StudioLocale"));
        // UseRegionCurrency is read as an Integer, not a flag, and stays null when absent, while
        // the two flags above default to false.
        settings.setUseRegionCurrency(integer(e, "UseRegionCurrency"));
        settings.setLocationCountryCode(text(e, "LocationCountryCode"));
        settings.setStudioCountryCode(text(e, "StudioCountryCode"));
        return settings;
    }
}
