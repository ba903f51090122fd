/*
 * Feeds ready-made SOAP envelopes straight into parseNetworkResponse of two XML requests and
 * checks how each reply becomes a result or an error. reply wraps a result element in the envelope
 * and body, so a test supplies only the action's result XML. booking builds an
 * add-clients-to-classes request with gym credentials set. The cases are a success and a refused
 * booking, a missing result element, code 9999, and how the client lookup's flag decides between
 * an error and a delivered reply.
 */
package com.weldaza.fma.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SOAPServerRequestTest {

    /**
     * Generic over the response type so that one helper serves both request classes; the wildcard
     * leaves the request's own first type parameter free.
     */
    private static <R extends BaseMindBodyResponse> Response<R> reply(SOAPServerRequestAbstract<?, R> request,
            String result) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
                + "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + result
                + "</soap:Body></soap:Envelope>";
        // Calls the parsing step directly with a Volley NetworkResponse built from the bytes, so
        // no request queue or listener is involved.
        return request.parseNetworkResponse(new NetworkResponse(xml.getBytes()));
    }

    private static AsyncAddClientsToClassesRequest booking() {
        AsyncAddClientsToClassesRequest request = new AsyncAddClientsToClassesRequest(new Integer[]{10, 11}, true,
                false, null, null);
        // The credentials are placed straight on the request's field, so the request can be built
        // without any stored gym.
        Contact gym = new Contact();
        gym.setSiteid("5");
        gym.setLocationid("1");
        request.gymCredentials = gym;
        return request;
    }

    /**
     * A success reply is parsed into classes, and a refused booking reaches the listener as an
     * unsuccessful response.
     */
    @Test
    public void bookingReplies() throws Exception {
        AsyncAddClientsToClassesRequest request = booking();

        // A Success status with code 200 and one class whose client was Added parses into a list
        // of classes carrying the id and the start time.
        Response<AddClientsToClassesResponse> ok = reply(request, "<AddClientsToClassesResult><Status>Success</Status>"
                + "<ErrorCode>200</ErrorCode><Classes><Class><ID>10</ID><StartDateTime>2024-05-06T09:30:00</StartDateTime>"
                + "<Clients><Client><ID>7</ID><Action>Added</Action></Client></Clients></Class></Classes>"
                + "</AddClientsToClassesResult>");
        assertTrue(ok.isSuccess());
        assertTrue(ok.result.isSuccess());
        assertEquals(Integer.valueOf(10), ok.result.getClasses().get(0).getId());
        // The start time has no zone and is compared with a date parsed in the JVM default time
        // zone, so the assertion expects the parser to read it as local time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-05-06 09:30"),
                ok.result.getClasses().get(0).getStartDateTime());
        assertTrue(ok.result.getClassesWithFailedAction().isEmpty());

        // FailedAction with a client whose Action is Failed: the Volley response is still a
        // success, so the listener receives it and only the parsed result reports failure. Callers
        // must check result.isSuccess themselves.
        Response<AddClientsToClassesResponse> refused = reply(request, "<AddClientsToClassesResult>"
                + "<Status>FailedAction</Status><ErrorCode>602</ErrorCode><Classes><Class><ID>11</ID><Clients><Client>"
                + "<ID>7</ID><Action>Failed</Action><Messages><string>ClientID 7 has no available payments for ClassID 11"
                + "</string></Messages></Client></Clients></Class></Classes></AddClientsToClassesResult>");
        assertTrue(refused.isSuccess());
        assertFalse(refused.result.isSuccess());
    }

    /** A reply without the action's result element is an error, with the exception as cause. */
    @Test
    public void replyWithoutResultIsError() {
        // The missing element raises an ApplicationException, and it is wrapped as a Volley
        // ParseError. Error listeners can therefore tell a malformed reply apart by the error type
        // and the cause.
        Response<AddClientsToClassesResponse> response = reply(booking(), "<OtherResult/>");
        assertTrue(response.error instanceof ParseError);
        assertTrue(response.error.getCause() instanceof ApplicationException);
    }

    /** Code 9999 is an error even for a request that takes unsuccessful replies. */
    @Test
    public void code9999IsErrorWithThatStatus() {
        // Unlike the refused booking above, the same request class turns this code into an error,
        // and the code becomes the status code of the error's network response.
        Response<AddClientsToClassesResponse> response = reply(booking(),
                "<AddClientsToClassesResult><Status>Failed</Status><ErrorCode>9999</ErrorCode></AddClientsToClassesResult>");
        assertFalse(response.isSuccess());
        assertEquals(9999, response.error.networkResponse.statusCode);
    }

    /**
     * With throwExceptionIfNoSuccess an unsuccessful reply is an error carrying its code as status
     * (the 1xx "no client" code the client lookup relies on); without it the reply is delivered.
     */
    @Test
    public void unsuccessfulReplyIsErrorOnlyWhenAsked() {
        String noClient = "<GetClientsResult><Status>Failed</Status><ErrorCode>101</ErrorCode>"
                + "<Message>Client not found</Message></GetClientsResult>";

        // With the third argument true, the Failed reply becomes an error whose network status is
        // the reply's own code, 101.
        Response<GetClientsResponse> strict = reply(new AsyncGetClientsRequest(null, null, true), noClient);
        assertEquals(101, strict.error.networkResponse.statusCode);

        // With false, the same reply is delivered as a success whose result reports failure and
        // holds no client.
        Response<GetClientsResponse> lenient = reply(new AsyncGetClientsRequest(null, null, false), noClient);
        assertTrue(lenient.isSuccess());
        assertFalse(lenient.result.isSuccess());
        assertNull(lenient.result.getClient());
    }
}
