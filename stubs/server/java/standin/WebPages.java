// Stand-in for the web pages the settings point at (which can't be had here).
package standin;

import standin.Model.*;

import java.io.IOException;
import java.util.Base64;

/**
 * Area "web": the web pages the settings (fma.properties) point at: the studio's web site
 * (ws.asp?studioid=), the web shop (payment/?studioid=), its sign-out (logout/), the privacy policy
 * (privacy/), the FAQ (faq/), and the promo images (promos/*.png) and users' photos (photos/*.png)
 * that the seed or the state names; any other image is not found (404).
 */
public class WebPages implements Handler {

    /** A 1x1 blue PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final State state;

    public WebPages(State state) {
        this.state = state;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path;
        if (isImage(path)) {
            // Every promo image or user photo the state names gets this same 1x1 blue PNG, whereas
            // the real site serves each image's own picture.
            ex.respondBytes(200, "image/png", PNG);
        } else if (path.equals("ws.asp")) {
            page(ex, "Studio " + ex.query.getOrDefault("studioid", "").replaceAll("[^0-9]", ""), "Class schedule, prices and policies of the studio.");
        } else if (path.startsWith("payment")) {
            page(ex, "Web shop of studio " + ex.query.getOrDefault("studioid", "").replaceAll("[^0-9]", ""),
                    "Pricing options of the studio, sold online.");
        } else if (path.startsWith("logout")) {
            page(ex, "Signed out", "You have been signed out of the web shop.");
        } else if (path.startsWith("faq")) {
            page(ex, "Frequently asked questions", "Booking, cancelling and paying for classes in the app.");
        } else if (path.startsWith("privacy")) {
            page(ex, "Privacy policy", "What the app and the studios keep about you, and why.");
        } else {
            ex.respond(404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    /** Whether a promo's image or a user's photo is at web/{path} (a seed url is relative to this server). */
    private boolean isImage(String path) {
        String url = "/web/" + path;
        synchronized (state) {
            for (Studio studio : state.studios) {
                for (PromoGroup group : studio.promoGroups) {
                    if (State.find(group.promos, p -> ("/" + p.url).endsWith(url)) != null) return true;
                }
            }
            return State.find(state.users, u -> ("/" + u.profileImageUrl).endsWith(url)) != null;
        }
    }

    private static void page(Exchange ex, String title, String text) throws IOException {
        ex.respond(200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>");
    }
}
