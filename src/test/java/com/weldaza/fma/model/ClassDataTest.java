/*
 * Checks ClassData.getClassState against start and end times relative to now, and checks
 * hasFailedAction. classAt builds a one-hour class that starts startOffset ms from now, so a
 * negative offset gives a class already running.
 */
package com.weldaza.fma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldaza.fma.model.ClassData.ClassRowState;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;

public class ClassDataTest {

    /**
     * 60 * 60 * 1000L is 3,600,000 ms; the L keeps the product a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private static ClassData classAt(long startOffset) {
        ClassData classData = new ClassData();
        long now = System.currentTimeMillis();
        classData.setStartDateTime(new Date(now + startOffset));
        classData.setEndDateTime(new Date(now + startOffset + HOUR));
        return classData;
    }

    @Test
    public void startedClassIsReservedOnlyForTheEnrolledClient() {
        // The class started half an hour ago and ends half an hour from now. Once a class has
        // begun, enrollment alone decides the state, whether or not it is canceled.
        ClassData running = classAt(-HOUR / 2);
        running.setIsCanceled(true);
        assertEquals(ClassRowState.NOT_AVAILABLE, running.getClassState());
        running.setIsEnrolled(true);
        assertEquals(ClassRowState.RESERVED, running.getClassState());
    }

    @Test
    public void laterClassStatesFollowTheirOrder() {
        ClassData later = classAt(HOUR);
        later.setIsAvailable(true);
        assertEquals(ClassRowState.AVAILABLE, later.getClassState());
        // Passing false turns the same available class into NOT_BOOKABLE.
        assertEquals(ClassRowState.NOT_BOOKABLE, later.getClassState(false));

        // Both total and web bookings reach their capacity of 10, which makes the class FULL.
        later.setMaxCapacity(10);
        later.setWebCapacity(10);
        later.setTotalBooked(10);
        later.setWebBooked(10);
        assertEquals(ClassRowState.FULL, later.getClassState());

        // Each step keeps the earlier settings, so WAITLISTED outranks FULL and CANCELED outranks
        // WAITLISTED.
        later.setWaitlistEntry(new WaitlistEntry());
        assertEquals(ClassRowState.WAITLISTED, later.getClassState());

        later.setIsCanceled(true);
        assertEquals(ClassRowState.CANCELED, later.getClassState());
    }

    @Test
    public void failedActionNeedsAFailedClientOrClassMessages() {
        Client client = new Client();
        client.setMessages(Collections.singletonList("Booked"));
        ClassData classData = classAt(HOUR);
        classData.setClients(Collections.singletonList(client));
        // A client with messages but no failed action, in a class without messages, is not a
        // failure.
        assertFalse(classData.hasFailedAction());

        client.setAction(ClassData.ACTION_CODE_FAILED);
        assertTrue(classData.hasFailedAction());
    }
}
