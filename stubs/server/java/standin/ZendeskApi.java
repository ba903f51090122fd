// Stand-in for the help centre (Zendesk) that the app's help-centre screen talks to (which
// can't be had here).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

/**
 * Area "zendesk": the help centre the app's Zendesk SDK talks to (the string zendesk_subdomain):
 * POST access/sdk/anonymous {"authentication":{...identity...}} with the headers Client-Identifier
 * and Mobile-Sdk-Identifier gives {"authentication":{"access_token":..}}; GET hc, with the header
 * "Authorization: Bearer <access token>", is the help centre's home page for the token's identity.
 */
public class ZendeskApi implements Handler {

    private final State state;

    public ZendeskApi(State state) {
        this.state = state;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if ("POST".equals(ex.method) && ex.path.equals("access/sdk/anonymous")) {
            if (isEmpty(ex.header("Client-Identifier")) || isEmpty(ex.header("Mobile-Sdk-Identifier"))) {
                ex.json(401, "{\"error\":\"Client-Identifier and Mobile-Sdk-Identifier are required\"}");
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(ex.body).getAsJsonObject();
            } catch (RuntimeException e) {
                request = null;
            }
            if (request == null || !request.has("authentication")) {
                ex.json(400, "{\"error\":\"authentication is required\"}");
                return;
            }
            JsonObject token = new JsonObject();
            token.addProperty("access_token", UUID.randomUUID().toString());
            synchronized (state) {
                state.helpCentreTokens.put(token.get("access_token").getAsString(), request.getAsJsonObject("authentication"));
            }
            JsonObject reply = new JsonObject();
            reply.add("authentication", token);
            ex.json(201, reply.toString());
        } else if ("GET".equals(ex.method) && (ex.path.equals("hc") || ex.path.startsWith("hc/"))) {
            JsonObject identity;
            synchronized (state) {
                identity = ex.bearer() == null ? null : state.helpCentreTokens.get(ex.bearer());
            }
            if (identity == null) {
                ex.respond(401, "text/html", "<html><body>Sign-in required</body></html>");
                return;
            }
            String user = identity.has("name") ? identity.get("name").getAsString() : "a guest";
            // Every identity gets the same three fixed topic titles here, whereas a real help
            // centre shows the articles it actually holds.
            ex.respond(200, "text/html", "<html><head><title>Help centre</title></head><body>"
                    + "<h1>Help centre</h1><p>For " + user + "</p><ul><li>Booking a class</li><li>Cancelling a booking</li>"
                    + "<li>Buying a pass</li></ul></body></html>");
        } else {
            ex.json(404, "{\"error\":\"Not found\"}");
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
