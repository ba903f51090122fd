/*
 * Static helpers that turn booking data from several sources into the app's domain objects and
 * derive display values from appointment statuses. Three converters build a FavoriteClass or
 * Enrollment field by field from a visit record, attaching a Location, an optional instructor and
 * assistants, a Room and a Status, and then linking the source visit. The class-data converter
 * reads a different model and sets the Status from a class-state enum. Visit and appointment types
 * are converted to each other by a JSON round trip. The only shared state is a country-to-Locale
 * map that is filled on first use.
 */
package com.galrelor.connect.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.WaitlistEntry;
import com.galrelor.connect.utils.time.FastDateFormat;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.AppointmentStatus;
import com.galrelor.domain.AppointmentTypeVisit;
import com.galrelor.domain.AppointmentVisit;
import com.galrelor.domain.BaseVisit;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.ClassTypeVisit;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Location;
import com.galrelor.domain.Room;
import com.galrelor.domain.Staff;
import com.galrelor.domain.Status;
import com.galrelor.domain.Visit;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import timber.log.Timber;

public class DomainObjectUtils {

    /**
     * Stays null until the first getLocaleFromCountryCode call, which fills it once and reuses it
     * afterwards; keys are country codes upper-cased with Locale.US.
     */
    private static Map<String, Locale> COUNTRY_TO_LOCALE_MAP;

    /**
     * Copies a booked or waitlisted Visit into a FavoriteClass for display; the Status is taken
     * from the visit itself, not from any live class state.
     */
    public static FavoriteClass convertVisitToFavoriteClass(Visit visit) {
        FavoriteClass favoriteClass = new FavoriteClass();
        Location classLocation = new Location();
        Staff classInstructor = new Staff();
        Staff classAssistant1 = null;
        Staff classAssistant2 = null;

        Status status = new Status();
        classLocation.setName(visit.getLocationName());
        classLocation.setSiteLocationId(visit.getSiteLocationId());
        classLocation.setSiteId(visit.getSiteId());
        classLocation.setStudioName(visit.getSiteName());
        classLocation.setId(visit.getMasterLocationId());
        favoriteClass.setLocation(classLocation);

        favoriteClass.setWaitlistPosition(visit.getWaitlistPosition());
        favoriteClass.setWaitlistID(visit.getWaitlistID());

        // A staff id of 0 is treated as "no instructor", so the Staff built above is dropped and
        // the favorite's staff is left unset.
        if (visit.getStaffId() != 0) {
            classInstructor.setId(visit.getStaffId());
            classInstructor.setFirstName(visit.getStaffFirstName());
            classInstructor.setLastName(visit.getStaffLastName());
            classInstructor.setBio(visit.getStaffBio());
            classInstructor.setImageUrl(visit.getStaffImageUrl());
            favoriteClass.setStaff(classInstructor);
        }

        // An assistant is created only when both first and last name are present; a visit with
        // just one of the two names gets no assistant entry.
        if (visit.getAssistantFirstName() != null && visit.getAssistantLastName() != null) {
            classAssistant1 = new Staff();
            classAssistant1.setFirstName(visit.getAssistantFirstName());
            classAssistant1.setLastName(visit.getAssistantLastName());
            classAssistant1.setId(visit.getAssistantId());
        }

        if (visit.getAssistant2FirstName() != null && visit.getAssistant2LastName() != null) {
            classAssistant2 = new Staff();
            classAssistant2.setFirstName(visit.getAssistant2FirstName());
            classAssistant2.setLastName(visit.getAssistant2LastName());
            classAssistant2.setId(visit.getAssistant2Id());
        }

        // Stays null when neither assistant exists; otherwise it holds one or two entries, with
        // assistant 1 first. For example, only assistant 2 present gives a one-element array
        // holding assistant 2.
        Staff[] classAssistants = null;
        if (classAssistant1 != null && classAssistant2 != null) {
            classAssistants = new Staff[]{classAssistant1, classAssistant2};
        } else if (classAssistant1 != null && classAssistant2 == null) {
            classAssistants = new Staff[]{classAssistant1};
        } else if (classAssistant1 == null && classAssistant2 != null) {
            classAssistants = new Staff[]{classAssistant2};
        }
        favoriteClass.setAssistants(classAssistants);

        // The visit carries only a room name, so the Room gets id 0; a null or empty name leaves
        // the room unset.
        if (visit.getRoomName() != null && !visit.getRoomName().isEmpty()) {
            favoriteClass.setRoom(new Room(0, visit.getRoomName()));
        }

        // A site visit id of -1 is mapped to the waitlist status (13); any other id, including 0,
        // is mapped to Booked (2).
        if (visit.getSiteVisitId() == -1) {
            status.setId(13);
            status.setStatus("Client on waitlist");
        } else {
            status.setId(2);
            status.setStatus("Booked");
        }


        favoriteClass.setStatus(status);

        favoriteClass.setName(visit.getClassName());

        favoriteClass.setStartTime(visit.getStartTimeString());
        favoriteClass.setEndTime(visit.getEndTimeString());
        favoriteClass.setDescription(visit.getClassDescription());
        favoriteClass.setDate(visit.getDateString());
        favoriteClass.setPrerequisiteNotes(visit.getClassPreReqNotes());

        // Wraps the same Visit instance that was passed in, so later changes to that visit show
        // through the favorite.
        favoriteClass.setVisits(new Visit[]{visit});
        favoriteClass.setCapacity(visit.getCapacity());
        favoriteClass.setNumberRegistered(visit.getNumberRegistered());
        favoriteClass.setFromVisit(true);
        return favoriteClass;
    }

    /**
     * Same mapping as convertVisitToFavoriteClass, but it reads public fields of a ClassTypeVisit
     * and returns the FavoriteClass as a ClassTypeObject. Capacity and number registered are not
     * copied here. The class type id and description id are copied, which the Visit-based
     * converter does not do.
     */
    public static ClassTypeObject convertVisitToClassTypeObject(ClassTypeVisit visit) {
        FavoriteClass favoriteClass = new FavoriteClass();
        Location classLocation = new Location();
        Staff classInstructor = new Staff();
        Staff classAssistant1 = null;
        Staff classAssistant2 = null;

        Status status = new Status();
        classLocation.setName(visit.LocationName);
        classLocation.setSiteLocationId(visit.SiteLocationID);
        classLocation.setSiteId(visit.SiteID);
        classLocation.setStudioName(visit.SiteName);
        classLocation.setId(visit.MasterLocationID);
        favoriteClass.setLocation(classLocation);

        favoriteClass.setWaitlistPosition(visit.WaitlistPosition);
        favoriteClass.setWaitlistID(visit.WaitlistID);

        if (visit.StaffID != 0) {
            classInstructor.setId(visit.StaffID);
            classInstructor.setFirstName(visit.StaffFirstName);
            classInstructor.setLastName(visit.StaffLastName);
            classInstructor.setBio(visit.StaffBio);
            classInstructor.setImageUrl(visit.StaffImageUrl);
            favoriteClass.setStaff(classInstructor);
        }

        if (visit.AssistantFirstName != null && visit.AssistantLastName != null) {
            classAssistant1 = new Staff();
            classAssistant1.setFirstName(visit.AssistantFirstName);
            classAssistant1.setLastName(visit.AssistantLastName);
            classAssistant1.setId(visit.AssistantID);
        }

        if (visit.Assistant2FirstName != null && visit.Assistant2LastName != null) {
            classAssistant2 = new Staff();
            classAssistant2.setFirstName(visit.Assistant2FirstName);
            classAssistant2.setLastName(visit.Assistant2LastName);
            classAssistant2.setId(visit.Assistant2ID);
        }

        Staff[] classAssistants = null;
        if (classAssistant1 != null && classAssistant2 != null) {
            classAssistants = new Staff[]{classAssistant1, classAssistant2};
        } else if (classAssistant1 != null && classAssistant2 == null) {
            classAssistants = new Staff[]{classAssistant1};
        } else if (classAssistant1 == null && classAssistant2 != null) {
            classAssistants = new Staff[]{classAssistant2};
        }
        favoriteClass.setAssistants(classAssistants);

        if (visit.RoomName != null && !visit.RoomName.isEmpty()) {
            favoriteClass.setRoom(new Room(0, visit.RoomName));
        }

        if (visit.SiteVisitID == -1) {
            status.setId(13);
            status.setStatus("Client on waitlist");
        } else {
            status.setId(2);
            status.setStatus("Booked");
        }


        favoriteClass.setStatus(status);

        favoriteClass.setName(visit.ClassName);

        favoriteClass.setStartTime(visit.StartTime);
        favoriteClass.setEndTime(visit.EndTime);
        favoriteClass.setDescription(visit.ClassDescription);
        favoriteClass.setDate(visit.Date);
        favoriteClass.setPrerequisiteNotes(visit.ClassPreReqNotes);

        // The linked visit is a new Visit made by a JSON round trip of the input, not the input
        // object itself.
        favoriteClass.setVisits(new Visit[]{convertToVisit(visit)});
        favoriteClass.setFromVisit(true);
        favoriteClass.setClassTypeId(visit.ClassTypeId);
        favoriteClass.setClassDescriptionId(visit.ClassDescriptionId);
        return favoriteClass;
    }

    /**
     * Builds a ClassTypeObject from the schedule model's ClassData. The status comes from the
     * waitlist entry or the class state, and the times come from formatting Date values.
     */
    public static ClassTypeObject convertClassDataToClassTypeObject(ClassData classData) {
        FavoriteClass favoriteClass = new FavoriteClass();
        Location classLocation = new Location();
        Staff classInstructor = new Staff();

        Status status = new Status();
        // The model location's own id becomes the site location id; studio name and master
        // location id are left unset.
        com.weldaza.fma.model.Location classDataLocation = classData.getLocation();
        classLocation.setName(classDataLocation.getName());
        classLocation.setSiteLocationId(classDataLocation.getId());
        classLocation.setSiteId(classDataLocation.getSiteId());
        favoriteClass.setLocation(classLocation);

        if (classData.getStaff() != null) {
            com.weldaza.fma.model.Staff classDataStaff = classData.getStaff();
            classInstructor.setId(classDataStaff.getId());
            classInstructor.setFirstName(classDataStaff.getFirstName());
            classInstructor.setLastName(classDataStaff.getLastName());
            classInstructor.setBio(classDataStaff.getBio());
            classInstructor.setImageUrl(classDataStaff.getImageUrl());
            favoriteClass.setStaff(classInstructor);
        }

        // Unlike the visit-based converters, the Room here keeps the resource's real id, narrowed
        // to int.
        if (classData.getResource() != null) {
            favoriteClass.setRoom(new Room(classData.getResource().getId().intValue(), classData.getResource().getName()));
        }

        // A waitlist entry takes priority over the class state: a waitlisted client gets status 13
        // even if the class is also reserved or full.
        if (classData.getWaitlistEntry() != null) {
            status.setId(13);
            status.setStatus("Client on waitlist");
            WaitlistEntry classDataWaitlistEntry = classData.getWaitlistEntry();
            favoriteClass.setWaitlistID(classDataWaitlistEntry.getID().intValue());
        } else {
            // Maps each class state to a status id and text. For example, FULL gives 5 "Class
            // Full", and both CANCELED and NOT_AVAILABLE give 9 "Unavailable".
            switch (classData.getClassState()) {
                case RESERVED:
                    status.setId(2);
                    status.setStatus("Booked");
                    break;

                case HAS_WAITLIST:
                    status.setId(6);
                    status.setStatus("Can add to waitlist");
                    break;

                case FULL:
                    status.setId(5);
                    status.setStatus("Class Full");
                    break;

                case AVAILABLE:
                    status.setId(1);
                    status.setStatus("Bookable");
                    break;

                case CANCELED:
                case NOT_AVAILABLE:
                    status.setId(9);
                    status.setStatus("Unavailable");
                    break;

                // Any class state not listed above falls back to id 11.
                default:
                    status.setId(11);
                    status.setStatus("Online booking not available");
                    break;
            }
        }

        favoriteClass.setStatus(status);

        favoriteClass.setName(classData.getClassDescription().getName());

        // Start and end are formatted as times only, and the calendar date is taken from the start
        // alone, so a class that ends on the next day keeps the start's date.
        String startTime = TimeUtils.TIME_FORMAT.format(classData.getStartDateTime());
        String endTime = TimeUtils.TIME_FORMAT.format(classData.getEndDateTime());

        String classDate = TimeUtils.CALENDAR_DATE_FORMAT.format(classData.getStartDateTime());

        favoriteClass.setStartTime(startTime);
        favoriteClass.setEndTime(endTime);
        favoriteClass.setDescription(classData.getClassDescription().getDescription());
        favoriteClass.setClassDescriptionId(classData.getClassDescription().getId());

        favoriteClass.setDate(classDate);

        // Passes the visit list through; a null list leaves the favorite's visits null.
        favoriteClass.setVisits(convertClassDataVistToVisit(classData.getVisits()));
        // The class schedule id, not a class type id, is stored in the class type id slot.
        favoriteClass.setClassTypeId(classData.getClassScheduleId());
        return favoriteClass;
    }

    /**
     * Returns null for a null list, otherwise an array of the same size in the same order, where
     * each Visit carries only its id.
     */
    public static Visit[] convertClassDataVistToVisit(List<com.weldaza.fma.model.Visit> classDataVisits) {
        Visit[] visits = null;
        if (classDataVisits != null) {
            visits = new Visit[classDataVisits.size()];
            for (int i = 0; i < classDataVisits.size(); i++) {
                com.weldaza.fma.model.Visit classDataVist = classDataVisits.get(i);
                Visit visit = new Visit();
                // The id is narrowed to int by Long.intValue, so values outside the int range
                // wrap; for example, 4294967297 becomes 1.
                visit.setId(Long.valueOf(classDataVist.getId()).intValue());
                visits[i] = visit;
            }
        }
        return visits;
    }

    /**
     * Copies by serializing to JSON and parsing the result into the target class, so a value
     * carries over only when the target reads it under the same JSON key; any other field keeps
     * its default. The three converters below work the same way.
     */
    public static Visit convertToVisit(ClassTypeVisit classTypeVisit) {
        return SafeGson.fromJson(SafeGson.toJson(classTypeVisit), Visit.class);
    }

    public static ClassTypeVisit convertToClassTypeVisit(Visit visit) {
        return SafeGson.fromJson(SafeGson.toJson(visit), ClassTypeVisit.class);
    }

    public static AppointmentVisit convertToAppointmentVisit(AppointmentTypeVisit visit) {
        return SafeGson.fromJson(SafeGson.toJson(visit), AppointmentVisit.class);
    }

    public static AppointmentTypeVisit convertToAppointmentTypeVisit(AppointmentVisit appointmentVisit) {
        return SafeGson.fromJson(SafeGson.toJson(appointmentVisit), AppointmentTypeVisit.class);
    }

    /**
     * Same mapping as convertVisitToFavoriteClass, but it produces an Enrollment and also copies
     * the class image URL, while capacity and number registered are not copied.
     */
    public static Enrollment convertVisitToEnrollment(Visit visit) {
        Enrollment enrollment = new Enrollment();
        Location classLocation = new Location();
        Staff classInstructor = new Staff();
        Staff classAssistant1 = null;
        Staff classAssistant2 = null;

        Status status = new Status();
        classLocation.setName(visit.getLocationName());
        classLocation.setSiteLocationId(visit.getSiteLocationId());
        classLocation.setSiteId(visit.getSiteId());
        classLocation.setStudioName(visit.getSiteName());
        classLocation.setId(visit.getMasterLocationId());
        enrollment.setLocation(classLocation);

        enrollment.setWaitlistPosition(visit.getWaitlistPosition());
        enrollment.setWaitlistID(visit.getWaitlistID());
        enrollment.setClassImageUrl(visit.getClassImageUrl());

        if (visit.getStaffId() != 0) {
            classInstructor.setId(visit.getStaffId());
            classInstructor.setFirstName(visit.getStaffFirstName());
            classInstructor.setLastName(visit.getStaffLastName());
            classInstructor.setBio(visit.getStaffBio());
            classInstructor.setImageUrl(visit.getStaffImageUrl());
            enrollment.setStaff(classInstructor);
        }

        if (visit.getAssistantFirstName() != null && visit.getAssistantLastName() != null) {
            classAssistant1 = new Staff();
            classAssistant1.setFirstName(visit.getAssistantFirstName());
            classAssistant1.setLastName(visit.getAssistantLastName());
            classAssistant1.setId(visit.getAssistantId());
        }

        if (visit.getAssistant2FirstName() != null && visit.getAssistant2LastName() != null) {
            classAssistant2 = new Staff();
            classAssistant2.setFirstName(visit.getAssistant2FirstName());
            classAssistant2.setLastName(visit.getAssistant2LastName());
            classAssistant2.setId(visit.getAssistant2Id());
        }

        Staff[] classAssistants = null;
        if (classAssistant1 != null && classAssistant2 != null) {
            classAssistants = new Staff[]{classAssistant1, classAssistant2};
        } else if (classAssistant1 != null && classAssistant2 == null) {
            classAssistants = new Staff[]{classAssistant1};
        } else if (classAssistant1 == null && classAssistant2 != null) {
            classAssistants = new Staff[]{classAssistant2};
        }
        enrollment.setAssistants(classAssistants);

        if (visit.getRoomName() != null && !visit.getRoomName().isEmpty()) {
            enrollment.setRoom(new Room(0, visit.getRoomName()));
        }

        if (visit.getSiteVisitId() == -1) {
            status.setId(13);
            status.setStatus("Client on waitlist");
        } else {
            status.setId(2);
            status.setStatus("Booked");
        }


        enrollment.setStatus(status);

        enrollment.setName(visit.getClassName());

        enrollment.setStartTime(visit.getStartTimeString());
        enrollment.setEndTime(visit.getEndTimeString());
        enrollment.setDescription(visit.getClassDescription());
        enrollment.setDate(visit.getDateString());
        enrollment.setPrerequisiteNotes(visit.getClassPreReqNotes());

        // Links the caller's Visit instance directly rather than a copy.
        enrollment.setVisits(new Visit[]{visit});
        enrollment.setFromVisit(true);
        return enrollment;
    }

    /**
     * Picks the bar color from the first recognised status of this appointment
     */
    public static int getBarColorForStatus(Context context, AppointmentStatus[] statuses) {
        // Statuses are checked in array order and the first one with code 0–5 or 9 decides; other
        // codes are skipped. For example, [7, 4] skips 7 and returns the success color for 4.
        for (AppointmentStatus status : statuses) {
            switch (status.getStatusCodeId()) {
                case 0:
                case 1:
                case 3:
                    return ContextCompat.getColor(context, R.color.cancelAction);
                case 2:
                case 4:
                case 5:
                    return ContextCompat.getColor(context, R.color.successAction);
                case 9:
                    return ContextCompat.getColor(context, R.color.primaryAction);
                default:
                    break;
            }
        }
        // if we get here return something
        return ContextCompat.getColor(context, R.color.cancelAction);
    }

    /**
     * Picks the human readable text of the first recognised status of this appointment
     */
    public static String getReadableStatus(Context context, AppointmentStatus[] statuses) {
        Resources res = context.getResources();
        // The first status whose code has a string decides; codes 6, 7 and 8 are skipped like
        // unknown ones.
        for (AppointmentStatus status : statuses) {
            switch (status.getStatusCodeId()) {
                case 0:
                    return res.getString(R.string.cancelled_appointment);
                case 1:
                    return res.getString(R.string.missed_appointment);
                case 2:
                    return res.getString(R.string.arrived_appointment);
                case 3:
                    return res.getString(R.string.completed_appointment);
                case 4:
                    return res.getString(R.string.confirmed_appointment);
                case 5:
                    return res.getString(R.string.booked_text);
                case 9:
                    return res.getString(R.string.requested_appointment);
                default:
                    break;
            }
        }

        // no recognised status
        return null;
    }


    /**
     * Returns the first status code id among 0, 6, 7, 8 and 9, or 8 if there is none
     */
    public static int getCancellableIdFromStatus(AppointmentStatus[] statuses) {
        // For example, [4, 7] skips 4 and returns 7, while [2, 5] returns the default 8.
        for (AppointmentStatus status : statuses) {
            switch (status.getStatusCodeId()) {
                case 0:
                case 6:
                case 7:
                case 8:
                case 9:
                    return status.getStatusCodeId();
                default:
                    break;
            }
        }

        // if we get here return a default
        return 8;
    }

    /**
     * Looks up a Locale by country code, ignoring case; it returns null when no available locale
     * has that country.
     */
    public static Locale getLocaleFromCountryCode(String countryCode) {
        // The available locales are fetched on every call, but they are only used while the map is
        // still null.
        Locale[] availableLocaleList = Locale.getAvailableLocales();
        if (COUNTRY_TO_LOCALE_MAP == null) {
            COUNTRY_TO_LOCALE_MAP = new HashMap<String, Locale>();
            for (Locale locale : availableLocaleList) {
                // Several locales can share a country, and each put overwrites the previous one,
                // so the last locale listed by the platform wins for that country.
                COUNTRY_TO_LOCALE_MAP.put(locale.getCountry().toUpperCase(Locale.US), locale);
            }
        }
        // Upper-casing with Locale.US keeps lookups matching the stored keys whatever the device
        // locale is.
        return COUNTRY_TO_LOCALE_MAP.get(countryCode.toUpperCase(Locale.US));
    }

    /**
     * Builds a key for a site/visit
     *
     * @param vis Visit
     * @return siteId + visitDataId + program type
     */
    public static String getKeyForVisit(BaseVisit vis) {
        // The 1024 passed here is only the builder's starting capacity, not a length limit.
        StringBuilder builder = new StringBuilder(1024);
        // For example, SiteID 5 and visit data id 42 give "5_42_" followed by the program type.
        builder.append(vis.SiteID).append("_").append(vis.getVisitDataId()).append("_").append(vis.ProgramType);
        return builder.toString();
    }

    /**
     * Parses a visit date and time into a Calendar, or returns null if they can't be parsed.
     */
    public static Calendar getVisitDateTime(String visDate, String visTime) {
        // Both parts are trimmed and joined with one space, so the combined text must match
        // TIMESTAMP_FORMAT's pattern for the date followed by the time.
        FastDateFormat formatter = TimeUtils.TIMESTAMP_FORMAT;
        Calendar calStartTime = null;
        try {
            calStartTime = Calendar.getInstance();
            Date dt = formatter.parse(visDate.trim() + " " + visTime.trim());
            calStartTime.setTime(dt);
        } catch (ParseException e) {
            Timber.e("parse error", e);
            calStartTime = null;
        }
        return calStartTime;
    }

    /**
     * Copies only the status code id and message into the app's Status.
     */
    public static Status convertToStatus(AppointmentStatus mboStatus) {
        return new Status(mboStatus.getStatusCodeId(), mboStatus.getStatusMessage());
    }

    /**
     * Expects a language and a country separated by a hyphen; for example, "en-US" gives new
     * Locale("en", "US"). A value with no hyphen makes the second nextToken throw, and any tokens
     * after the country are ignored.
     */
    public static Locale toLocale(String correctLocaleVal) {
        if (correctLocaleVal == null) return null;
        StringTokenizer tokenizer = new StringTokenizer(correctLocaleVal, "-");
        String lang = tokenizer.nextToken();
        String country = tokenizer.nextToken();
        return new Locale(lang, country);
    }

    /**
     * Sets the same Location instance on every object, so changing it later affects all of them; a
     * null or empty array does nothing.
     */
    public static void assignLocationToClassTypeObjects(Location classLocation, ClassTypeObject[] visits) {
        if (visits != null && visits.length > 0) {
            for (ClassTypeObject visit : visits) {
                visit.setLocation(classLocation);
            }
        }
    }
}
