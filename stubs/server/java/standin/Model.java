// Stand-in for the studio servers (see StandInServer): the entities of their data.
package standin;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's entities: plain holders with public fields, read from seed.json by Gson
 * (field names = seed keys) and changed only through State's synchronized methods. Ids are unique
 * over both sites. Seed times are "dayOffset" (days from the server's start day) plus "HH:mm".
 */
public class Model {

    /** The owner (fma.customizations.ownerId) and the studios the app lists for it. */
    public static class Owner {
        public String id;
        public String name;
    }

    /** One studio: an engage gym (id) on one site of the studio software (siteId). */
    public static class Studio {
        public String id;
        public int siteId;
        public String name;
        public String country;
        public String state;
        /** The engage "contact" object (siteid/locationid are filled from the studio). */
        public JsonObject contact;
        /** The engage "settings" object; perkville_username/password here are plain text. */
        public JsonObject settings;
        public JsonObject liveEdit;
        public List<PromoGroup> promoGroups = new ArrayList<>();
        public List<Location> locations = new ArrayList<>();
        public List<Program> programs = new ArrayList<>();
        public List<Staff> staff = new ArrayList<>();
        public List<SessionType> sessionTypes = new ArrayList<>();
        public List<Resource> resources = new ArrayList<>();
        public List<ClassDescription> classDescriptions = new ArrayList<>();
        public List<ClassSchedule> classSchedules = new ArrayList<>();
        public List<Availability> availability = new ArrayList<>();
        public List<Service> services = new ArrayList<>();
        public List<PromoCode> promoCodes = new ArrayList<>();
        public List<Tab> tabs = new ArrayList<>();
        /** LocationMBOSettings children by name (ApptDirectConfirm, StudioLocale, ...). */
        public JsonObject mboSettings;
        public List<String> referralTypes = new ArrayList<>();
        public List<String> requiredFields = new ArrayList<>();
        public boolean liabilityEnabled;
        public String liabilityText;
        public List<String> cardTypes = new ArrayList<>();
        /** A card on file is required to book (GetStudioBillingInfoRequired's MISSING_BILLING_INFO). */
        public boolean billingInfoRequired;
        public List<Message> messages = new ArrayList<>();
        /** Gift cards the studio sells online (connect point of sale). */
        public List<GiftCardProduct> giftCardProducts = new ArrayList<>();
    }

    public static class PromoGroup {
        public long id;
        public String name;
        public List<Promo> promos = new ArrayList<>();
    }

    /** An engage promo: an image (url) that opens a link. */
    public static class Promo {
        public long id;
        public String title;
        public String url;
        public String link;
        public String flurryIdentifier;
    }

    public static class Location {
        public int id;
        public int siteId;
        public String name;
        public String address;
        public String address2;
        public String city;
        public String state;
        public String postalCode;
        public String country;
        public double latitude;
        public double longitude;
    }

    /** A program; scheduleType is "Class", "Enrollment" or "Appointment". */
    public static class Program {
        public int id;
        public String name;
        public String scheduleType;
    }

    public static class Staff {
        public long id;
        public String firstName;
        public String lastName;
        public String bio;
        public String imageUrl;

        public String name() {
            return firstName + " " + lastName;
        }
    }

    public static class SessionType {
        public int id;
        public String name;
        public int programId;
        /** Minutes. */
        public int defaultTimeLength;
    }

    public static class Resource {
        public int id;
        public String name;
    }

    public static class ClassDescription {
        public int id;
        public String name;
        public String description;
        public int programId;
        public int sessionTypeId;
    }

    /**
     * A class schedule: the classes of one description at one time on the given weekdays (1 =
     * Monday .. 7 = Sunday) from firstDay to lastDay (day offsets). For an enrollment program it is a
     * workshop the client enrolls in as a whole. taken = places booked by other clients in each
     * class, waitlistTaken = their waitlist entries.
     */
    public static class ClassSchedule {
        public int id;
        public int classDescriptionId;
        public long staffId;
        public int locationId;
        public int resourceId;
        public List<Integer> days = new ArrayList<>();
        public String startTime;
        public int minutes;
        public int firstDay;
        public int lastDay;
        public int maxCapacity;
        public int webCapacity;
        public int taken;
        public boolean waitlistAvailable;
        public int waitlistCapacity;
        public int waitlistTaken;
        /** When set, one class that starts this many minutes after the server starts (firstDay and startTime follow). */
        public Integer startsInMinutes;
        public List<String> enrolledClientIds = new ArrayList<>();
        // Filled by State from the day offsets:
        public transient LocalDateTime startDate;
        public transient LocalDateTime endDate;
    }

    /** One class (made by State from its schedule). */
    public static class ClassItem {
        public long id;
        public int siteId;
        public ClassSchedule schedule;
        public ClassDescription description;
        public LocalDateTime start;
        public LocalDateTime end;
        public long staffId;
        public int locationId;
        public int resourceId;
        public int maxCapacity;
        public int webCapacity;
        /** Places taken by clients not in the seed. */
        public int othersBooked;
        public int othersWaitlisted;
        public boolean canceled;
        public boolean substitute;

        public boolean isEnrollment(Studio studio) {
            for (Program p : studio.programs) {
                if (p.id == description.programId) return "Enrollment".equals(p.scheduleType);
            }
            return false;
        }
    }

    /** Times a staff member takes appointments of the given session types. */
    public static class Availability {
        public long staffId;
        public int locationId;
        public List<Integer> sessionTypeIds = new ArrayList<>();
        public List<Integer> days = new ArrayList<>();
        public String startTime;
        public String endTime;
        public int firstDay;
        public int lastDay;
    }

    public static class Appointment {
        public long id;
        public int siteId;
        public String clientId;
        public int sessionTypeId;
        public long staffId;
        public int locationId;
        public int resourceId;
        public LocalDateTime start;
        public LocalDateTime end;
        public String notes;
        /** "Booked", "Cancelled" or "LateCancelled". */
        public String status = "Booked";
    }

    /** A pricing option sold online. */
    public static class Service {
        public String id;
        public String name;
        public String description;
        public double price;
        public double onlinePrice;
        public double taxRate;
        public boolean taxIncluded;
        public int productId;
        public int categoryId;
        public int programId;
        public int count;
        /** Days the pass runs from the day of sale. */
        public int expirationDays;
        public int locationId;
        /** An intro offer's kind (CatalogItem: "NewConsumer", "NewAndReturningConsumer"), else null. */
        public String introOfferType;
    }

    /** A promotion code of the studio software (GetPromoForClientWithPromoCode). */
    public static class PromoCode {
        public String code;
        public int categoryId;
        public int productId;
        public int programId;
        public int supplierId;
        public double discAmt;
        public double discPerc;
    }

    /** A client-mode tab of the studio software; type reservation|appointment|enrollment|web. */
    public static class Tab {
        public int id;
        public String name;
        public List<Integer> programIds = new ArrayList<>();
        public String type;
        public String data;
    }

    /** A push message of a studio. */
    public static class Message {
        public long id;
        public String text;
        public boolean read;
    }

    /** A user of the connect login (e-mail + password). */
    public static class User {
        public int id;
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public boolean verified;
        public String gender;
        public String birthDate;
        public String address;
        public String city;
        public String state;
        public String postalCode;
        public String country;
        public String mobilePhone;
        public boolean emailOptIn;
        public String profileImageUrl;
        /** The id of the Facebook account linked to the user, or null. */
        public String facebookId;
        /** The cards the user stored for payments (billing info). */
        public List<UserCard> cards = new ArrayList<>();
    }

    /** A client of one site; userId links it to the connect user (0 = none). */
    public static class Client {
        public String id;
        public int siteId;
        public int userId;
        /** The client's own login at the studio (a subscriber login), or null. */
        public String username;
        public String password;
        public String firstName;
        public String middleName;
        public String lastName;
        public String email;
        public boolean emailOptIn;
        public String gender;
        public String birthDate;
        public String addressLine1;
        public String city;
        public String state;
        public String postalCode;
        public String country;
        public String mobilePhone;
        public String homePhone;
        public String workPhone;
        public String referredBy;
        public String emergencyContactInfoName;
        public String emergencyContactInfoPhone;
        public String emergencyContactInfoRelationship;
        public boolean liabilityRelease;
        public int homeLocationId;
        public Card card;
        public double accountBalance;
        public List<ClientService> services = new ArrayList<>();
    }

    /** A stored card: only what the studio keeps of it. */
    public static class Card {
        public String cardType;
        public String lastFour;
        public String expMonth;
        public String expYear;
        public String cardHolder;
        public String address;
        public String city;
        public String postalCode;
    }

    /** A pass the client bought (or was given): counts of a program's visits. */
    public static class ClientService {
        public long id;
        public String serviceId;
        public String name;
        public int programId;
        public int count;
        public int remaining;
        public transient LocalDateTime paymentDate;
        public transient LocalDateTime activeDate;
        public transient LocalDateTime expirationDate;
    }

    /** A visit: a booked class or appointment of a client. */
    public static class Visit {
        public long id;
        public int siteId;
        public String clientId;
        public long classId;
        public long appointmentId;
        public String name;
        public LocalDateTime start;
        public LocalDateTime end;
        public long staffId;
        public int locationId;
        public boolean signedIn;
        public boolean lateCancelled;
        /** The client service paying for it, 0 = unpaid. */
        public long clientServiceId;
    }

    public static class WaitlistEntry {
        public long id;
        public int siteId;
        public String clientId;
        public long classId;
        public LocalDateTime added;
    }

    /** One sold line of a sale. */
    public static class SaleItem {
        public long id;
        public int siteId;
        public String clientId;
        public LocalDateTime saleDateTime;
        public String serviceId;
        public String description;
        public int quantity;
        public double price;
        public double amountPaid;
    }

    public static class Token {
        public String accessToken;
        public String refreshToken;
        /** 0 = anonymous (client credentials only). */
        public int userId;
        public long expiresAt;
        /** An app token of the engage API account (may create users from studio clients). */
        public boolean engage;
        /** For a subscriber token: the studio client it proves (siteId, clientId), else null. */
        public String clientId;
        public int siteId;
    }

    /** A Facebook login the stand-in knows: its access token and the profile Facebook gives. */
    public static class FacebookAccount {
        public String id;
        public String token;
        public String email;
        public String firstName;
        public String lastName;
    }

    /** An e-mail the server sent (verification link, password reset). */
    public static class Mail {
        public String to;
        public String subject;
        public LocalDateTime sent;
    }

    public static class Device {
        public String gymId;
        public String clientId;
        public String deviceId;
    }

    public static class Country {
        public int id;
        public String code;
        public String name;
        public List<Province> provinces = new ArrayList<>();
    }

    public static class Province {
        public int id;
        public String code;
        public String name;
    }

    /** A Perkville business: its API login and perks. */
    public static class PerkvilleBusiness {
        public int id;
        public String username;
        public String password;
        public List<Perk> perks = new ArrayList<>();
        public List<PerkvilleConnection> connections = new ArrayList<>();
        public List<Voucher> vouchers = new ArrayList<>();
    }

    /** type EARN or REDEEM. */
    public static class Perk {
        public int id;
        public String title;
        public String description;
        public int points;
        public String type;
    }

    public static class PerkvilleConnection {
        public String email;
        public String firstName;
        public String lastName;
        public String locationId;
        public boolean active;
        public int balance;
    }

    public static class Voucher {
        public String voucherCode;
        public String email;
        public int perkId;
        public String perkTitle;
        public String locationName;
        public String expireDate;
        public String voucherStatus;
        public String finePrint;
    }

    /**
     * A card the payment system keeps for a user: its billing info and the token payments name it
     * by. userId is set for cards stored for one sale only (TemporaryStore).
     */
    public static class UserCard {
        public long id;
        public int userId;
        public String token;
        public String cardType;
        public String lastFour;
        public String expMonth;
        public String expYear;
        public String billingName;
        public String streetAddress;
        public String city;
        public String state;
        public String country;
        public String postalCode;
    }

    /** A gift card the studio sells online: its catalog item id and the credit it gives. */
    public static class GiftCardProduct {
        public int id;
        public String name;
        public String description;
        public double credit;
    }

    /** An issued gift card of a site, held by a user (0 = none), with what is left on it. */
    public static class GiftCard {
        public String number;
        public int siteId;
        public int userId;
        public double balance;
        /** Bought through the app rather than at the studio. */
        public boolean purchasedInConsumerMode;
    }

    /** A catalog search of the point of sale: the catalog item ids it found. */
    public static class CatalogSearch {
        public long id;
        public int siteId;
        public List<Integer> itemIds = new ArrayList<>();
    }

    /** A user's cart at a site; state Active until it is Finalized (checked out) or Abandoned. */
    public static class Cart {
        public String id;
        public int siteId;
        public int userId;
        public String state = "Active";
        public LocalDateTime created;
        public LocalDateTime modified;
        public List<CartLine> items = new ArrayList<>();
        public List<CartPayment> payments = new ArrayList<>();
        public long orderId;
    }

    /** A catalog item (a service's productId or a gift card product's id) in a cart. */
    public static class CartLine {
        public String id;
        public int itemId;
        public int quantity;
    }

    /** A payment applied to a cart: a card (by token) or a gift card (by number), with its amount. */
    public static class CartPayment {
        public String id;
        /** "CreditCard" or "GiftCard". */
        public String type;
        public String reference;
        public double amount;
    }

    /** A link e-mailed to a studio client to join its client record to their connect user. */
    public static class UserActionLink {
        public String guid;
        public String actionType;
        public int siteId;
        public String clientId;
        public String email;
        public boolean used;
    }
}
