// Stand-in for the app's API server (the snapshot's "api"), which can't be had here: a JDK HttpServer
// on 127.0.0.1, at a port chosen when it starts, serving the calls the app makes. Requests need the
// Bearer token it was started with. Posted meals are stored and the day's stats are computed from
// them; the water total and the ration plan are set by its caller.
package pro.valtevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer implements AutoCloseable {
    private final HttpServer server;
    private final String token;
    private final List<JSONObject> meals = new ArrayList<>();
    private double water;
    private JSONObject ration;

    public ApiServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The base address the snapshot's "api" points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setWater(double ml) {
        water = ml;
    }

    /** Today's plan, as {plan_title, items: [...]}; null for no plan. */
    public synchronized void setRation(JSONObject plan) {
        ration = plan;
    }

    public synchronized List<JSONObject> meals() {
        return new ArrayList<>(meals);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String[] path = ex.getRequestURI().getPath().split("/");
            String date = query(ex, "date");
            if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/api/meals")) {
                JSONObject meal = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                meals.add(meal);
                reply(ex, 201, meal.toString());
            } else if (path.length == 4 && path[2].equals("meals")) {
                reply(ex, 200, new JSONArray(dayMeals(path[3], date)).toString());
            } else if (path.length == 4 && path[2].equals("stats")) {
                JSONObject stats = new JSONObject();
                for (String k : new String[] { "calories", "protein", "fat", "carbs" }) {
                    double sum = 0;
                    for (JSONObject m : dayMeals(path[3], date)) sum += m.optDouble(k, 0);
                    stats.put("total_" + k, sum);
                }
                reply(ex, 200, stats.toString());
            } else if (path.length == 4 && path[2].equals("water")) {
                reply(ex, 200, new JSONObject().put("total", water).toString());
            } else if (path.length == 5 && path[2].equals("ration") && path[3].equals("today")) {
                reply(ex, 200, (ration == null ? new JSONArray() : new JSONArray().put(ration)).toString());
            } else {
                reply(ex, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception e) {
            reply(ex, 400, "{\"error\":\"bad_request\"}");
        }
    }

    private List<JSONObject> dayMeals(String uid, String date) {
        List<JSONObject> out = new ArrayList<>();
        String user = URLDecoder.decode(uid, StandardCharsets.UTF_8);
        for (JSONObject m : meals) {
            if (m.optString("user_id").equals(user) && date != null && m.optString("eaten_at").startsWith(date)) out.add(m);
        }
        return out;
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String kv : q.split("&")) {
            if (kv.startsWith(key + "=")) return URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
