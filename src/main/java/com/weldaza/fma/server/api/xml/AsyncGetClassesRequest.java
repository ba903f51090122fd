/*
 * Asks the class service for classes between two days, sent together with the signed-in client's
 * ID. Three constructors choose the filter: one class id on a single day, a comma-separated list
 * of program ids, or one class description id. Each constructor fills just one of those three
 * slots of GetClassesParam and passes null for the other two. buildSoapMessage always writes every
 * filter element plus both hide flags. The parser reads each item under Classes with CLASS_DATA.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Gets classes between two days, with the signed-in client's booking state.
 */
public class AsyncGetClassesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClassesParam, GetClassesResponse> {
    private static final String ACTION = "GetClasses";

    /**
     * The class with the given id on the day of date.
     */
    public AsyncGetClassesRequest(boolean hideWorkshops, Integer classId, Date date, Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> listener) {
        // The same date is used as both start and end, so the range is that single day.
        // hideCanceledClasses is false, so a canceled class is not filtered out.
        super(SoapMessageBuilder.CLASS_SERVICE, new SoapMessageBuilder.GetClassesParam(hideWorkshops, false, date, date,
                null, null, classId), errorListener, listener);
    }

    /**
     * The classes of some programs between two days.
     *
     * @param programIds comma separated program ids of the tab
     */
    public AsyncGetClassesRequest(boolean hideWorkshops, boolean hideCanceledClasses, Date startDate, Date endDate,
            String programIds, Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> listener) {
        // This overload differs from the next one only in taking a String instead of an Integer. A
        // bare null literal for that argument is therefore ambiguous and will not compile; it
        // needs a cast to pick one.
        super(SoapMessageBuilder.CLASS_SERVICE, new SoapMessageBuilder.GetClassesParam(hideWorkshops,
                hideCanceledClasses, startDate, endDate, programIds, null, null), errorListener, listener);
    }

    /**
     * The classes of one class description between two days.
     */
    public AsyncGetClassesRequest(boolean hideWorkshops, boolean hideCanceledClasses, Date startDate, Date endDate,
            Integer classDescriptionId, Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> listener) {
        // Only classDescriptionId is set; programIds and classId stay null.
        super(SoapMessageBuilder.CLASS_SERVICE, new SoapMessageBuilder.GetClassesParam(hideWorkshops,
                hideCanceledClasses, startDate, endDate, null, classDescriptionId, null), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.GetClassesParam params) {
        // The client ID is read from the credentials manager when the message is built, not when
        // the request is constructed. The program id string is split into separate ID children by
        // SoapMessageBuilder.splitIds.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .add("StartDate", params.startDate)
                .add("EndDate", params.endDate)
                .addList("ProgramIDs", "ID", SoapMessageBuilder.splitIds(params.programIds))
                .add("ClassDescriptionID", params.classDescriptionId)
                .add("ClassID", params.classId)
                .add("HideCanceledClasses", params.hideCanceledClasses)
                .add("HideWorkshops", params.hideWorkshops)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetClassesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetClassesResponse>(ACTION + "Result") {
            @Override
            protected GetClassesResponse createResponse() {
                return new GetClassesResponse();
            }

            @Override
            protected void parseResult(Element result, GetClassesResponse response) {
                // Every item under Classes becomes one entry of the response's class list, read by
                // XmlModelReader.CLASS_DATA.
                response.setClasses(list(result, "Classes", XmlModelReader.CLASS_DATA));
            }
        };
    }
}
