// Stand-in for the studio servers (see StandInServer): one request to them.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request to the stand-in server: its method, path below the area, query, headers and body. */
public class Exchange {
    /** The first segment of the request's path, e.g. "connect-server". */
    public final String area;
    public final String method;
    /** The path below the area, without a leading '/', e.g. "rest/user/5" for "/connect-server/rest/user/5". */
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** Every value of each query key, in order (query keeps the last one of a repeated key). */
    public final Map<String, List<String>> queryValues = new LinkedHashMap<>();
    public final String body;
    private final HttpExchange http;

    Exchange(HttpExchange http, String area, String path) throws IOException {
        this.http = http;
        this.area = area;
        this.method = http.getRequestMethod();
        this.path = path;
        String raw = http.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
                queryValues.computeIfAbsent(decode(key), k -> new ArrayList<>()).add(decode(value));
            }
        }
        InputStream in = http.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        this.body = buffer.toString(StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A request header, case-insensitively, or null. */
    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The bearer token of the Authorization header, or null. */
    public String bearer() {
        String auth = header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    public void respond(int status, String contentType, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        respondBytes(status, contentType + "; charset=utf-8", bytes);
    }

    public void respondBytes(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
        http.close();
    }

    public void json(int status, String json) throws IOException {
        respond(status, "application/json", json);
    }

    public void xml(int status, String xml) throws IOException {
        respond(status, "text/xml", xml);
    }
}
