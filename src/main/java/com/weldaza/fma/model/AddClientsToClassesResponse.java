/*
 * Holds the class list returned when clients are added to classes and turns failures in it into
 * text for the user. getClassesWithFailedAction keeps the classes flagged as failed, but only when
 * the overall response is not a success. getMergedErrorMessages joins their dates and messages
 * into one string. getHumanizedMessageResource maps the first failure message onto a string
 * resource by matching known server message patterns, and otherwise defers to the base class.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddClientsToClassesResponse extends BaseMindBodyResponse {
    /**
     * May be null; the filter methods then return empty lists.
     */
    private List<ClassData> classes;

    public AddClientsToClassesResponse() {
        super();
    }

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    /**
     * When isSuccess() is true the result is always empty, even if individual classes are flagged
     * as failed.
     */
    public List<ClassData> getClassesWithFailedAction() {
        List<ClassData> failedClasses = new ArrayList<ClassData>();
        if (classes != null) {
            for (ClassData classData : classes) {
                if (classData.hasFailedAction() && !isSuccess()) {
                    failedClasses.add(classData);
                }
            }
        }

        return failedClasses;
    }

    /**
     * Unlike the failed-action filter, this one ignores the overall success flag.
     */
    public List<ClassData> getClassesWithNeedsPaymentError() {
        List<ClassData> failedClasses = new ArrayList<ClassData>();
        if (classes != null) {
            for (ClassData classData : classes) {
                if (classData.hasNeedsPaymentError()) {
                    failedClasses.add(classData);
                }
            }
        }

        return failedClasses;
    }

    /**
     * Each failed class adds an optional short-date prefix, then its own messages, then its first
     * client's messages, each followed by a newline; for example, "3/4/15: Class full\n".
     */
    public String getMergedErrorMessages() {
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
        StringBuilder sb = new StringBuilder();

        for (ClassData clazz : getClassesWithFailedAction()) {
            if (clazz.getStartDateTime() != null) {
                sb.append(formatter.format(clazz.getStartDateTime())).append(": ");
            }

            if (clazz.getMessages() != null && clazz.getMessages().size() > 0) {
                for (String message : clazz.getMessages()) {
                    sb.append(message).append("\n");
                }
            }

            if (clazz.getClients() != null && clazz.getClients().size() > 0
                    && clazz.getClients().get(0).getMessages() != null) {
                // Only the first client's messages are added; a null message list there is
                // skipped.
                for (String message : clazz.getClients().get(0).getMessages()) {
                    sb.append(message).append("\n");
                }
            }
        }

        // Pairs of newlines are collapsed in a single left-to-right pass, so "\n\n" becomes "\n"
        // but "\n\n\n" becomes "\n\n".
        String result = sb.toString().replace("\n\n", "\n");
        return result;
    }

    /**
     * @see BaseMindBodyResponse#getHumanizedMessageResource()
     */
    @Override
    public int getHumanizedMessageResource() {
        // The first client's first message is preferred; the class's own first message is used
        // only when the client has none.
        String message = null;
        List<ClassData> failedClasses = getClassesWithFailedAction();
        ClassData failedClassData = failedClasses.size() > 0 ? failedClasses.get(0) : null;
        if (failedClassData != null && failedClassData.getClients() != null && !failedClassData.getClients().isEmpty()
                && failedClassData.getClients().get(0).getMessages() != null
                && failedClassData.getClients().get(0).getMessages().size() > 0) {
            Client c = failedClassData.getClients().get(0);
            message = c.getMessages().get(0);
        }
        else if (failedClassData != null && failedClassData.getMessages() != null && failedClassData.getMessages().size() > 0) {
            message = failedClassData.getMessages().get(0);
        }

        if (message != null) {
            // DOTALL lets .* run across the remaining lines after the already-booked text.
            String patternHolder = "Client is already booked at this time\n.*";
            Pattern p = Pattern.compile(patternHolder, Pattern.DOTALL);
            Matcher m = p.matcher(message);

            String waitlistServiceNeededPattern = "Client needs a service(.*)";
            Pattern p1 = Pattern.compile(waitlistServiceNeededPattern, Pattern.DOTALL);
            Matcher waitlistMatcher = p1.matcher(message);

            // Pattern.matches requires the whole message to match, and the first matching branch
            // wins; the no-payment and service-needed messages map to the same resource, as do the
            // outside-window and scheduling-hours messages.
            if (Pattern.matches("ClientID (.*) has no available payments for ClassID (.*)", message) || waitlistMatcher.matches()) {
                return R.string.class_error_no_payment_options;
            } else if (Pattern.matches("ClassID: (.*) - Client is outside scheduling window.", message)) {
                return R.string.class_error_outside_schedule_window;
            } else if (Pattern.matches("(.*) Class prereq ClassID: (.*) - Client does not meet the prereqs for this class.", message)) {
                return R.string.class_error_client_dont_meet_prereqs;
            } else if (Pattern.matches("(.*) in waitlist - Client is already in waitlist.", message)) {
                return R.string.class_error_client_already_in_waitlist;
            } else if (Pattern.matches("Scheduling Hours conflict, could not book class", message)) {
                return R.string.class_error_outside_schedule_window;
            } else if (m.matches()) {
                return R.string.class_error_client_already_booked;
            }
        }
        // Unrecognised messages and responses without a failed class fall back to the base
        // mapping.
        return super.getHumanizedMessageResource();
    }

    @Override
    public String toString() {
        return "AddClientToClassResponse [classes=" + classes + ", getStatus()=" + getStatus() + ", getMessage()="
                + getMessage() + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()=" + getResultCount()
                + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount()
                + ", isSuccess()=" + isSuccess() + "]";
    }

}
