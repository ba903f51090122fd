/*
 * Builds and parses the AddOrUpdateAppointments call of the appointment service, which either
 * cancels or books one appointment of the signed-in client. The constructor decides which. The
 * cancel constructor sets only the appointment ID and the late-cancel flag; the booking one sets
 * only the location, staff, resource, session type, start time and notes. buildSoapMessage tells
 * them apart by whether the appointment ID is null. The parser reads back the single Appointment
 * element and its messages.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Books or cancels an appointment of the signed-in client.
 */
public class AsyncAddOrUpdateAppointmentsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.AppointmentParam, AddOrUpdateAppointmentsResponse> {
    private static final String ACTION = "AddOrUpdateAppointments";

    /**
     * Cancels an appointment of the signed-in client.
     *
     * @param lateCancel true when the cancel comes after the studio's cancel window
     */
    public AsyncAddOrUpdateAppointmentsRequest(Integer appointmentId, Boolean lateCancel, boolean sendEmail, Response.ErrorListener errorListener,
            Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        // The six booking fields are null here, and appointmentId is expected to be non-null,
        // which sends buildSoapMessage down the cancel branch.
        super(SoapMessageBuilder.APPOINTMENT_SERVICE, new SoapMessageBuilder.AppointmentParam(appointmentId, lateCancel,
                null, null, null, null, null, null, sendEmail), errorListener, listener);
    }

    /**
     * Books an appointment for the signed-in client.
     *
     * @param resourceId null when no resource is needed
     */
    public AsyncAddOrUpdateAppointmentsRequest(Integer locationId, Long staffId, Integer resourceId, Integer sessionTypeId,
            Date startDateTime, String notes, boolean sendEmail, Response.ErrorListener errorListener, Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        // The appointment ID and late-cancel flag are null, which sends buildSoapMessage down the
        // booking branch.
        super(SoapMessageBuilder.APPOINTMENT_SERVICE, new SoapMessageBuilder.AppointmentParam(null, null, locationId,
                staffId, resourceId, sessionTypeId, startDateTime, notes, sendEmail), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.AppointmentParam params) {
        // Appointments and then Appointment are opened here and must be closed in reverse order
        // before build, as the return line does.
        SoapMessageBuilder builder = new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .add("SendEmail", params.sendEmail)
                .open("Appointments").open("Appointment");
        if (params.appointmentId != null) {
            // Boolean.TRUE.equals treats a null lateCancel as false: true gives Execute
            // "latecancel", while false or null gives "cancel".
            builder.add("ID", params.appointmentId)
                    .add("Execute", Boolean.TRUE.equals(params.lateCancel) ? "latecancel" : "cancel");
        } else {
            // Every booking field is added even when it is null, for example ResourceID when
            // resourceId is null; how a null is written is left to SoapMessageBuilder.
            builder.add("LocationID", params.locationId)
                    .add("StaffID", params.staffId)
                    .add("ResourceID", params.resourceId)
                    .add("SessionTypeID", params.sessionTypeId)
                    .add("StartDateTime", params.startDateTime)
                    .add("Notes", params.notes);
        }
        return builder.close("Appointment").close("Appointments").build();
    }

    @Override
    protected BaseMindBodyResponseParser<AddOrUpdateAppointmentsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<AddOrUpdateAppointmentsResponse>(ACTION + "Result") {
            @Override
            protected AddOrUpdateAppointmentsResponse createResponse() {
                return new AddOrUpdateAppointmentsResponse();
            }

            @Override
            protected void parseResult(Element result, AddOrUpdateAppointmentsResponse response) {
                // The appointment is looked up under Appointments in the result; if it is not
                // found, the response gets neither an appointment nor messages.
                Element appointment = child(child(result, "Appointments"), "Appointment");
                if (appointment != null) {
                    response.setAppointment(XmlModelReader.APPOINTMENT.read(appointment));
                    response.setAppointmentMessages(strings(appointment, "Messages"));
                }
            }
        };
    }
}
