package com.galrelor.data.services.http.services;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.connect.utils.MBVolleyUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.weldaza.fma.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.Model;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connect REST services as MbDataService joins them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectStandInTest {

    private static State state;
    private MbDataService service;

    /** A listener pair that keeps the answer; get() runs the main looper until it came. */
    static class Reply<T> implements Response.Listener<T>, Response.ErrorListener {
        T value;
        VolleyError error;
        boolean done;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }

        Reply<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
            return this;
        }

        T get() throws InterruptedException {
            await();
            if (error != null) {
                throw new AssertionError("error " + (error.networkResponse != null ? error.networkResponse.statusCode : error));
            }
            return value;
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Where the settings point the app, so that the other tests' view of the settings stays as it is.
        state = StandIn.start().state();
    }

    @Before
    public void setUp() throws InterruptedException {
        service = MbDataService.getServiceInstance();
        service.initializeVolleyRequestQueueWithContext(RuntimeEnvironment.getApplication());
        MBAuth.setLogoutListener(null);
        Reply<Token> login = new Reply<>();
        MBAuth.login("alex.morgan@example.com", "Stand-in-2024", login, login);
        login.get();
    }

    @After
    public void tearDown() {
        state.tokenSeconds = 3600;
    }

    private User readUser() throws InterruptedException {
        Reply<User> user = new Reply<>();
        service.loadUserService().getUserData(user, user);
        return user.get();
    }

    private FavoriteClass classById(int classId) throws InterruptedException {
        Reply<FavoriteClass[]> classes = new Reply<>();
        service.loadClassService().getClassesById("1001", classId, classes, classes);
        return classes.get()[0];
    }

    /** The seed's class of the schedule on the day that many days from the server's start. */
    private static int classOf(int scheduleId, int dayOffset) {
        for (Model.ClassItem c : state.classes) {
            if (c.schedule.id == scheduleId && c.start.toLocalDate().equals(state.startDay.plusDays(dayOffset))) {
                return (int) c.id;
            }
        }
        throw new AssertionError("no class of schedule " + scheduleId);
    }

    @Test
    public void bookingTakesAPlaceAndCancellingGivesItBack() throws InterruptedException {
        state.sell(state.client(1001, "100001"), state.service(1001, "1102"), 1, state.day(0, "00:00"));
        MBAuth.setUser(readUser());
        assertEquals("alex.morgan@example.com", MBAuth.getUser().getUsername());
        int classId = classOf(81, 20);
        FavoriteClass before = classById(classId);
        assertEquals(1, before.getStatus().getId());

        Reply<Void> booked = new Reply<>();
        service.loadClassService().addClientToClass("1001", classId, booked, booked);
        booked.get();
        FavoriteClass after = classById(classId);
        assertEquals(2, after.getStatus().getId());
        assertEquals(before.getNumberRegistered() + 1, after.getNumberRegistered());

        Reply<Void> cancelled = new Reply<>();
        service.loadClassService().removeClientFromClasses("1001", after.getVisits()[0].getSiteVisitId(), cancelled, cancelled);
        cancelled.get();
        assertEquals(before.getNumberRegistered(), classById(classId).getNumberRegistered());
    }

    @Test
    public void aFullClassReachesTheErrorListenerWithTheServersError() throws InterruptedException {
        MBAuth.setUser(readUser());
        Reply<Void> booked = new Reply<>();
        service.loadClassService().addClientToClass("1001", classOf(84, 2), booked, booked);

        booked.await();
        assertEquals(400, booked.error.networkResponse.statusCode);
        assertEquals("The class is full.", MBVolleyUtils.getErrorResponseFromVolleyError(booked.error).Message);
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceForTheWaitingCalls() throws InterruptedException {
        state.tokenSeconds = 1;
        Reply<Token> login = new Reply<>();
        MBAuth.login("alex.morgan@example.com", "Stand-in-2024", login, login);
        String expired = login.get().getAccess_token();
        state.tokenSeconds = 3600;
        Thread.sleep(1100);
        assertTrue(MBAuth.getUserToken().isExpired());

        // Both calls go out with the one new token; a second refresh would find its refresh token used up.
        Reply<User> first = new Reply<>();
        Reply<User> second = new Reply<>();
        service.loadUserService().getUserData(first, first);
        service.loadUserService().getUserData(second, second);

        assertEquals(5001, first.get().getId());
        assertEquals(5001, second.get().getId());
        assertNotEquals(expired, MBAuth.getUserToken().getAccess_token());
        assertTrue(MBAuth.isLoggedIn());
    }
}
