// Stand-in for the connect REST API of the studio software (which can't be had here).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.Model.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Areas "auth", "connect-server", "api", "connect" and "payment": the connect REST API of
 * com.galrelor's services (paths of ApiCallUtils, JSON of the com.galrelor.domain Gson models).
 *
 * Tokens come from POST auth/issue/oauth2/token (Basic client header, JSON body: the password grant
 * for the API accounts, users and, with subscriber_id, studio clients; "facebooktoken";
 * "refresh_token"); every other call must carry a valid, unexpired bearer token or gets 401.
 * Errors are JSON {"ErrorCode":n,"Message":".."} (ErrorCodeResponse), failed token requests
 * {"Message":"{\"error\":\"invalid_grant\"}"} (ConnectLoginFailureMessage).
 *
 * Routes are a table of (area, method, path pattern) -> action; further calls of the services are
 * added with route(..) in the constructor. Paths match without letter case and trailing '/'.
 */
public class ConnectApi implements Handler {

    /** The Basic credential (client:secret) of the app's token calls (Endpoint.baseHeader). */
    static final String CLIENT_CREDENTIAL = "fma:fma";
    /** The API accounts of ApiCallUtils' token models: anonymous app tokens, engage tokens. */
    static final String API_USER = "api_user";
    static final String API_USER_PASSWORD = "API_USER_PASSWORD";
    static final String ENGAGE_USER = "engage_user";
    static final String ENGAGE_USER_PASSWORD = "ENGAGE_USER_PASSWORD";
    /** ThirdPartyProviderSignUpModel's provider "0". */
    static final String FACEBOOK_PROVIDER = "0";

    /** ErrorCodes the app tells apart (ClientViewDomain.convertUserFromSubscriber). */
    static final int ERROR_ACCOUNT_EXISTS = 329;
    static final int ERROR_NO_EMAIL = 354;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Ends a request with an answer (an error, usually) from any depth of an action. */
    static class Answer extends RuntimeException {
        final int status;
        final String json;

        Answer(int status, String json) {
            super(json);
            this.status = status;
            this.json = json;
        }
    }

    interface Action {
        void run(Call call) throws IOException;
    }

    private static class Route {
        final String area;
        final String method;
        final Pattern path;
        final Action action;

        Route(String area, String method, Pattern path, Action action) {
            this.area = area;
            this.method = method;
            this.path = path;
            this.action = action;
        }
    }

    /** One routed request: the exchange, the path's {id}/{s} values and the query without letter case. */
    static class Call {
        final Exchange ex;
        final Matcher match;
        final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Call(Exchange ex, Matcher match) {
            this.ex = ex;
            this.match = match;
            query.putAll(ex.query);
        }

        String arg(int i) {
            return match.group(i);
        }

        long id(int i) {
            return Long.parseLong(match.group(i));
        }

        /** Every value of a repeated query key (ProgramIds=1&ProgramIds=2), without letter case. */
        List<String> values(String key) {
            List<String> all = new ArrayList<>();
            ex.queryValues.forEach((k, v) -> {
                if (k.equalsIgnoreCase(key)) all.addAll(v);
            });
            return all;
        }

        /** The body as a JSON object; 400 when it is none. */
        JsonObject body() {
            try {
                JsonElement e = JsonParser.parseString(ex.body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw error(400, 400, "The request body is not a JSON object.");
        }
    }

    private final State state;
    private final List<Route> routes = new ArrayList<>();

    public ConnectApi(State state) {
        this.state = state;
        // tokens
        route("auth", "POST", "issue/oauth2/token", this::issueToken);
        // users (UserService)
        route("api", "GET", "users", this::userByEmail);
        route("api", "POST", "users/{id}/RequestPasswordChange", this::requestPasswordChange);
        route("connect-server", "POST", "rest/user", this::createUser);
        route("connect-server", "GET", "rest/user", c -> c.ex.json(200, userJson(user(c)).toString()));
        route("connect-server", "PUT", "rest/user/{id}", this::updateUser);
        route("connect-server", "POST", "rest/user/{id}/sync", this::syncUser);
        route("connect-server", "POST", "rest/user/{id}/verify", this::resendVerification);
        route("connect-server", "GET", "rest/user/{id}/profileimage", this::profileImage);
        route("connect-server", "POST", "rest/engage/create", this::createEngageUser);
        route("connect-server", "POST", "rest/ThirdPartyProviderLink/SignUp", this::signUpWithProvider);
        route("connect-server", "POST", "rest/ThirdPartyProviderLink", this::linkProvider);
        route("connect-server", "GET", "rest/worldregions/country", this::countries);
        route("connect-server", "GET", "rest/worldregions/country/{id}/province", this::provinces);
        // classes (ClassService)
        route("connect-server", "GET", "rest/class", this::classes);
        route("connect-server", "GET", "rest/class/{id}/PaymentStatus", this::paymentStatus);
        route("connect-server", "POST", "rest/user/{id}/visits", this::addToClass);
        route("connect-server", "DELETE", "rest/user/{id}/visits/{id}", this::removeVisit);
        route("connect-server", "POST", "rest/user/{id}/waitlist", this::addToWaitlist);
        route("connect-server", "DELETE", "rest/user/{id}/waitlist/{id}", this::removeFromWaitlist);
        // the services' calls the app does not make yet (ConnectSchedule, ConnectSales)
        ConnectSchedule schedule = new ConnectSchedule(this, state);
        route("api", "GET", "Consumer/Schedules/Appointments/AppointmentTypes", schedule::appointmentTypes);
        route("api", "GET", "Consumer/Schedules/Appointments/AppointmentTypes/{id}", schedule::appointmentTypeById);
        route("api", "GET", "Consumer/Users/Staff/StaffAvailableAppointmentTypes", schedule::staffAvailableTypes);
        route("api", "GET", "Consumer/Schedules/Location/{id}/Appointments/StaffBookableTimeRanges", schedule::bookableTimes);
        route("api", "POST", "Consumer/Schedules/Location/{id}/Appointments", schedule::book);
        route("api", "GET", "consumer/sales/user/location/{id}/servicepaymentoptions", schedule::paymentOptions);
        route("connect-server", "GET", "rest/servicecategory/fetchactive", schedule::serviceCategories);
        route("connect-server", "GET", "rest/AppointmentType/MostPopular", schedule::mostPopular);
        route("connect-server", "GET", "rest/appointmenttype/products", schedule::typesOfProducts);
        route("connect-server", "GET", "rest/appointmenttype/{id}/BookabilityStatus", schedule::bookability);
        route("connect-server", "DELETE", "rest/user/{id}/CancelAppointmentVisit/{id}", schedule::cancelAppointment);
        route("connect-server", "GET", "rest/user/{id}/appointmentVisits", schedule::appointmentVisits);
        route("connect-server", "GET", "rest/user/{id}/visits", schedule::schedule);
        route("connect-server", "GET", "rest/user/{id}/classVisits", schedule::classVisits);
        route("connect-server", "GET", "rest/enrollment", schedule::enrollments);
        ConnectSales sales = new ConnectSales(this, state);
        route("connect-server", "GET", "rest/series", sales::classPricingOptions);
        route("connect-server", "GET", "rest/series/appointment", sales::appointmentPricingOptions);
        route("connect-server", "GET", "rest/Series/IntroOffers", sales::introOffers);
        route("connect-server", "POST", "rest/sale/Checkout", sales::checkout);
        route("connect-server", "POST", "rest/sale/seriescheckout", sales::splitCheckout);
        route("connect-server", "GET", "rest/giftcard/Balance", sales::giftCardBalance);
        route("connect-server", "GET", "rest/user/{id}/billinginfo", sales::billingInfo);
        route("connect-server", "POST", "rest/user/{id}/billinginfo", sales::addBillingInfo);
        route("connect-server", "DELETE", "rest/user/{id}/billinginfo/{id}", sales::removeBillingInfo);
        route("connect", "POST", "Sales/{id}/Catalog/Search", sales::createSearch);
        route("connect", "POST", "Sales/{id}/Catalog/Search/Services/{s}/{id}/PaymentMethods", sales::createServiceSearch);
        route("connect", "POST", "Sales/{id}/Catalog/Search/Services/Appointments/PaymentMethods", sales::createAppointmentSearch);
        route("connect", "GET", "Sales/{id}/Catalog/Search/{id}", sales::searchResults);
        route("connect", "GET", "Sales/{id}/Catalog/Search/Services/{id}", sales::searchResults);
        route("connect", "GET", "Sales/{id}/Catalog/CatalogItem/{id}", sales::catalogItem);
        route("connect", "GET", "Sales/{id}/Carts", sales::cart);
        route("connect", "DELETE", "Sales/{id}/Carts", sales::abandonCart);
        route("connect", "POST", "Sales/{id}/Carts/Items", sales::addItem);
        route("connect", "POST", "Sales/{id}/Carts/Items/{id}", sales::addItemById);
        route("connect", "DELETE", "Sales/{id}/Carts/Items/{s}", sales::removeItem);
        route("connect", "POST", "Sales/{id}/Carts/Payments", sales::addPayment);
        route("connect", "PUT", "Sales/{id}/Carts/Payments", sales::updatePayment);
        route("connect", "DELETE", "Sales/{id}/Carts/Payments/{s}", sales::removePayment);
        route("connect", "POST", "Sales/{id}/Carts/Checkout", sales::checkoutCart);
        route("payment", "GET", "Connect/PaymentMethods/Stored", sales::storedPaymentMethods);
        route("payment", "GET", "Connect/{id}/PaymentMethods", sales::availablePayments);
        route("payment", "GET", "Connect/{id}/PaymentMethods/GiftCard/{s}", sales::giftCardPaymentMethod);
        route("payment", "POST", "Connect/{id}/SecurePayments/CreditCards/TemporaryStore", sales::temporaryStore);
        route("connect-server", "GET", "rest/user/{id}/sites", this::userSites);
        route("connect-server", "GET", "rest/UserActionLink/{s}/Fetch", this::userActionContext);
        route("connect-server", "POST", "rest/UserActionLink/{s}/CreateUserSiteLink", this::createUserSiteLink);
    }

    /** Adds a route; in the path, {id} stands for a number and {s} for any one segment. */
    void route(String area, String method, String path, Action action) {
        String regex = Pattern.quote(path).replace("{id}", "\\E(-?\\d+)\\Q").replace("{s}", "\\E([^/]+)\\Q");
        routes.add(new Route(area, method, Pattern.compile(regex, Pattern.CASE_INSENSITIVE), action));
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path.replaceAll("/+$", "");
        boolean pathKnown = false;
        try {
            for (Route route : routes) {
                if (!route.area.equals(ex.area)) continue;
                Matcher m = route.path.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (route.method.equals(ex.method)) {
                    route.action.run(new Call(ex, m));
                    return;
                }
            }
            throw pathKnown ? error(405, 405, "The requested resource does not support http method '" + ex.method + "'.")
                    : error(404, 404, "No HTTP resource was found that matches the request URI.");
        } catch (Answer answer) {
            ex.json(answer.status, answer.json);
        } catch (State.Refused refused) {
            ex.json(400, errorJson(400, refused.getMessage()));
        }
    }

    // ---- answers and checks

    static Answer error(int status, int errorCode, String message) {
        return new Answer(status, errorJson(errorCode, message));
    }

    static String errorJson(int errorCode, String message) {
        return obj("ErrorCode", errorCode, "Message", message).toString();
    }

    /** The failure body of the token endpoint: the OAuth error as JSON inside "Message". */
    static Answer tokenError(int status, String oauthError) {
        return new Answer(status, obj("Message", obj("error", oauthError).toString()).toString());
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value == null) continue;
            if (value instanceof JsonElement) o.add(key, (JsonElement) value);
            else if (value instanceof Number) o.addProperty(key, (Number) value);
            else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
            else o.addProperty(key, value.toString());
        }
        return o;
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The valid token the request carries; 401 without one. */
    Token token(Call c) {
        Token token = state.token(c.ex.bearer());
        if (token == null) throw error(401, 401, "Authorization has been denied for this request.");
        return token;
    }

    /** The signed-in user of the request's token; 401 for none or an app token. */
    User user(Call c) {
        token(c);
        User user = state.userForToken(c.ex.bearer());
        if (user == null) throw error(401, 401, "Authorization has been denied for this request.");
        return user;
    }

    /** The signed-in user, who must be the user of the path's first id (rest/user/{id}/..). */
    User pathUser(Call c) {
        User user = user(c);
        if (c.id(1) != user.id) throw error(403, 403, "The user may only act on their own account.");
        return user;
    }

    /** The site of the SiteId header, or null. */
    Studio siteOfHeader(Call c) {
        String siteId = c.ex.header("SiteId");
        try {
            return siteId == null ? null : state.studioBySite(Integer.parseInt(siteId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- tokens

    private void issueToken(Call c) throws IOException {
        String basic = c.ex.header("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(CLIENT_CREDENTIAL.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(basic)) throw tokenError(401, "unauthorized_client");
        JsonObject body;
        try {
            body = c.body();
        } catch (Answer a) {
            throw tokenError(400, "invalid_request");
        }
        String grant = string(body, "grant_type");
        Token token;
        if ("password".equals(grant)) {
            token = passwordGrant(body);
        } else if ("facebooktoken".equals(grant)) {
            FacebookAccount account = state.facebookAccount(string(body, "token"));
            User user = account == null ? null : state.userByFacebookId(account.id);
            // 401: no user is linked to this Facebook login (the app then offers sign-up).
            if (user == null) throw tokenError(401, "invalid_grant");
            token = state.issueToken(user);
        } else if ("refresh_token".equals(grant)) {
            token = refreshGrant(string(body, "refresh_token"));
        } else {
            throw tokenError(400, "unsupported_grant_type");
        }
        c.ex.json(200, obj("access_token", token.accessToken, "refresh_token", token.refreshToken,
                "token_type", "Bearer", "expires_in", (token.expiresAt - System.currentTimeMillis() + 999) / 1000).toString());
    }

    private Token passwordGrant(JsonObject body) {
        String username = string(body, "username");
        String password = string(body, "password");
        String subscriberId = string(body, "subscriber_id");
        if (subscriberId != null) {
            Client client;
            try {
                client = state.subscriberSignIn(Integer.parseInt(subscriberId.trim()), username, password);
            } catch (NumberFormatException e) {
                client = null;
            }
            if (client == null) throw tokenError(400, "invalid_grant");
            Token token = state.issueToken(null);
            token.siteId = client.siteId;
            token.clientId = client.id;
            return token;
        }
        if (API_USER.equals(username) && API_USER_PASSWORD.equals(password)) {
            return state.issueToken(null);
        }
        if (ENGAGE_USER.equals(username) && ENGAGE_USER_PASSWORD.equals(password)) {
            Token token = state.issueToken(null);
            token.engage = true;
            return token;
        }
        User user = state.signIn(username, password);
        if (user == null) throw tokenError(400, "invalid_grant");
        return state.issueToken(user);
    }

    private Token refreshGrant(String refreshToken) {
        synchronized (state) {
            Token old = refreshToken == null ? null : State.find(state.tokens, t -> refreshToken.equals(t.refreshToken));
            Token token = state.refresh(refreshToken);
            if (token == null) throw tokenError(400, "invalid_grant");
            token.engage = old.engage;
            token.siteId = old.siteId;
            token.clientId = old.clientId;
            return token;
        }
    }

    // ---- users

    static JsonObject userJson(User u) {
        return obj("Id", u.id, "Username", u.email, "FirstName", u.firstName, "LastName", u.lastName,
                "Address", u.address, "City", u.city, "State", u.state, "PostalCode", u.postalCode,
                "Gender", u.gender, "BirthDate", u.birthDate, "MobilePhone", u.mobilePhone, "Country", u.country,
                "IsVerified", u.verified, "EmailOptIn", u.emailOptIn, "ProfileImageUrl", u.profileImageUrl);
    }

    private void userByEmail(Call c) throws IOException {
        token(c);
        String email = c.query.get("email");
        if (empty(email)) throw error(400, 400, "The email is required.");
        User user = state.findUserByEmail(email);
        if (user == null) throw error(404, 404, "No user has the e-mail " + email + ".");
        c.ex.json(200, userJson(user).toString());
    }

    private void requestPasswordChange(Call c) throws IOException {
        token(c);
        User user = state.user((int) c.id(1));
        if (user == null) throw error(404, 404, "User not found.");
        state.sendMail(user.email, "Reset your password");
        c.ex.json(204, null);
    }

    /** Creates an unverified user from the User body (Username = e-mail) and answers its id. */
    private void createUser(Call c) throws IOException {
        token(c);
        JsonObject body = c.body();
        String email = string(body, "Username");
        String password = string(body, "Password");
        if (empty(email) || !email.contains("@")) throw error(400, 400, "A valid e-mail address is required.");
        if (empty(password)) throw error(400, 400, "A password is required.");
        User user = new User();
        user.email = email.trim();
        user.password = password;
        applyProfile(user, body);
        synchronized (state) {
            if (state.findUserByEmail(user.email) != null) {
                throw error(409, ERROR_ACCOUNT_EXISTS, "An account already exists for " + user.email + ".");
            }
            state.addUser(user);
            Studio site = siteOfHeader(c);
            if (site != null) state.addClientFor(site.siteId, user);
        }
        c.ex.json(200, String.valueOf(user.id));
    }

    /** Copies the profile fields a User body carries onto the user (not id, login or verification). */
    private static void applyProfile(User user, JsonObject body) {
        if (body.has("FirstName")) user.firstName = string(body, "FirstName");
        if (body.has("LastName")) user.lastName = string(body, "LastName");
        if (body.has("Address")) user.address = string(body, "Address");
        if (body.has("City")) user.city = string(body, "City");
        if (body.has("State")) user.state = string(body, "State");
        if (body.has("PostalCode")) user.postalCode = string(body, "PostalCode");
        if (body.has("Gender")) user.gender = string(body, "Gender");
        if (body.has("BirthDate")) user.birthDate = string(body, "BirthDate");
        if (body.has("MobilePhone")) user.mobilePhone = string(body, "MobilePhone");
        if (body.has("Country")) user.country = string(body, "Country");
        if (body.has("EmailOptIn")) user.emailOptIn = body.get("EmailOptIn").getAsBoolean();
    }

    private void updateUser(Call c) throws IOException {
        User user = pathUser(c);
        JsonObject body = c.body();
        String email = string(body, "Username");
        synchronized (state) {
            if (!empty(email) && !email.trim().equalsIgnoreCase(user.email)) {
                if (state.findUserByEmail(email) != null) {
                    throw error(409, ERROR_ACCOUNT_EXISTS, "An account already exists for " + email + ".");
                }
                user.email = email.trim();
            }
            if (!empty(string(body, "Password"))) user.password = string(body, "Password");
            applyProfile(user, body);
        }
        c.ex.json(204, null);
    }

    /** Copies the user's profile to the user's client at every site. */
    private void syncUser(Call c) throws IOException {
        User user = pathUser(c);
        synchronized (state) {
            for (Client client : State.filter(state.clients, x -> x.userId == user.id)) {
                State.copyProfile(user, client);
            }
        }
        c.ex.json(204, null);
    }

    private void resendVerification(Call c) throws IOException {
        User user = pathUser(c);
        if (user.verified) throw error(400, 400, "The account is already verified.");
        state.sendMail(user.email, "Verify your e-mail address");
        c.ex.json(204, null);
    }

    private void profileImage(Call c) throws IOException {
        User user = pathUser(c);
        // "" when the user has none: the app stops asking once it has a value.
        c.ex.json(200, obj("Url", user.profileImageUrl == null ? "" : user.profileImageUrl).toString());
    }

    /**
     * Makes a connect user of the studio client proven by a subscriber token (EngageUser body), with
     * the client's e-mail as username and the given password. Needs an engage token.
     */
    private void createEngageUser(Call c) throws IOException {
        if (!token(c).engage) throw error(403, 403, "Only the engage account may convert clients.");
        JsonObject body = c.body();
        Token subscriber = state.token(string(body, "SubscriberToken"));
        if (subscriber == null || subscriber.clientId == null) throw error(400, 400, "The subscriber token is not valid.");
        String password = string(body, "Password");
        if (empty(password)) throw error(400, 400, "A password is required.");
        User user;
        synchronized (state) {
            Client client = state.client(subscriber.siteId, subscriber.clientId);
            if (client.userId != 0) throw error(409, ERROR_ACCOUNT_EXISTS, "The client already has an account.");
            if (empty(client.email)) throw error(400, ERROR_NO_EMAIL, "The client has no e-mail address.");
            if (state.findUserByEmail(client.email) != null) {
                throw error(409, ERROR_ACCOUNT_EXISTS, "An account already exists for " + client.email + ".");
            }
            user = new User();
            user.email = client.email.trim();
            user.password = password;
            user.firstName = client.firstName;
            user.lastName = client.lastName;
            user.gender = client.gender;
            user.birthDate = client.birthDate;
            user.address = client.addressLine1;
            user.city = client.city;
            user.state = client.state;
            user.postalCode = client.postalCode;
            user.country = client.country;
            user.mobilePhone = client.mobilePhone;
            user.emailOptIn = client.emailOptIn;
            state.addUser(user);
            client.userId = user.id;
        }
        c.ex.json(200, userJson(user).toString());
    }

    /** The Facebook account of a ThirdPartyProviderSignUpModel body; 400 for another provider or an unknown token. */
    private FacebookAccount providerAccount(JsonObject body) {
        if (!FACEBOOK_PROVIDER.equals(string(body, "Provider"))) throw error(400, 400, "Unknown provider.");
        FacebookAccount account = state.facebookAccount(string(body, "Token"));
        if (account == null) throw error(400, 400, "The provider token is not valid.");
        return account;
    }

    /** Creates a (verified) user from a Facebook login; 409 when the login or its e-mail has an account. */
    private void signUpWithProvider(Call c) throws IOException {
        token(c);
        JsonObject body = c.body();
        FacebookAccount account = providerAccount(body);
        synchronized (state) {
            if (state.userByFacebookId(account.id) != null || state.findUserByEmail(account.email) != null) {
                throw error(409, ERROR_ACCOUNT_EXISTS, "An account already exists for this Facebook login.");
            }
            User user = new User();
            user.email = account.email;
            user.firstName = account.firstName;
            user.lastName = account.lastName;
            user.verified = true;
            user.facebookId = account.id;
            state.addUser(user);
            Studio site = siteOfHeader(c);
            if (site != null) state.addClientFor(site.siteId, user);
        }
        c.ex.json(200, obj("Provider", FACEBOOK_PROVIDER, "Token", account.token).toString());
    }

    /** Links a Facebook login to the signed-in user; 409 when another user has it. */
    private void linkProvider(Call c) throws IOException {
        User user = user(c);
        JsonObject body = c.body();
        FacebookAccount account = providerAccount(body);
        synchronized (state) {
            User linked = state.userByFacebookId(account.id);
            if (linked != null && linked != user) throw error(409, 409, "The Facebook login belongs to another account.");
            user.facebookId = account.id;
        }
        c.ex.json(200, obj("Provider", FACEBOOK_PROVIDER, "Token", account.token).toString());
    }

    private void countries(Call c) throws IOException {
        token(c);
        JsonArray list = new JsonArray();
        for (Country country : state.countries) {
            list.add(obj("Id", country.id, "Code", country.code, "Name", country.name));
        }
        c.ex.json(200, list.toString());
    }

    private void provinces(Call c) throws IOException {
        token(c);
        Country country = state.country((int) c.id(1));
        if (country == null) throw error(404, 404, "Country not found.");
        JsonArray list = new JsonArray();
        for (Province province : country.provinces) {
            list.add(obj("Id", province.id, "Code", province.code, "Name", province.name));
        }
        c.ex.json(200, list.toString());
    }

    // ---- classes

    /**
     * The user of a class call: the token's user when the query's userid names them, null for
     * userid 0 or missing (a listing without booking state); 403 for another user's id.
     */
    User userOfQuery(Call c) {
        token(c);
        String userId = c.query.get("userid");
        if (empty(userId) || userId.trim().equals("0")) return null;
        User user = user(c);
        if (!userId.trim().equals(String.valueOf(user.id))) throw error(403, 403, "The user may only see their own bookings.");
        return user;
    }

    /**
     * rest/class with the filters of ApiCallUtils.getQualifiedClassesUrl: Id, locationId
     * (SiteLocationId), ProgramIds (any of them), startRange/endRange, count.
     */
    private void classes(Call c) throws IOException {
        User user = userOfQuery(c);
        JsonArray list = new JsonArray();
        synchronized (state) {
            List<ClassItem> found = new ArrayList<>(state.classes);
            found.sort((a, b) -> a.start.compareTo(b.start));
            String id = c.query.get("Id");
            String locationId = c.query.get("locationId");
            List<String> programIds = c.values("ProgramIds");
            LocalDateTime from = c.query.containsKey("startRange") ? dateTime(c.query.get("startRange")) : null;
            LocalDateTime to = c.query.containsKey("endRange") ? dateTime(c.query.get("endRange")) : null;
            int count = c.query.containsKey("count") ? number(c.query.get("count")) : Integer.MAX_VALUE;
            for (ClassItem item : found) {
                if (list.size() >= count) break;
                if (id != null && item.id != number(id)) continue;
                if (locationId != null && item.locationId != number(locationId)) continue;
                if (!programIds.isEmpty() && !programIds.contains(String.valueOf(item.description.programId))) continue;
                if (from != null && item.start.isBefore(from)) continue;
                if (to != null && !item.start.isBefore(to)) continue;
                list.add(classJson(item, user));
            }
        }
        c.ex.json(200, list.toString());
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw error(400, 400, "Not a number: " + s);
        }
    }

    private static LocalDateTime dateTime(String s) {
        try {
            return LocalDateTime.parse(s.trim(), ISO);
        } catch (RuntimeException e) {
            throw error(400, 400, "Not a date and time: " + s);
        }
    }

    /** The class's payment/booking status for the user, as ClassPaymentStatus. */
    private void paymentStatus(Call c) throws IOException {
        User user = userOfQuery(c);
        JsonObject status;
        synchronized (state) {
            ClassItem item = state.classItem(c.id(1));
            if (item == null) throw error(404, 404, "Class not found.");
            status = statusJson(item, user == null ? null : state.clientFor(item.siteId, user));
        }
        c.ex.json(200, obj("Status", status).toString());
    }

    /**
     * The booking status of the class for the client (Status ids of ScheduleClassDetail): 1
     * bookable, 2 booked, 12 booked but started (no cancel), 13 on the waitlist, 6 full with a
     * waitlist place, 8 no pass pays for it, 4 started (outside the booking window), 15 full,
     * 16 cancelled.
     */
    private JsonObject statusJson(ClassItem item, Client client) {
        boolean started = !item.start.isAfter(LocalDateTime.now());
        Visit visit = client == null ? null : bookedVisit(item, client);
        int id;
        String text;
        if (visit != null) {
            id = started ? 12 : 2;
            text = started ? "Booked; the class has started" : "Booked";
        } else if (item.canceled) {
            id = 16;
            text = "Class is cancelled";
        } else if (started) {
            id = 4;
            text = "Outside the booking window";
        } else if (client != null && waitlistEntry(item, client) != null) {
            id = 13;
            text = "Client on waitlist";
        } else if (state.isFull(item)) {
            boolean waitlist = item.schedule.waitlistAvailable
                    && item.othersWaitlisted + state.waitlistOfClass(item.id).size() < item.schedule.waitlistCapacity;
            id = waitlist ? 6 : 15;
            text = waitlist ? "Class is full; waitlist available" : "Class is full";
        } else if (client != null && state.passFor(client, item.description.programId, item.start) == null) {
            id = 8;
            text = "Payment required";
        } else {
            id = 1;
            text = "Bookable";
        }
        return obj("Id", id, "Status", text);
    }

    private Visit bookedVisit(ClassItem item, Client client) {
        return State.find(state.visitsOfClass(item.id), v -> v.clientId.equals(client.id));
    }

    private WaitlistEntry waitlistEntry(ClassItem item, Client client) {
        return State.find(state.waitlistOfClass(item.id), w -> w.clientId.equals(client.id));
    }

    /** A class as FavoriteClass reads it, with the booking state of the user's client at its site. */
    JsonObject classJson(ClassItem item, User user) {
        Studio studio = state.studioBySite(item.siteId);
        Client client = user == null ? null : state.clientFor(item.siteId, user);
        Visit visit = client == null ? null : bookedVisit(item, client);
        WaitlistEntry entry = client == null ? null : waitlistEntry(item, client);
        JsonObject status = statusJson(item, client);
        int statusId = status.get("Id").getAsInt();
        Staff staff = state.staff(item.siteId, item.staffId);
        Resource room = State.find(studio.resources, r -> r.id == item.resourceId);
        JsonArray visits = new JsonArray();
        if (visit != null) visits.add(visitJson(visit));
        return obj("Id", item.id, "Name", item.description.name, "Description", item.description.description,
                "Date", item.start.format(DATE), "StartTime", item.start.format(TIME), "EndTime", item.end.format(TIME),
                "Location", locationJson(state.location(item.locationId)),
                "Staff", staff == null ? null : staffJson(staff),
                "Room", room == null ? null : obj("Id", room.id, "Name", room.name),
                "Status", status, "Visits", visits,
                "WaitlistID", entry == null ? 0 : entry.id, "WaitlistPosition", entry == null ? 0 : state.position(entry),
                "Capacity", item.maxCapacity, "NumberRegistered", state.booked(item),
                "IsCancelled", item.canceled, "IsAvailable", statusId == 1 || statusId == 6 || statusId == 8,
                "IsWaitlistable", statusId == 6, "IsBooked", visit != null, "IsFull", state.isFull(item),
                "ClassTimeTBD", false, "ClassTypeId", item.description.sessionTypeId,
                "ClassDescriptionId", item.description.id, "IsCrossRegional", false);
    }

    /** A location as com.galrelor.domain.Location reads it; the locale from the studio's settings. */
    JsonObject locationJson(Location location) {
        Studio studio = state.studioBySite(location.siteId);
        String locale = null;
        if (studio.mboSettings != null && studio.mboSettings.has("StudioLocale")) {
            locale = studio.mboSettings.get("StudioLocale").getAsString().replace('_', '-');
        }
        return obj("Id", location.id, "SiteId", location.siteId, "SiteLocationId", location.id, "Name", location.name,
                "StudioName", studio.name, "Locale", locale);
    }

    static JsonObject staffJson(Staff staff) {
        return obj("Id", staff.id, "FirstName", staff.firstName, "LastName", staff.lastName, "Bio", staff.bio,
                "ImageUrl", staff.imageUrl);
    }

    /** A visit as com.galrelor.domain.Visit reads it (SiteVisitID = the studio's visit id). */
    JsonObject visitJson(Visit visit) {
        Studio studio = state.studioBySite(visit.siteId);
        Location location = state.location(visit.locationId);
        Staff staff = state.staff(visit.siteId, visit.staffId);
        ClassItem item = visit.classId == 0 ? null : state.classItem(visit.classId);
        Resource room = item == null ? null : State.find(studio.resources, r -> r.id == item.resourceId);
        return obj("Id", visit.id, "SiteVisitID", visit.id, "LocationName", location == null ? null : location.name,
                "SiteLocationID", visit.locationId, "SiteID", visit.siteId, "SiteName", studio.name,
                "MasterLocationID", visit.locationId,
                "StaffID", visit.staffId, "StaffFirstName", staff == null ? null : staff.firstName,
                "StaffLastName", staff == null ? null : staff.lastName, "StaffBio", staff == null ? null : staff.bio,
                "StaffImageUrl", staff == null ? null : staff.imageUrl, "RoomName", room == null ? null : room.name,
                "ClassName", visit.name, "StartTime", visit.start.format(TIME), "EndTime", visit.end.format(TIME),
                "ClassDescription", item == null ? null : item.description.description,
                "Date", visit.start.format(DATE),
                "Capacity", item == null ? null : item.maxCapacity,
                "NumberRegistered", item == null ? null : state.booked(item));
    }

    /** The class of an AddClientToClassModel body ({"ClassId":n}); 404 when there is none. */
    private ClassItem classOfBody(Call c) {
        JsonElement id = c.body().get("ClassId");
        ClassItem item = id == null || !id.isJsonPrimitive() ? null : state.classItem(id.getAsLong());
        if (item == null) throw error(404, 404, "Class not found.");
        return item;
    }

    /**
     * Books the user into the class (AddClientToClassModel): a visit that takes a place, paid by a
     * pass of the class's program. With checkVerified=true an unverified user is refused.
     */
    private void addToClass(Call c) throws IOException {
        User user = pathUser(c);
        if ("true".equalsIgnoreCase(c.query.get("checkVerified")) && !user.verified) {
            throw error(403, 403, "The user's e-mail address is not verified.");
        }
        synchronized (state) {
            ClassItem item = classOfBody(c);
            if (!item.start.isAfter(LocalDateTime.now())) throw error(400, 400, "The class has already started.");
            Client client = state.addClientFor(item.siteId, user);
            if (bookedVisit(item, client) == null && !item.canceled && !state.isFull(item)
                    && state.passFor(client, item.description.programId, item.start) == null) {
                throw error(400, 400, "The client has no pricing option that pays for this class.");
            }
            state.book(client, item);
        }
        c.ex.json(204, null);
    }

    /** Cancels one of the user's class visits before the class starts; the place is given back. */
    private void removeVisit(Call c) throws IOException {
        User user = pathUser(c);
        synchronized (state) {
            Visit visit = state.visit(c.id(2));
            Client client = visit == null ? null : state.client(visit.siteId, visit.clientId);
            if (client == null || client.userId != user.id || visit.classId == 0 || visit.lateCancelled) {
                throw error(404, 404, "Visit not found.");
            }
            if (!visit.start.isAfter(LocalDateTime.now())) throw error(400, 400, "The class has already started.");
            state.cancel(visit, false);
        }
        c.ex.json(204, null);
    }

    private void addToWaitlist(Call c) throws IOException {
        User user = pathUser(c);
        synchronized (state) {
            ClassItem item = classOfBody(c);
            if (!item.start.isAfter(LocalDateTime.now())) throw error(400, 400, "The class has already started.");
            state.addToWaitlist(state.addClientFor(item.siteId, user), item);
        }
        c.ex.json(204, null);
    }

    private void removeFromWaitlist(Call c) throws IOException {
        User user = pathUser(c);
        synchronized (state) {
            WaitlistEntry entry = state.waitlistEntry(c.id(2));
            Client client = entry == null ? null : state.client(entry.siteId, entry.clientId);
            if (client == null || client.userId != user.id) throw error(404, 404, "Waitlist entry not found.");
            state.removeFromWaitlist(entry);
        }
        c.ex.json(204, null);
    }

    // ---- user sites and user action links (UserService)

    /** The studios where the user has a client record, as UserSite. */
    private void userSites(Call c) throws IOException {
        User user = pathUser(c);
        JsonArray list = new JsonArray();
        synchronized (state) {
            for (Client client : State.filter(state.clients, x -> x.userId == user.id)) {
                list.add(obj("SiteId", client.siteId, "SiteName", state.studioBySite(client.siteId).name, "ClientId", client.id));
            }
        }
        c.ex.json(200, list.toString());
    }

    private JsonObject userActionJson(UserActionLink link) {
        return obj("ActionType", link.actionType, "SiteId", link.siteId, "SiteName", state.studioBySite(link.siteId).name,
                "Email", link.email);
    }

    private UserActionLink userActionLink(Call c) {
        UserActionLink link = state.userActionLink(c.arg(1));
        if (link == null) throw error(404, 404, "The link is not valid or was used already.");
        return link;
    }

    /** What an e-mailed link asks for (any valid token, e.g. before sign-in), as UserActionContext. */
    private void userActionContext(Call c) throws IOException {
        token(c);
        c.ex.json(200, userActionJson(userActionLink(c)).toString());
    }

    /** Joins the link's studio client record to the signed-in user; the link is used up. */
    private void createUserSiteLink(Call c) throws IOException {
        User user = user(c);
        UserActionLink link = userActionLink(c);
        state.linkUserSite(link, user);
        c.ex.json(200, userActionJson(link).toString());
    }
}
