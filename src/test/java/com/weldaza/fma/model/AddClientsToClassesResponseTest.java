/*
 * Checks how AddClientsToClassesResponse reports failed bookings: which classes count as failed,
 * how their messages merge into one text, and which string resource a client message maps to.
 * failedClass builds the failing case, a class with one class message and one client whose action
 * is ACTION_CODE_FAILED.
 */
package com.weldaza.fma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldaza.fma.R;

import org.junit.Test;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class AddClientsToClassesResponseTest {

    private static ClassData failedClass(Date start, String classMessage, String clientMessage) {
        Client client = new Client();
        client.setAction(ClassData.ACTION_CODE_FAILED);
        client.setMessages(new ArrayList<>(Collections.singletonList(clientMessage)));
        ClassData classData = new ClassData();
        classData.setStartDateTime(start);
        classData.setMessages(new ArrayList<>(Collections.singletonList(classMessage)));
        classData.setClients(new ArrayList<>(Collections.singletonList(client)));
        return classData;
    }

    @Test
    public void failedClassesCountOnlyWhenTheResponseFailed() {
        AddClientsToClassesResponse response = new AddClientsToClassesResponse();
        response.setClasses(Arrays.asList(failedClass(new Date(), "Full", "Sorry"), new ClassData()));

        // Under "Success", nothing counts as failed even though a class holds a failed client, and
        // the merged text is empty rather than null.
        response.setStatus("Success");
        assertTrue(response.getClassesWithFailedAction().isEmpty());
        assertEquals("", response.getMergedErrorMessages());

        // Under "Error", only the first class counts, because the bare ClassData has neither
        // clients nor messages.
        response.setStatus("Error");
        assertEquals(1, response.getClassesWithFailedAction().size());
    }

    @Test
    public void mergedMessagesListEachFailedClassByDate() {
        Date start = new Date();
        AddClientsToClassesResponse response = new AddClientsToClassesResponse();
        response.setStatus("Error");
        // The merged line is the short date, ": ", the class message, then the client message and
        // a newline.
        response.setClasses(Collections.singletonList(failedClass(start, "Class is full\n", "No spot left")));

        // The expected prefix uses the default locale's short date format, the same format the
        // merged text is checked against.
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(start);
        // The doubled newline after the class message collapses to one.
        assertEquals(date + ": Class is full\nNo spot left\n", response.getMergedErrorMessages());
    }

    @Test
    public void firstClientMessageChoosesTheHumanizedText() {
        AddClientsToClassesResponse response = new AddClientsToClassesResponse();
        response.setStatus("Error");
        response.setClasses(Collections.singletonList(failedClass(new Date(),
                "Client is outside scheduling window.", "ClientID 5 has no available payments for ClassID 9")));

        // The client message, not the class message, chooses the resource: its no-payment wording
        // maps to class_error_no_payment_options even though the class message speaks of the
        // scheduling window.
        assertEquals(R.string.class_error_no_payment_options, response.getHumanizedMessageResource());
    }
}
