package ua.callatix.graf;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/** Test helpers: the schedule servers' paths served from memory on 127.0.0.1, and schedules
 *  for today and tomorrow in Kyiv as 96 half-hour slots (1 on, 0 off, 2 maybe). */
final class Fixture {
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    static final String PAGE = "/customs/dynamicgpv-info.php";
    private static HttpServer server;

    /** Empties FILES and points the graf.server setting at the local server. */
    static void serve() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                byte[] b = FILES.get(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) ex.getResponseBody().write(b);
                ex.close();
            });
            server.start();
        }
        FILES.clear();
        System.setProperty("graf.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    static LocalDate today() { return LocalDate.now(Schedule.KYIV); }
    static int nowSlot() { return LocalTime.now(Schedule.KYIV).toSecondOfDay() / 1800; }

    /** On everywhere except `len` slots in state v starting `in` slots after the current one. */
    static int[] slots(int in, int len, int v) {
        int[] all = new int[96];
        Arrays.fill(all, 1);
        Arrays.fill(all, nowSlot() + in, nowSlot() + in + len, v);
        return all;
    }

    static int[] day(int[] all, int d) { return Arrays.copyOfRange(all, 48 * d, 48 * d + 48); }

    /** The JSON source's body for one queue, checked `ageMs` ago. */
    static void wattlo(String region, long ageMs, String queue, int[] all) throws Exception {
        JSONObject days = new JSONObject();
        for (int d = 0; d < 2; d++) {
            StringBuilder code = new StringBuilder();
            for (int s : day(all, d)) code.append(s == 1 ? '0' : s == 0 ? '1' : '2');
            days.put(today().plusDays(d).toString(), new JSONObject().put(queue, code));
        }
        FILES.put("/v1/regions/" + region + ".json", new JSONObject()
                .put("checkedAt", Instant.ofEpochMilli(System.currentTimeMillis() - ageMs).toString())
                .put("queues", new JSONArray().put(queue)).put("days", days).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A schedule page with one table a day, dated like "23 грудня 2026". */
    static byte[] page(String queue, int[] all) {
        StringBuilder h = new StringBuilder("<html><body>");
        for (int d = 0; d < 2; d++) {
            LocalDate date = today().plusDays(d);
            h.append("<h3>Графік на ").append(date.getDayOfMonth()).append(' ')
                    .append(Parser.MONTHS.get(date.getMonthValue() - 1)).append(' ').append(date.getYear())
                    .append("</h3><table class=\"gpv-table\"><tr><th>Черга</th></tr><tr><td class=\"gpv-q\">")
                    .append(queue).append("</td>");
            for (int s : day(all, d))
                h.append("<td class=\"gpv-c ").append(s == 1 ? "gpv-s1" : s == 0 ? "gpv-s2" : "gpv-s3").append("\"></td>");
            h.append("</tr></table>");
        }
        return h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Stores a schedule as refresh does, with the queue chosen and fresh "at". */
    static void store(Context c, String queue, int[] all) throws Exception {
        JSONArray days = new JSONArray();
        for (int d = 0; d < 2; d++)
            days.put(new JSONObject().put("date", today().plusDays(d).toString())
                    .put("queues", new JSONObject().put(queue, new JSONArray(day(all, d)))));
        Schedule.prefs(c).edit().putString("queue", queue).putLong("at", System.currentTimeMillis())
                .putString("json", new JSONObject().put("days", days).put("region", Schedule.POLTAVA).toString()).commit();
    }

    static JSONObject stored(Context c) throws Exception { return new JSONObject(Schedule.json(c)); }
}
