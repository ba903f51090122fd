/*
 * Converts Visit and ClassTypeVisit objects through DomainObjectUtils and checks the resulting
 * fields, the visit key format, time parsing and the choice of cancel code. Inputs are built with
 * SafeGson from JSON strings or by setting public fields, so only the fields named in each test
 * are set and the rest keep their defaults.
 */
package com.galrelor.connect.utils;

import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.AppointmentStatus;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.ClassTypeVisit;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.ProgramType;
import com.galrelor.domain.Visit;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DomainObjectUtilsTest {

    @Test
    public void waitlistVisitBecomesWaitlistedClassWithoutStaff() {
        // SiteVisitID -1 with a WaitlistID makes the result waitlisted, and StaffID 0 leaves it
        // without a staff object even though an image URL is given.
        Visit visit = SafeGson.fromJson("{\"SiteVisitID\":-1,\"StaffID\":0,\"StaffImageUrl\":\"x\",\"WaitlistID\":5,"
                + "\"Date\":\"2016-03-05\",\"StartTime\":\"10:30:00\",\"EndTime\":\"11:15:00\"}", Visit.class);

        FavoriteClass favoriteClass = DomainObjectUtils.convertVisitToFavoriteClass(visit);

        assertEquals(13, favoriteClass.getStatus().getId());
        assertNull(favoriteClass.getStaff());
        assertEquals(5, favoriteClass.getWaitlistID());
        Calendar start = Calendar.getInstance();
        start.setTime(favoriteClass.getStartDate());
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, start.get(Calendar.DAY_OF_MONTH));
        // End minus start is 11:15 minus 10:30, 45 minutes, so both times are combined with the
        // same Date.
        assertEquals(45 * 60 * 1000L, favoriteClass.getEndDate().getTime() - favoriteClass.getStartDate().getTime());
    }

    @Test
    public void bookedVisitKeepsItsInstructor() {
        // No date or times here; status and staff come only from SiteVisitID 0 and StaffID 3.
        Visit visit = SafeGson.fromJson("{\"SiteVisitID\":0,\"StaffID\":3,\"StaffImageUrl\":\"http://img/3\"}", Visit.class);

        FavoriteClass favoriteClass = DomainObjectUtils.convertVisitToFavoriteClass(visit);

        assertEquals(2, favoriteClass.getStatus().getId());
        assertEquals("http://img/3", favoriteClass.getStaff().getImageUrl());
    }

    @Test
    public void classTypeVisitCarriesItsVisitOverByJsonNames() {
        ClassTypeVisit classTypeVisit = new ClassTypeVisit();
        classTypeVisit.SiteID = 12;
        classTypeVisit.SiteVisitID = 77;
        classTypeVisit.SiteLocationID = 4;
        classTypeVisit.StartTime = "08:00:00";

        ClassTypeObject classObject = DomainObjectUtils.convertVisitToClassTypeObject(classTypeVisit);
        // The converted object holds the visit in its first array slot, and values set on the
        // public fields must come back through the Visit getters.
        Visit visit = classObject.getVisits()[0];

        assertEquals(77, visit.getSiteVisitId());
        assertEquals(12, visit.getSiteId());
        assertEquals("08:00:00", visit.getStartTimeString());
        assertEquals(4, classObject.getLocation().getSiteLocationId());
    }

    @Test
    public void visitKeyJoinsSiteVisitAndProgramType() {
        ClassTypeVisit visit = new ClassTypeVisit();
        visit.SiteID = 12;
        visit.SiteVisitID = 345;
        visit.ProgramType = ProgramType.Class;

        // Site id, site visit id and program type name are joined with underscores: 12, 345 and
        // Class give 12_345_Class.
        assertEquals("12_345_Class", DomainObjectUtils.getKeyForVisit(visit));
    }

    @Test
    public void unreadableVisitTimeGivesNull() {
        // A day-first date and a time without seconds don't parse, and the result is null instead
        // of an exception.
        assertNull(DomainObjectUtils.getVisitDateTime("05/03/2016", "10:30"));
    }

    @Test
    public void cancellableIdIsFirstListedCodeOrEight() {
        AppointmentStatus booked = SafeGson.fromJson("{\"StatusCodeId\":2}", AppointmentStatus.class);
        AppointmentStatus lateCancel = SafeGson.fromJson("{\"StatusCodeId\":7}", AppointmentStatus.class);

        // With code 7 among the statuses it is returned; with only code 2 the method falls back to
        // 8.
        assertEquals(7, DomainObjectUtils.getCancellableIdFromStatus(new AppointmentStatus[]{booked, lateCancel}));
        assertEquals(8, DomainObjectUtils.getCancellableIdFromStatus(new AppointmentStatus[]{booked}));
    }
}
