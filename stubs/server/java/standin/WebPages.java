// Stand-in for the web pages the settings point at (which can't be had here).
package standin;

import java.io.IOException;
import java.util.Base64;

/**
 * Area "web": the web pages the settings (fma.properties) point at: the studio's web site
 * (ws.asp?studioid=), the web shop (payment/?studioid=), its sign-out (logout/), the privacy policy
 * (privacy/), the FAQ (faq/), and the promo images of the seed (promos/*.png) and users' photos (photos/*.png).
 */
public class WebPages implements Handler {

    /** A 1x1 blue PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path;
        if ((path.startsWith("promos/") || path.startsWith("photos/")) && path.endsWith(".png")) {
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

    private static void page(Exchange ex, String title, String text) throws IOException {
        ex.respond(200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>");
    }
}
