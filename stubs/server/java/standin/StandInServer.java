// Stand-in for the studio servers the app talks to (which can't be had here): the server.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the studio servers the app talks to (the engage JSON API, the SOAP API, the connect
 * REST API, Perkville, the help centre's token service and the web pages the settings name), which
 * can't be had here. Listens on this machine only and keeps its state in memory (State), loaded
 * from seed.json beside it. Card payments are declined unless a test's own call sets
 * state().cardPaymentsApproved. Areas by the first path segment: engage, soap, auth,
 * connect-server, api, connect, payment, perkville, zendesk, web.
 */
public class StandInServer {
    private static StandInServer running;

    private final HttpServer http;
    private final Map<String, Handler> areas = new ConcurrentHashMap<>();
    private State state;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            String full = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            int slash = full.indexOf('/');
            String area = slash < 0 ? full : full.substring(0, slash);
            String rest = slash < 0 ? "" : full.substring(slash + 1);
            Handler handler = areas.get(area);
            try {
                if (handler == null) {
                    new Exchange(exchange, area, rest).respond(404, "text/plain", "no area " + area);
                } else {
                    handler.handle(new Exchange(exchange, area, rest));
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
    }

    void area(String name, Handler handler) {
        areas.put(name, handler);
    }

    /**
     * Starts the server once per JVM with the seed's data (port 0 = any free port) and returns it;
     * later calls return the running one.
     */
    public static synchronized StandInServer start(int port) throws IOException {
        if (running == null) {
            StandInServer server = new StandInServer(port);
            server.reset();
            server.http.start();
            running = server;
        }
        return running;
    }

    /** Puts the seed's data back, as at the start. */
    public synchronized StandInServer reset() throws IOException {
        state = State.load();
        area("engage", new EngageApi(state));
        area("soap", new SoapApi(state));
        ConnectApi connect = new ConnectApi(state);
        for (String area : new String[] {"auth", "connect-server", "api", "connect", "payment"}) {
            area(area, connect);
        }
        area("perkville", new PerkvilleApi(state));
        area("zendesk", new ZendeskApi(state));
        area("web", new WebPages(state));
        return this;
    }

    public State state() {
        return state;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StandInServer server = start(port);
        System.out.println("Stand-in server on http://localhost:" + server.port() + "/");
    }
}
