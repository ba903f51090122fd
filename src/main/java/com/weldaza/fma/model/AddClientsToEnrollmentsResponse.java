/*
 * Enrollment counterpart of the class-booking response: it holds the ClassSchedule list returned
 * when clients are added to enrollments. It filters the failed schedules, merges their dates and
 * messages into one string, and maps the first client's message to a string resource. Unlike the
 * class version, the filter does not check the overall success flag. Only a client message is
 * mapped, never the schedule's own message, and a repeated outside-window message is also
 * recognised.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddClientsToEnrollmentsResponse extends BaseMindBodyResponse {
	/**
	 * May be null; the filter then returns an empty list.
	 */
	private List<ClassSchedule> enrollments;
	
	public AddClientsToEnrollmentsResponse() {
		super();
	}
	
	public List<ClassSchedule> getEnrollments() {
		return enrollments;
	}

	public void setEnrollments(List<ClassSchedule> enrollments) {
		this.enrollments = enrollments;
	}

    /**
     * Keeps every schedule flagged as failed, whatever isSuccess() reports.
     */
    public List<ClassSchedule> getClassesWithFailedAction() {
    	List<ClassSchedule> failedClasses = new ArrayList<ClassSchedule>();
    	if (enrollments != null) {
    	 	for (ClassSchedule classData : enrollments) {
        		if (classData.hasFailedAction()) {
        			failedClasses.add(classData);
        		}
        	}
    	}
    	
    	return failedClasses;
    }
    
    /**
     * Same layout as the class version, but the date prefix comes from getStartDate.
     */
    public String getMergedErrorMessages() {
    	DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
	    StringBuilder sb = new StringBuilder();
	    
	    for(ClassSchedule clazz : getClassesWithFailedAction()) {
	    	if(clazz.getStartDate() != null) {
	    		sb.append(formatter.format(clazz.getStartDate())).append(": ");
	    	}
	    	
	    	if (clazz.getMessages() != null && clazz.getMessages().size() > 0) {
	    		for(String message : clazz.getMessages()) {
	    			sb.append(message).append("\n");
	    		}
	    	}
	    	
	    	if (clazz.getClients() != null && clazz.getClients().size() > 0
	    			&& clazz.getClients().get(0).getMessages() != null) {
	    		for(String message : clazz.getClients().get(0).getMessages()) {
	    			sb.append(message).append("\n");
	    		}
	    	}
	    }
	    
	    // A single pass collapses newline pairs, so three newlines in a row leave two.
	    String result = sb.toString().replace("\n\n", "\n");
	    return result;
    }
    
    /**
	 * @see BaseMindBodyResponse#getHumanizedMessageResource()
	 */
	@Override
	public int getHumanizedMessageResource() {
		String message = null;
        List<ClassSchedule> failedClasses = getClassesWithFailedAction();
        ClassSchedule failedClassData = failedClasses.size() > 0 ? failedClasses.get(0) : null;
        // The schedule's own messages are not consulted here; without a first-client message the
        // method falls through to the base mapping.
        if(failedClassData != null && failedClassData.getClients() != null && !failedClassData.getClients().isEmpty()) {
            Client c = failedClassData.getClients().get(0);
            if (c.getMessages() != null && !c.getMessages().isEmpty()) {
                message = c.getMessages().get(0);
            }
        }

        if (message != null) {
        	// DOTALL lets the trailing .* cover any lines after the already-booked text.
        	String patternHolder = "Client is already booked at this time\n.*";
        	Pattern p = Pattern.compile(patternHolder, Pattern.DOTALL);
	        Matcher m = p.matcher(message);
	        if (Pattern.matches("ClientID (.*) has no available payments for ClassID (.*)", message)) {
        		return R.string.class_error_no_payment_options;
        	} else if (Pattern.matches("ClassID: (.*) - Client is outside scheduling window.", message) || 
        			message.matches("Client is outside scheduling window.\n.*Client is outside scheduling window.\n.*")) {
        		return R.string.class_error_outside_schedule_window;
        	} else if (Pattern.matches("(.*) Class prereq ClassID: (.*) - Client does not meet the prereqs for this class.", message)) {
        		return R.string.class_error_client_dont_meet_prereqs;
        	} else if (Pattern.matches("(.*) in waitlist - Client is already in waitlist.", message)) {
        		return R.string.class_error_client_already_in_waitlist;
        	} else if (m.matches()) {
                return R.string.class_error_client_already_booked;
            }
        }

		// Reached when no pattern matches or no client message exists.
		return super.getHumanizedMessageResource();
	}
	    
	@Override
	public String toString() {
		return "AddClientsToEnrollmentsResponse [enrollments=" + enrollments
				+ ", getStatus()=" + getStatus() + ", getMessage()="
				+ getMessage() + ", getXmlDetail()=" + getXmlDetail()
				+ ", getResultCount()=" + getResultCount()
				+ ", getCurrentPageIndex()=" + getCurrentPageIndex()
				+ ", getTotalPageCount()=" + getTotalPageCount()
				+ ", isSuccess()=" + isSuccess() + "]";
	}
}
