// Stand-in for the app maker's engage JSON API (which can't be had here).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.Model.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Area "engage": the engage JSON API of the app's server.api.json requests (all GET): the owner's
 * studio list, check user, gym info, promos, device (un)registration, messages and message read.
 * Unknown owners answer {"result":true,"message":..} (the app's error form), unknown gyms HTTP 404.
 */
public class EngageApi implements Handler {

    /** The key string GymSettingsFactory decrypts the Perkville login with. */
    static final String SETTINGS_KEY = "DECRYPTION_KEY_PLACEHOLDER";
    private static final int MESSAGES_PER_PAGE = 20;

    private final State state;

    public EngageApi(State state) {
        this.state = state;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String[] p = ex.path.split("/");
        if (!"GET".equals(ex.method)) {
            ex.json(405, error("Method not allowed"));
        } else if (p.length == 3 && p[0].equals("clients") && p[2].equals("gyms")) {
            gyms(ex, p[1]);
        } else if (p.length == 4 && p[0].equals("clients") && p[2].equals("check_user")) {
            // The app maker's check that the account (and app version) is enabled: the stand-in
            // never grants it.
            ex.json(200, "{\"enabled\":false}");
        } else if (p.length == 2 && p[0].equals("gyms")) {
            gymInfo(ex, p[1]);
        } else if (p.length == 5 && p[0].equals("gyms") && p[2].equals("promos_groups") && p[4].equals("promos")) {
            promos(ex, p[1], p[3]);
        } else if (ex.path.equals("gcm/register_device")) {
            boolean known = state.studio(ex.query.getOrDefault("gym_id", "")) != null && notEmpty(ex.query.get("device_id"));
            if (known) {
                state.registerDevice(ex.query.get("gym_id"), ex.query.get("clientidmbo"), ex.query.get("device_id"));
            }
            ex.json(200, "{\"success\":" + known + "}");
        } else if (ex.path.equals("gcm/unregister_device")) {
            boolean done = state.unregisterDevice(ex.query.getOrDefault("gym_id", ""), ex.query.getOrDefault("device_id", ""));
            ex.json(200, "{\"success\":" + done + "}");
        } else if (ex.path.equals("gcm/read_message")) {
            boolean done = isNumber(ex.query.get("message_id")) && state.markRead(Long.parseLong(ex.query.get("message_id")));
            ex.json(200, "{\"success\":" + done + "}");
        } else if (p.length == 5 && p[0].equals("gcm") && p[1].equals("messages")) {
            messages(ex, p[2], p[3], p[4]);
        } else {
            ex.json(404, error("No such resource: " + ex.path));
        }
    }

    private void gyms(Exchange ex, String ownerId) throws IOException {
        if (!ownerId.equals(state.owner.id)) {
            ex.json(200, error("Unknown client " + ownerId));
            return;
        }
        JsonArray gyms = new JsonArray();
        synchronized (state) {
            for (Studio studio : state.studios) {
                JsonObject gym = new JsonObject();
                gym.addProperty("id", studio.id);
                gym.addProperty("studio_id", studio.siteId);
                gym.addProperty("studio", studio.name);
                gym.addProperty("state", studio.state);
                gym.addProperty("country", studio.country);
                gyms.add(gym);
            }
        }
        ex.json(200, gyms.toString());
    }

    private void gymInfo(Exchange ex, String gymId) throws IOException {
        JsonObject info = new JsonObject();
        synchronized (state) {
            Studio studio = state.studio(gymId);
            if (studio == null) {
                ex.json(404, error("Unknown gym " + gymId));
                return;
            }
            JsonObject contact = studio.contact.deepCopy();
            contact.addProperty("siteid", String.valueOf(studio.siteId));
            contact.addProperty("locationid", String.valueOf(studio.locations.get(0).id));
            info.add("contact", contact);
            JsonObject settings = state.settingsOf(studio);
            for (String key : new String[] {"perkville_username", "perkville_password"}) {
                String plain = settings.has(key) ? settings.get(key).getAsString() : "";
                settings.addProperty(key, plain.isEmpty() ? "" : encrypt(plain, SETTINGS_KEY));
            }
            info.add("settings", settings);
            info.add("live_edit", studio.liveEdit);
            JsonArray groups = new JsonArray();
            for (PromoGroup group : studio.promoGroups) {
                JsonObject g = new JsonObject();
                g.addProperty("id", group.id);
                g.addProperty("name", group.name);
                groups.add(g);
            }
            info.add("promos_groups", groups);
        }
        ex.json(200, info.toString());
    }

    private void promos(Exchange ex, String gymId, String groupId) throws IOException {
        JsonArray promos = new JsonArray();
        synchronized (state) {
            Studio studio = state.studio(gymId);
            PromoGroup group = studio == null || !isNumber(groupId) ? null
                    : State.find(studio.promoGroups, g -> g.id == Long.parseLong(groupId));
            if (group == null) {
                ex.json(404, error("Unknown gym or promo group"));
                return;
            }
            for (Promo promo : group.promos) {
                JsonObject o = new JsonObject();
                o.addProperty("id", promo.id);
                o.addProperty("title", promo.title);
                // Seed image paths are relative to this server.
                o.addProperty("url", promo.url.startsWith("http") ? promo.url : "http://" + ex.header("Host") + "/" + promo.url);
                o.addProperty("link", promo.link);
                o.addProperty("flurry_identifier", promo.flurryIdentifier);
                promos.add(o);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("promos", promos);
        ex.json(200, reply.toString());
    }

    private void messages(Exchange ex, String gymId, String deviceId, String pageText) throws IOException {
        JsonArray texts = new JsonArray();
        JsonArray ids = new JsonArray();
        int page = isNumber(pageText) ? Integer.parseInt(pageText) : 0;
        synchronized (state) {
            Studio studio = state.studio(gymId);
            if (studio == null || page < 1) {
                ex.json(404, error("Unknown gym or page"));
                return;
            }
            // Push messages reach devices registered for the studio only.
            List<Message> all = state.device(gymId, deviceId) == null ? List.of() : studio.messages;
            for (int i = (page - 1) * MESSAGES_PER_PAGE; i < Math.min(all.size(), page * MESSAGES_PER_PAGE); i++) {
                texts.add(all.get(i).text);
                ids.add(all.get(i).id);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("page", page);
        reply.add("messages", texts);
        reply.add("message_ids", ids);
        ex.json(200, reply.toString());
    }

    /** The engage error object the app's parsers turn into an error. */
    static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.addProperty("message", message);
        return o.toString();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static boolean isNumber(String s) {
        return s != null && s.matches("\\d{1,18}");
    }

    /** AES/CBC/PKCS5Padding with the first 16 bytes of SHA-256(key); Base64(IV + cipher text). */
    static String encrypt(String plain, String key) {
        try {
            byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
