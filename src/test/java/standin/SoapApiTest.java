package standin;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Token;
import com.weldaza.fma.Application;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SOAP area of the stand-in through the app's own requests, signed in as the seed's client. */
@RunWith(RobolectricTestRunner.class)
public class SoapApiTest {

    private static State state;

    /** Keeps the answer of a request; get() runs the main looper until it came. */
    static class Reply<T> implements Response.Listener<T>, Response.ErrorListener {
        T value;
        VolleyError error;

        @Override
        public void onResponse(T response) {
            value = response;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
        }

        T get() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (value == null && error == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("answer: " + error, value != null);
            return value;
        }
    }

    @BeforeClass
    public static void startServer() {
        state = StandIn.start().state();
    }

    @Before
    public void signIn() throws InterruptedException {
        MbDataService.getServiceInstance().initializeVolleyRequestQueueWithContext(RuntimeEnvironment.getApplication());
        Reply<Token> login = new Reply<>();
        MBAuth.login("alex.morgan@example.com", "Stand-in-2024", login, login);
        login.get();
        Contact studio = new Contact();
        studio.setSiteid("1001");
        studio.setLocationid("1");
        GymInfo gym = new GymInfo();
        gym.setContact(studio);
        Application.getInstance().getCredentialsManager().setGymInfo(gym);
        Reply<GetClientsResponse> client = new Reply<>();
        new AsyncGetClientsRequest(client, client, true).execute();
        Application.getInstance().getCredentialsManager().setClient(client.get().getClient());
    }

    private static Model.ClassItem firstClass(int scheduleId) {
        return State.find(state.classes, c -> c.schedule.id == scheduleId && c.start.isAfter(LocalDateTime.now()));
    }

    private static Date date(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static AddClientsToClassesResponse book(Model.ClassItem c) throws InterruptedException {
        Reply<AddClientsToClassesResponse> booked = new Reply<>();
        new AsyncAddClientsToClassesRequest(new Integer[]{(int) c.id}, false, false, booked, booked).execute();
        return booked.get();
    }

    /** A booking takes a place and is on the client's schedule; a full class is refused and says so. */
    @Test
    public void bookingIsOnTheScheduleAndAFullClassIsRefused() throws InterruptedException {
        state.sell(state.client(1001, "100001"), state.service(1001, "1102"), 1, LocalDateTime.now());
        Model.ClassItem evening = firstClass(83);
        int places = state.booked(evening);
        AddClientsToClassesResponse booked = book(evening);
        assertTrue(booked.isSuccess());
        assertEquals("Added", booked.getClasses().get(0).getClients().get(0).getAction());
        assertEquals(places + 1, state.booked(evening));

        Reply<GetVisitsResponse> schedule = new Reply<>();
        new AsyncGetClientScheduleRequest(date(evening.start), schedule, schedule).execute();
        boolean onSchedule = false;
        for (Visit visit : schedule.get().getVisits()) {
            onSchedule |= visit.getClassID() == evening.id;
        }
        assertTrue(onSchedule);

        AddClientsToClassesResponse full = book(firstClass(84));
        assertFalse(full.isSuccess());
        assertEquals(1, full.getClassesWithFailedAction().size());
        assertTrue(full.getMergedErrorMessages(), full.getMergedErrorMessages().contains("The class is full."));
    }

    /** The billing stand-in declines a card unless the test approves card payments; only then is the pass sold. */
    @Test
    public void aCardPaymentIsDeclinedUnlessApproved() throws InterruptedException {
        Service single = new Service();
        single.setServiceID("1101");
        single.setQuantity(1);
        ArrayList<Service> cart = new ArrayList<>();
        cart.add(single);
        int sales = state.sales.size();

        Reply<CheckoutShoppingCartResponse> declined = new Reply<>();
        new AsyncCheckoutShoppingCartRequest("4242424242424242", "Alex Morgan", "97209", "08", "2030", cart, "20.0",
                false, false, false, 0.0, declined, declined).execute();
        assertFalse(declined.get().isSuccess());
        assertEquals("The card payment was declined.", declined.get().getMessage());
        assertEquals(sales, state.sales.size());

        state.cardPaymentsApproved = true;
        try {
            Reply<CheckoutShoppingCartResponse> paid = new Reply<>();
            new AsyncCheckoutShoppingCartRequest("4242424242424242", "Alex Morgan", "97209", "08", "2030", cart, "20.0",
                    false, false, false, 0.0, paid, paid).execute();
            assertTrue(paid.get().getMessage(), paid.get().isSuccess());
            assertEquals(sales + 1, state.sales.size());
        } finally {
            state.cardPaymentsApproved = false;
        }
    }
}
