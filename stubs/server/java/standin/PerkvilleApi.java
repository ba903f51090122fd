// Stand-in for the Perkville rewards API (which can't be had here).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.Model.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Area "perkville": the Perkville rewards API of the app's server.api.json.perkville requests.
 * HTTP basic authentication with the business's API login (401 otherwise); every answer is HTTP
 * 200 with "status" success or failure plus "errors":[{"code","message"}].
 */
public class PerkvilleApi implements Handler {

    private final State state;

    public PerkvilleApi(State state) {
        this.state = state;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        // businesses/{id}/{resource}/
        String[] p = ex.path.split("/");
        PerkvilleBusiness business = p.length == 3 && p[0].equals("businesses") && p[1].matches("\\d{1,9}")
                ? state.perkvilleBusiness(Integer.parseInt(p[1])) : null;
        if (business == null) {
            ex.json(404, failure("NOT_FOUND", "No such business or resource"));
            return;
        }
        if (!authorized(ex, business)) {
            ex.json(401, failure("NOT_AUTHENTICATED", "Invalid API credentials"));
            return;
        }
        String email = ex.query.get("email");
        JsonObject body = "POST".equals(ex.method) && !ex.body.isEmpty() ? JsonParser.parseString(ex.body).getAsJsonObject() : null;
        String route = ex.method + " " + p[2];
        switch (route) {
            case "GET perks":
                perks(ex, business);
                break;
            case "GET connections":
                connection(ex, business, email);
                break;
            case "POST connections":
                if (body == null || text(body, "email") == null) {
                    ex.json(200, failure("INVALID_EMAIL", "An e-mail address is required"));
                } else {
                    state.addConnection(business, text(body, "email"), text(body, "first_name"), text(body, "last_name"),
                            text(body, "location_id"));
                    ex.json(200, success().toString());
                }
                break;
            case "GET vouchers":
                vouchers(ex, business, email);
                break;
            case "POST vouchers":
                redeem(ex, business, body);
                break;
            default:
                ex.json(404, failure("NOT_FOUND", "No such resource"));
        }
    }

    private static boolean authorized(Exchange ex, PerkvilleBusiness business) {
        String auth = ex.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String expected = business.username + ":" + business.password;
        try {
            return expected.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void perks(Exchange ex, PerkvilleBusiness business) throws IOException {
        JsonArray perks = new JsonArray();
        synchronized (state) {
            for (Perk perk : business.perks) {
                JsonObject o = new JsonObject();
                o.addProperty("id", perk.id);
                o.addProperty("title", perk.title);
                o.addProperty("description", perk.description);
                o.addProperty("points", perk.points);
                o.addProperty("type", perk.type);
                perks.add(o);
            }
        }
        JsonObject reply = success();
        reply.add("perks", perks);
        ex.json(200, reply.toString());
    }

    private void connection(Exchange ex, PerkvilleBusiness business, String email) throws IOException {
        JsonObject o = new JsonObject();
        synchronized (state) {
            PerkvilleConnection connection = state.connection(business, email);
            o.addProperty("active", connection != null && connection.active);
            o.addProperty("balance", connection == null ? 0 : connection.balance);
            o.addProperty("first_name", connection == null ? null : connection.firstName);
            o.addProperty("last_name", connection == null ? null : connection.lastName);
            o.addProperty("email", email);
        }
        JsonObject reply = success();
        reply.add("connection", o);
        ex.json(200, reply.toString());
    }

    private void vouchers(Exchange ex, PerkvilleBusiness business, String email) throws IOException {
        JsonArray expanded = new JsonArray();
        synchronized (state) {
            for (Voucher voucher : state.vouchers(business, email == null ? "" : email)) {
                JsonObject o = new JsonObject();
                o.addProperty("voucher_code", voucher.voucherCode);
                o.addProperty("perk_title", voucher.perkTitle);
                o.addProperty("location_name", voucher.locationName);
                o.addProperty("expire_date", voucher.expireDate);
                o.addProperty("voucher_status", voucher.voucherStatus);
                o.addProperty("fine_print", voucher.finePrint);
                expanded.add(o);
            }
        }
        JsonObject reply = success();
        reply.add("expanded", expanded);
        ex.json(200, reply.toString());
    }

    private void redeem(Exchange ex, PerkvilleBusiness business, JsonObject body) throws IOException {
        String perkId = body == null ? null : text(body, "perk_id");
        if (perkId == null || !perkId.matches("\\d{1,9}")) {
            ex.json(200, failure("INVALID_PERK", "Unknown perk"));
            return;
        }
        try {
            state.redeem(business, text(body, "email"), Integer.parseInt(perkId), locationName(text(body, "location_id")));
            ex.json(200, success().toString());
        } catch (State.Refused refused) {
            String code = refused.getMessage();
            String message = code.equals("NOT_ENOUGH_POINTS") ? "You don't have enough points for this perk."
                    : code.equals("NOT_CONNECTED") ? "This e-mail has not joined the rewards program." : "Unknown perk";
            ex.json(200, failure(code, message));
        }
    }

    /** The name of the location the app names by its site id and location id joined. */
    private String locationName(String siteAndLocation) {
        synchronized (state) {
            for (Studio studio : state.studios) {
                for (Location location : studio.locations) {
                    if ((studio.siteId + "" + location.id).equals(siteAndLocation)) return location.name;
                }
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    private static String failure(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject o = new JsonObject();
        o.addProperty("status", "failure");
        o.add("errors", errors);
        return o.toString();
    }
}
