/*
 * Drives the appointment, enrollment, class checkout, shopping and user services of MbDataService
 * over a real Volley queue against the server that StandIn.start() runs. Results are checked both
 * through the service replies and through its State. setUp logs in and loads the user before each
 * test, so every call runs as that user. Tests change State directly to set up a case, such as a
 * gift card balance or whether card payments are approved, and read it back to see what a call
 * changed. Each call passes one Reply as both listener and error listener and then waits on it.
 */
package com.galrelor.data.services.http.services;

import com.galrelor.connect.utils.MBVolleyUtils;
import com.galrelor.connect.utils.PaymentUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.ConnectStandInTest.Reply;
import com.galrelor.domain.AppointmentType;
import com.galrelor.domain.AppointmentTypeVisit;
import com.galrelor.domain.BillingInfoItem;
import com.galrelor.domain.ClassTypeVisit;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.TimeRange;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.UserSite;
import com.galrelor.domain.Visit;
import com.galrelor.domain.apiModels.AddClientToClassModel;
import com.galrelor.domain.apiModels.AppointmentBookedResponse;
import com.galrelor.domain.apiModels.AppointmentTypesResponse;
import com.galrelor.domain.apiModels.AvailableBookingTimesResponse;
import com.galrelor.domain.apiModels.BookAppointmentModel;
import com.galrelor.domain.apiModels.CheckoutModel;
import com.galrelor.domain.apiModels.GiftCardResponse;
import com.galrelor.domain.checkout.PaymentModel;
import com.galrelor.domain.checkout.SplitCheckoutModel;
import com.galrelor.domain.pos.Cart;
import com.galrelor.domain.pos.CartItem;
import com.galrelor.domain.pos.CatalogSearchResponse;
import com.galrelor.domain.pos.FeedReference;
import com.galrelor.domain.pos.HttpResponseMessage;
import com.galrelor.domain.pos.payments.AvailablePaymentsForCart;
import com.galrelor.domain.pos.payments.CartPaymentItem;
import com.galrelor.domain.user.action.UserActionContext;
import com.weldaza.fma.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;

import standin.Model;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The connect services' calls the app does not make yet, as a caller would make them through
 * MbDataService, against the stand-in (its seed: Alex's stored Visa 7001, a Northside gift card
 * with nothing on it, Priya's personal training at Northside Pearl).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectServicesTest {

    /**
     * Gift card number that is given a balance through state.giftCard and then paid with; each
     * test that spends it sets the balance first.
     */
    private static final String GIFT_CARD = "7001100150010";

    private State state;
    private MbDataService service;
    /**
     * Site 1001, location 1, set in setUp and passed as the location of most calls.
     */
    private final Location northside = new Location();

    @Before
    public void setUp() throws InterruptedException {
        state = StandIn.start().state();
        service = MbDataService.getServiceInstance();
        // Requests here go through Volley to the running server, unlike a recording queue.
        service.initializeVolleyRequestQueueWithContext(RuntimeEnvironment.getApplication());
        MBAuth.setLogoutListener(null);
        Reply<Token> login = new Reply<>();
        MBAuth.login("alex.morgan@example.com", "Stand-in-2024", login, login);
        // Each get waits for its reply, so login has finished before the user data is requested,
        // and MBAuth.setUser has run before any test starts.
        login.get();
        Reply<User> user = new Reply<>();
        service.loadUserService().getUserData(user, user);
        MBAuth.setUser(user.get());
        northside.setSiteId(1001);
        northside.setSiteLocationId(1);
    }

    private static <T> Reply<T> reply() {
        return new Reply<>();
    }

    /** The server's message of an error that reached the error listener with that status. */
    private static String refused(Reply<?> reply, int status) throws InterruptedException {
        reply.await();
        // A reply that succeeded carries no error, so this lookup fails the test then too; the
        // message is parsed from the error body by MBVolleyUtils.
        assertEquals(status, reply.error.networkResponse.statusCode);
        return MBVolleyUtils.getErrorResponseFromVolleyError(reply.error).Message;
    }

    /**
     * Calls below pass either type 1 with a gift card number and billing id 0, or type 0 with
     * stored billing id 7001 and no gift card.
     */
    private static PaymentModel payment(int type, String giftCard, long billingInfoId, double amount) {
        PaymentModel payment = new PaymentModel();
        payment.setUserPaymentType(type);
        payment.setGiftCardNumber(giftCard);
        payment.setUserBillingInfoId(billingInfoId);
        payment.setAmount(amount);
        return payment;
    }

    private Model.Client alexAtNorthside() {
        // Reads the client record with id 100001 from State; get throws if it is absent, which
        // ends the test.
        return state.clients.stream().filter(c -> c.id.equals("100001")).findFirst().get();
    }

    @Test
    public void anAppointmentBookedAtAFreeTimeIsInTheSchedulesUntilCancelled() throws InterruptedException {
        AppointmentService appointments = service.loadAppointmentService();
        Reply<AppointmentTypesResponse> types = reply();
        appointments.getAppointmentTypes("1001", types, types);
        // The first appointment type at site 1001 is booked in the first free range of the week
        // starting tomorrow, so the test relies on the server offering at least one range.
        AppointmentType training = types.get().AppointmentTypes[0];
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, 1);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_YEAR, 7);
        Reply<AvailableBookingTimesResponse> times = reply();
        appointments.getAvailableBookingTimes(northside, training, from, to, times, times);
        TimeRange time = times.get().BookableTimeRanges[0];

        BookAppointmentModel model = new BookAppointmentModel();
        model.AppointmentTypeId = training.getId();
        // The staff member is whoever the type lists as free at the range start.
        model.StaffId = training.getFirstAvailableStaffForTime(time.getStartAsCalendar()).getId();
        model.LocationId = 1;
        model.StartDateTime = time.getStart();
        model.EndDateTime = time.getEnd();
        Reply<AppointmentBookedResponse> booked = reply();
        appointments.bookAppointment(new BookAppointmentModel[] {model}, northside, booked, booked);
        long id = booked.get().AppointmentIds[0];
        Reply<AppointmentTypeVisit[]> visits = reply();
        appointments.getAppointmentTypeVisits(5, true, Calendar.getInstance(), visits, visits);
        // The new id comes first among the client's appointment visits, with status code 4, and
        // the booking also appears in State's visits.
        assertEquals(id, visits.get()[0].AppointmentID);
        assertEquals(4, visits.get()[0].Statuses[0].getStatusCodeId());
        // the client's visits that the SOAP schedule reads
        assertTrue(state.visits.stream().anyMatch(v -> v.appointmentId == id));

        Reply<AppointmentBookedResponse> again = reply();
        // Booking the same range again is refused with 400 because the slot is taken; this check
        // has to come before the cancel frees it.
        appointments.bookAppointment(new BookAppointmentModel[] {model}, northside, again, again);
        assertEquals("The requested time is not available for scheduling.", refused(again, 400));

        Reply<Void> cancelled = reply();
        appointments.cancelAnAppointment(id, northside, cancelled, cancelled);
        cancelled.get();
        // After cancelling, no visit in State carries the id.
        assertFalse(state.visits.stream().anyMatch(v -> v.appointmentId == id));
    }

    @Test
    public void anEnrollmentTakesTheClientOnceItsPricingOptionIsBought() throws InterruptedException {
        EnrollmentService enrollments = service.loadEnrollmentService();
        Reply<Enrollment[]> sessions = reply();
        // Sessions of program 22 at site 1001 for one day; the first session and its first pricing
        // option are used.
        enrollments.getSingleDayEnrollments("1001", 1, Collections.singletonList(22), null, null, null, 1, sessions, sessions);
        Enrollment session = sessions.get()[0];
        Reply<PricingOption[]> options = reply();
        enrollments.getPricingOptions(session, northside, options, options);
        PricingOption series = options.get()[0];

        Reply<Void> unpaid = reply();
        enrollments.addClientToEnrollment(northside, new AddClientToClassModel(session.getId()), unpaid, unpaid);
        // Enrolling before the option is bought is refused with 400.
        assertEquals(400, unpaid.await().error.networkResponse.statusCode);

        // Card payments are approved in State before paying 120 with stored billing id 7001; only
        // after that checkout does the same enroll call succeed.
        state.cardPaymentsApproved = true;
        CheckoutModel checkout = new CheckoutModel();
        checkout.SeriesID = series.getId();
        checkout.UserID = MBAuth.getUser().getId();
        checkout.Payment = payment(0, null, 7001, 120);
        Reply<Void> bought = reply();
        service.loadClassService().checkout("1001", checkout, bought, bought);
        bought.get();
        Reply<Void> enrolled = reply();
        enrollments.addClientToEnrollment(northside, new AddClientToClassModel(session.getId()), enrolled, enrolled);
        enrolled.get();

        Reply<Enrollment[]> after = reply();
        enrollments.getSingleDayEnrollments("1001", 1, null, session.getId(), null, null, null, after, after);
        // Reading the session back by its id now gives status id 2.
        assertEquals(2, after.get()[0].getStatus().getId());
    }

    @Test
    public void aCardIsDeclinedUntilApprovedAndASplitCheckoutTakesTheGiftCardToo() throws InterruptedException {
        // A balance of 50 lets the gift card pay part of the 170 split below.
        state.giftCard(1001, GIFT_CARD).balance = 50;
        ClassService classes = service.loadClassService();
        Reply<PricingOption[]> offers = reply();
        classes.getIntroOffersBasedOnLocationId(northside, null, offers, offers);
        // Intro offers at the location list 1105 first.
        assertEquals(1105, offers.get()[0].getId());

        int passes = alexAtNorthside().services.size();
        CheckoutModel checkout = new CheckoutModel();
        checkout.SeriesID = 1102;
        checkout.UserID = MBAuth.getUser().getId();
        checkout.Payment = payment(0, null, 7001, 170);
        Reply<Void> declined = reply();
        classes.checkout("1001", checkout, declined, declined);
        // The card alone paying 170 for series 1102 is declined with 402 while approval is off,
        // and the client's service count is unchanged, so a declined payment grants nothing.
        assertEquals("The card payment was declined.", refused(declined, 402));
        assertEquals(passes, alexAtNorthside().services.size());

        state.cardPaymentsApproved = true;
        SplitCheckoutModel split = new SplitCheckoutModel();
        split.setSeriesID(1102);
        split.setUserID(MBAuth.getUser().getId());
        // 50 from the gift card plus 120 on the card covers the 170; the gift card ends at 0 and
        // one service is added.
        split.setPayments(new PaymentModel[] {payment(1, GIFT_CARD, 0, 50), payment(0, null, 7001, 120)});
        Reply<Void> paid = reply();
        classes.splitCheckout("1001", split, paid, paid);
        paid.get();
        assertEquals(passes + 1, alexAtNorthside().services.size());
        assertEquals(0, state.giftCard(1001, GIFT_CARD).balance, 0);

        // the seed's booking of tomorrow, in the schedule and in the class visits
        Calendar now = Calendar.getInstance();
        Calendar week = (Calendar) now.clone();
        week.add(Calendar.DAY_OF_YEAR, 7);
        Reply<Visit[]> schedule = reply();
        // The schedule for the next seven days and the class visits must agree on the first
        // visit's site visit id.
        classes.getClientSchedule(now, week, schedule, schedule);
        assertEquals("Morning Flow", schedule.get()[0].getClassName());
        Reply<ClassTypeVisit[]> visits = reply();
        classes.getClassTypeVisits(5, true, now, true, false, visits, visits);
        assertEquals(schedule.get()[0].getSiteVisitId(), visits.get()[0].SiteVisitID);
    }

    @Test
    public void aCartPaidByTheGiftCardChecksOutAndACardPaymentIsDeclined() throws InterruptedException {
        state.giftCard(1001, GIFT_CARD).balance = 50;
        ShoppingService shop = service.loadShoppingService();
        Reply<FeedReference> search = reply();
        // A catalog search is created for category 21 and then run by the returned feed id; its
        // first item is added to the cart.
        shop.createPricingOptionByServiceCategorySearch(1001, new int[] {21}, search, search);
        Reply<CatalogSearchResponse> found = reply();
        shop.runCatalogServiceSearch(1001, search.get().Id, found, found);
        assertEquals("Single Class", found.get().Items[0].getName());
        Reply<CartItem> added = reply();
        shop.addItemToCart(found.get().Items[0], 1001, added, added);
        added.get();

        Reply<AvailablePaymentsForCart> methods = reply();
        shop.getPaymentMethods(1001, methods, methods);
        Reply<CartPaymentItem> giftCard = reply();
        shop.addPaymentMethodToCart(PaymentUtils.getGiftCardPaymentMethods(methods.get())[0], 1001, giftCard, giftCard);
        // The gift card pays the item's full 20 out of its 50, so the cart has sufficient payment,
        // checkout succeeds and the balance left is 50 minus 20, 30.
        assertEquals(20, giftCard.get().Consumption.Amount, 0);
        Reply<Cart> cart = reply();
        shop.getCart(1001, cart, cart);
        assertTrue(cart.get().hasSufficientPayment());
        Reply<HttpResponseMessage> checkout = reply();
        shop.runCheckout(1001, checkout, checkout);
        assertTrue(checkout.get().IsSuccessStatusCode);
        Reply<GiftCardResponse> balance = reply();
        shop.getGiftCardBalance(GIFT_CARD, "1001", balance, balance);
        assertEquals(30, balance.get().Balance, 0);

        Reply<CartItem> pass = reply();
        shop.addItemToCart(1102, 1001, pass, pass);
        pass.get();
        Reply<CartPaymentItem> card = reply();
        shop.addPaymentMethodToCart(PaymentUtils.getCreditCardPaymentMethods(methods.get())[0], 1001, card, card);
        // The card is asked for 170, the same total as series 1102 in the split test; this test
        // never sets state.cardPaymentsApproved, and the checkout is refused with 402.
        assertEquals(170, card.get().Consumption.Amount, 0);
        Reply<HttpResponseMessage> declined = reply();
        shop.runCheckout(1001, declined, declined);
        assertEquals("The card payment was declined.", refused(declined, 402));
    }

    @Test
    public void billingInfoIsStoredAndRemovedAndALinkOfAnotherClientIsRefused() throws InterruptedException {
        UserService users = service.loadUserService();
        Reply<UserSite[]> sites = reply();
        users.getUserSites(sites, sites);
        // The user is linked to two sites.
        assertEquals(2, sites.get().length);

        BillingInfoItem card = new BillingInfoItem();
        card.setCardType("MasterCard");
        card.setCardLastFour("5454");
        card.setExpirationMonth("04");
        card.setExpirationYear("2031");
        Reply<Void> stored = reply();
        users.addBillingInfo(card, stored, stored);
        stored.get();
        Reply<BillingInfoItem[]> cards = reply();
        users.getBillingInfo(cards, cards);
        // The new card is read back second, after the card already stored, and removed by its id;
        // removing that id a second time gives 404.
        BillingInfoItem added = cards.get()[1];
        assertEquals("5454", added.getCardLastFour());
        Reply<Void> removed = reply();
        users.removeBillingInfo(added.getId(), removed, removed);
        removed.get();
        Reply<Void> again = reply();
        users.removeBillingInfo(added.getId(), again, again);
        assertEquals(404, again.await().error.networkResponse.statusCode);

        Reply<UserActionContext> link = reply();
        // The link code resolves to its studio's context, yet posting it is refused with 400
        // because the user already has a client record at that studio.
        users.getUserActionContext(MBAuth.getUserToken(), "3f6c1d2e-casey-northside", link, link);
        assertEquals("Northside Studio", link.get().SiteName);
        Reply<UserActionContext> joined = reply();
        users.postUserSiteLink("3f6c1d2e-casey-northside", joined, joined);
        assertEquals("The account already has a client record at this studio.", refused(joined, 400));
    }
}
