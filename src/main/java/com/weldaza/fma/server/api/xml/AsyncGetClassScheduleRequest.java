/*
 * Asks the class service for one class schedule within a date range. The constructor stores the
 * schedule id and the two dates in a DateRangeParam. buildSoapMessage writes them as
 * ClassScheduleID, StartDate and EndDate. The parser keeps only the first schedule of the returned
 * list.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.List;

/**
 * Gets one class schedule (the recurring class a class belongs to).
 */
public class AsyncGetClassScheduleRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.DateRangeParam, GetClassScheduleResponse> {
    private static final String ACTION = "GetClassSchedule";

    public AsyncGetClassScheduleRequest(Integer classScheduleId, Date startDate, Date endDate, Response.ErrorListener errorListener,
            Response.Listener<GetClassScheduleResponse> listener) {
        // DateRangeParam is shared with other requests. Its id field carries the class schedule id
        // here, and it comes last even though it is the first constructor argument.
        super(SoapMessageBuilder.CLASS_SERVICE, new SoapMessageBuilder.DateRangeParam(startDate, endDate, classScheduleId),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.DateRangeParam params) {
        // The schedule id is written ahead of the two dates.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClassScheduleID", params.id)
                .add("StartDate", params.startDate)
                .add("EndDate", params.endDate)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetClassScheduleResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetClassScheduleResponse>(ACTION + "Result") {
            @Override
            protected GetClassScheduleResponse createResponse() {
                return new GetClassScheduleResponse();
            }

            @Override
            protected void parseResult(Element result, GetClassScheduleResponse response) {
                List<ClassSchedule> schedules = list(result, "ClassSchedules", XmlModelReader.CLASS_SCHEDULE);
                // Only the first returned schedule is kept. An empty ClassSchedules list gives
                // null, so listeners must handle a null schedule.
                response.setClassSchedule(schedules.isEmpty() ? null : schedules.get(0));
            }
        };
    }
}
