/*
 * Checks the URLs that ApiCallUtils builds on the server base read through PropertiesUtils, and
 * how static settings in ApiCallUtils and MbDataService change them. The endpoint and search id
 * settings are static and outlive a test, so tearDown sets them back after each test; otherwise a
 * test that turns the search id on would change the URLs the tests after it expect.
 */
package com.galrelor.connect.utils;

import com.galrelor.data.services.http.services.MbDataService;
import com.weldaza.fma.util.PropertiesUtils;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ApiCallUtilsTest {

    private static final String SERVER = PropertiesUtils.getStringProperty("fma.server");
    /**
     * Connect calls sit under this sub-path of the same base, and the expected strings are built
     * from it so they follow whatever fma.server holds.
     */
    private static final String CONNECT_SERVER = SERVER + "connect-server/";

    @After
    public void tearDown() {
        ApiCallUtils.setEndpoint(Endpoint.PRODUCTION);
        MbDataService.setSearchIdActive(false);
        MbDataService.setSearchId(-1);
    }

    @Test
    public void urlsAreBuiltOnTheServerBasesOfTheSettings() {
        assertEquals(SERVER + "auth/issue/oauth2/token", ApiCallUtils.getGenerateTokenURL());
        // The @ of the address is percent-encoded as %40 in the query.
        assertEquals(SERVER + "api/users?email=a%40b.com", ApiCallUtils.doesUserExistUrl("a@b.com"));
        assertEquals(SERVER + "payment/Connect/5/PaymentMethods", ApiCallUtils.getPosPaymentMethods(5));
        assertEquals(CONNECT_SERVER + "rest/user/3/favoritelocations?includeOptedOut=true", ApiCallUtils.getFavoriteBusinessesUrl(3));
    }

    @Test
    public void scheduleUrlSendsOnlyTheGivenBounds() {
        Calendar start = day(2016, Calendar.MARCH, 5, 10, 30);
        Calendar end = day(2016, Calendar.MARCH, 6, 0, 0);
        assertEquals(CONNECT_SERVER + "rest/user/7/visits?startrange=2016-03-05T10:30:00&endrange=2016-03-06T00:00:00",
                ApiCallUtils.getScheduleUrl(7, start, end));
        // With start null only endrange is sent; with both bounds null the method returns an empty
        // string instead of a URL.
        assertEquals(CONNECT_SERVER + "rest/user/7/visits?endrange=2016-03-06T00:00:00", ApiCallUtils.getScheduleUrl(7, null, end));
        assertEquals("", ApiCallUtils.getScheduleUrl(7, null, null));
    }

    @Test
    public void qualifiedClassesUrlLeavesOutAbsentFilters() {
        // Zero location id, zero count, an empty program array, null dates and user id 0 all drop
        // out, leaving only &Id=9; the leading & stays even when it comes first.
        assertEquals(CONNECT_SERVER + "rest/class?&Id=9",
                ApiCallUtils.getQualifiedClassesUrl(0, 0, new int[0], 9, null, null, 0));
        // Each program id gets its own ProgramIds parameter, and userid 2 is sent because it is
        // non-zero.
        assertEquals(CONNECT_SERVER + "rest/class?&locationId=4&userid=2&count=10&ProgramIds=1&ProgramIds=3&startRange=2016-03-05T10:30:00",
                ApiCallUtils.getQualifiedClassesUrl(4, 10, new int[]{1, 3}, null, day(2016, Calendar.MARCH, 5, 10, 30), null, 2));
    }

    @Test
    public void searchIdIsAddedOnlyWhileActive() {
        // A stored id alone adds nothing: searchId is appended only once active is set, and
        // setting the id back to -1 drops it again even while active.
        MbDataService.setSearchId(42);
        assertEquals(CONNECT_SERVER + "rest/user/8/visits", ApiCallUtils.addClientToClassUrl(8));
        MbDataService.setSearchIdActive(true);
        assertEquals(CONNECT_SERVER + "rest/user/8/visits?searchId=42", ApiCallUtils.addClientToClassUrl(8));
        MbDataService.setSearchId(-1);
        assertEquals(CONNECT_SERVER + "rest/user/8/visits", ApiCallUtils.addClientToClassUrl(8));
    }

    @Test
    public void developmentEndpointAddsTheConnectHeader() {
        Map<String, String> headers = new HashMap<>();
        MbDataService.attachExternalAllowanceHeader(headers);
        assertFalse(headers.containsKey(MbDataService.EXTERNAL_HEADER_KEY));

        // Development mode with no endpoint set still counts as development, and only then is the
        // header put into the same map.
        ApiCallUtils.setUseDevelopment(true);
        ApiCallUtils.setEndpoint(null);
        MbDataService.attachExternalAllowanceHeader(headers);
        assertTrue(ApiCallUtils.getIsDevelopment());
        assertEquals(MbDataService.EXTERNAL_HEADER_VALUE, headers.get(MbDataService.EXTERNAL_HEADER_KEY));
    }

    private static Calendar day(int year, int month, int date, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, date, hour, minute, 0);
        return calendar;
    }
}
