/*
 * Runs MbDataService's user and class services end to end against a local server that
 * StandIn.start() starts once for the class. Every test first logs in through MBAuth in setUp.
 * Reply turns Volley's callbacks into blocking results by idling the Robolectric main looper until
 * one of them has run. The server's State is shared by all tests: classOf finds class ids in its
 * seed data, and tearDown puts its token lifetime back.
 */
package com.galrelor.data.services.http.services;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.connect.utils.MBVolleyUtils;
import com.galrelor.data.services.MBAuth;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connect REST services as MbDataService joins them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectStandInTest {

    /**
     * Static, so it is shared by every test in the class; tearDown resets its tokenSeconds to 3600
     * after each test.
     */
    private static State state;
    private MbDataService service;

    /** A listener pair that keeps the answer; get() runs the main looper until it came. */
    static class Reply<T> implements Response.Listener<T>, Response.ErrorListener {
        /**
         * Set by whichever listener runs; done marks that one of the two has run.
         */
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

        /**
         * Polls for at most 10000 ms, idling the main looper every 10 ms because Volley posts its
         * callbacks there; fails with "no answer" if neither listener ran.
         */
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
            // Any error becomes an AssertionError that carries the HTTP status when a network
            // response exists, and otherwise the VolleyError itself.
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
        // The shared MbDataService singleton, with its request queue built on the Robolectric
        // application.
        service = MbDataService.getServiceInstance();
        service.initializeVolleyRequestQueueWithContext(RuntimeEnvironment.getApplication());
        // Clears a logout listener that an earlier test may have set.
        MBAuth.setLogoutListener(null);
        Reply<Token> login = new Reply<>();
        MBAuth.login("alex.morgan@example.com", "Stand-in-2024", login, login);
        // Blocks until the login answers, and fails the setup if it answers with an error.
        login.get();
    }

    @After
    public void tearDown() {
        state.tokenSeconds = 3600;
    }

    private User readUser() throws InterruptedException {
        Reply<User> user = new Reply<>();
        // The same Reply object acts as both the success and the error listener.
        service.loadUserService().getUserData(user, user);
        return user.get();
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
    public void aFullClassReachesTheErrorListenerWithTheServersError() throws InterruptedException {
        // The user read from the server is stored in MBAuth before the booking call.
        MBAuth.setUser(readUser());
        Reply<Void> booked = new Reply<>();
        service.loadClassService().addClientToClass("1001", classOf(84, 2), booked, booked);

        // await rather than get, because get would throw on the error this test expects.
        booked.await();
        assertEquals(400, booked.error.networkResponse.statusCode);
        // The message is parsed from the error's response body by MBVolleyUtils.
        assertEquals("The class is full.", MBVolleyUtils.getErrorResponseFromVolleyError(booked.error).Message);
    }

}
