/*
 * Keeps one shared-preferences store as the cache of outage schedules and drives the work around
 * it. refresh downloads a schedule and turns it into days of 48 half-hour slots per queue, where 1
 * is power on, 0 is off and 2 is maybe. It then stores the result as JSON and compares it with the
 * previous copy to post change notifications. reschedule reads the same JSON to set one alarm ten
 * minutes before the chosen queue's next switch. schedulePoll and scheduleJob keep refreshes
 * coming through a five-minute alarm and a periodic job. The keys "json", "at", "region" and
 * "queue" are the state these methods share.
 */
package ua.callatix.graf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Спільна логіка: кеш, фонове оновлення, сповіщення. */
final class Schedule {
    /**
     * Page handed to Parser.parse; refresh uses it only when the region is POLTAVA.
     */
    static final String SOURCE =
            "https://www.poe.pl.ua/customs/dynamicgpv-info.php";
    /**
     * Base for per-region JSON; refresh appends the region id and ".json", so POLTAVA gives
     * ".../poltavska-oblast.json".
     */
    static final String WATTLO =
            "https://schedule-api.example/v1/regions/";
    static final String POLTAVA = "poltavska-oblast";
    /**
     * Two hours; wattlo rejects data whose check time is older than this.
     */
    static final long STALE_MS = 2 * 3_600_000L;
    /**
     * Ten minutes; reschedule subtracts it from each switch time.
     */
    static final long WARN_MS = 10 * 60_000L;
    /**
     * Delay between polls set by schedulePoll.
     */
    static final long POLL_MS = 5 * 60_000L;
    /**
     * Action of the poll intent, which tells it apart from the warning alarm sent to the same
     * receiver.
     */
    static final String POLL = "ua.callatix.graf.POLL";
    static final String CHANNEL = "alerts";
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("callatix", Context.MODE_PRIVATE);
    }

    static String json(Context c) {
        // The default is an empty days array, so readers can parse the cache before the first
        // successful refresh, and notifyChanges treats it as a first run.
        return prefs(c).getString("json", "{\"days\":[]}");
    }

    static long age(Context c) {
        // With no "at" saved the default 0 makes the age roughly the current epoch time, so the
        // cache reads as very stale.
        return System.currentTimeMillis() - prefs(c).getLong("at", 0);
    }

    /**
     * synchronized stops two refreshes in this process from interleaving their read of the old
     * JSON with the write of the new one.
     */
    static synchronized void refresh(Context c) {
        // The attempt time goes into the editor first, so "at" is updated on failure as well as on
        // success.
        var ed = prefs(c).edit().putLong("at", System.currentTimeMillis());
        String region = region(c);
        try {
            List<Parser.Day> days = null;
            // Полтавщина — власний парсер сайту обленерго; інші регіони або збій — wattlo.
            if (POLTAVA.equals(region)) {
                try { days = Parser.parse(download(SOURCE)); }
                catch (Exception unavailable) { days = null; }
            }
            // A parser exception or an empty result falls through to the wattlo source, which is
            // also the only source for every other region.
            if (days == null || days.isEmpty())
                days = wattlo(download(WATTLO + region + ".json"));
            if (days.isEmpty())
                throw new IOException("на сьогодні графіка для цього регіону немає");
            // Stored shape is {"days":[{"date":..,"queues":{name:[48 ints]}}],"region":..}; a null
            // date is kept as JSON null, and readers skip such days.
            JSONArray arr = new JSONArray();
            for (var d : days) {
                JSONObject qs = new JSONObject();
                for (var e : d.queues.entrySet()) {
                    JSONArray a = new JSONArray();
                    for (int s : e.getValue()) a.put(s);
                    qs.put(e.getKey(), a);
                }
                arr.put(new JSONObject().put("date", d.date == null ? JSONObject.NULL : d.date)
                        .put("queues", qs));
            }
            // Read before apply, so this is still the previous cache to compare against.
            String old = json(c);
            ed.putString("json", new JSONObject().put("days", arr).put("region", region).toString());
            // A failed notification must not stop the new schedule from being saved.
            try { notifyChanges(c, old, arr); } catch (Exception ignored) {}
        } catch (Throwable keepOld) {
            // On any failure the previous days stay and only an "error" message is added; the next
            // successful refresh writes a fresh object without it.
            try { ed.putString("json", new JSONObject(json(c)).put("error",
                    String.valueOf(keepOld.getMessage())).toString()); } catch (JSONException ignored) {}
        }
        // One asynchronous write covers the timestamp and whichever JSON was chosen above.
        ed.apply();
    }

    static String region(Context c) {
        // Falls back to POLTAVA when no region has been chosen.
        return prefs(c).getString("region", POLTAVA);
    }

    static byte[] download(String url) throws IOException {
        // The graf.server setting (a system property such as http://127.0.0.1:8765) sends both
        // sources to that host instead, with their paths kept.
        String server = System.getProperty("graf.server");
        if (server != null) url = url.replaceFirst("^https://[^/]+", server);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(20_000);
        con.setReadTimeout(20_000);
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (light-schedule)");
        // getInputStream throws IOException for HTTP error statuses, so refresh sees them as
        // failures; disconnect runs in both cases.
        try (InputStream in = con.getInputStream()) { return readAll(in); }
        finally { con.disconnect(); }
    }

    static final ZoneId KYIV = ZoneId.of("Europe/Kyiv");

    /** {days:{дата:"48 цифр"}, queues, checkedAt} → days у форматі Parser;
     *  лише сьогодні і далі. */
    static List<Parser.Day> wattlo(byte[] body) throws Exception {
        JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // If neither timestamp is present the staleness check is skipped; a value that isn't an
        // ISO instant makes Instant.parse throw, which refresh catches.
        String at = root.optString("checkedAt", root.optString("updatedAt", ""));
        if (!at.isEmpty() && System.currentTimeMillis()
                - Instant.parse(at).toEpochMilli() > STALE_MS)
            throw new IOException("джерело графіка давно не оновлювалось");
        // Date keys are compared as yyyy-MM-dd strings against today in Kyiv, so past days are
        // dropped.
        String today = LocalDate.now(KYIV).toString();
        // When present, this list fixes both which queues are read and their order; otherwise each
        // day's own keys are used.
        JSONArray order = root.optJSONArray("queues");
        JSONObject days = root.getJSONObject("days");
        ArrayList<String> keys = new ArrayList<>();
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.compareTo(today) >= 0) keys.add(k); // ISO сортується лексикографічно
        }
        Collections.sort(keys);
        ArrayList<Parser.Day> out = new ArrayList<>();
        for (String date : keys) {
            JSONObject qs = days.getJSONObject(date);
            Parser.Day d = new Parser.Day();
            d.date = date;
            int n = order != null ? order.length() : qs.length();
            Iterator<String> it = qs.keys();
            for (int i = 0; i < n; i++) {
                String name = order != null ? order.getString(i) : it.next();
                // A queue missing from a day yields "" and is skipped by the length check, as is
                // any code that isn't exactly 48 characters.
                String code = qs.optString(name, "");
                if (code.length() != 48) continue;
                int[] slots = new int[48];
                // Example: a code starting "0012" gives slots 1, 1, 0, 2.
                for (int s = 0; s < 48; s++) {
                    char ch = code.charAt(s);
                    // '0' — світло є (1), '1' — світла немає (0), інше — можливо (2)
                    slots[s] = ch == '0' ? 1 : ch == '1' ? 0 : 2;
                }
                d.queues.put(name, slots);
            }
            // Days with no valid queue are left out, so an empty list means no usable schedule and
            // refresh reports an error.
            if (!d.queues.isEmpty()) out.add(d);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Планує точний будильник за 10 хв до найближчого вимкнення чи увімкнення світла. */
    static void reschedule(Context c) {
        // Віджет оновлюється при кожному переплануванні.
        try { StatusWidget.updateAll(c); } catch (Throwable ignore) {}
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Without a chosen queue the loop below never runs, bestTitle stays null and any pending
        // warning is cancelled.
        String queue = prefs(c).getString("queue", null);
        long now = System.currentTimeMillis();
        // Only the earliest future warning across all days is kept.
        long best = Long.MAX_VALUE;
        String lastDate = null, bestTitle = null, bestText = null;
        Integer lastSlot = null;
        try {
            JSONArray days = new JSONObject(json(c)).getJSONArray("days");
            for (int i = 0; queue != null && i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                JSONArray q = day.getJSONObject("queues").optJSONArray(queue);
                if (day.isNull("date") || q == null) continue;
                LocalDate date = LocalDate.parse(day.getString("date"));
                // Попередній стан переносимо лише з учорашнього дня.
                Integer prev = lastDate != null && LocalDate.parse(lastDate).plusDays(1).equals(date)
                        ? lastSlot : null;
                // prev is null on the first day or after a gap in dates, so slot 0 compares with
                // itself and cannot be an event; otherwise yesterday's slot 47 decides whether
                // midnight is a switch.
                for (int s = 0; s < 48; s++) {
                    // Only value 1 counts as power on, so a maybe slot (2) is treated as off.
                    boolean on = q.getInt(s) == 1;
                    boolean wasOn = prev == null ? on : prev == 1;
                    prev = q.getInt(s);
                    if (on == wasOn) continue; // лише зміна стану
                    // Example: a switch at slot 14 is 07:00 Kyiv time, so the warning is set for
                    // 06:50; building from the zoned start of day keeps this right on
                    // daylight-saving days.
                    long at = date.atStartOfDay(KYIV).plusMinutes(30L * s).toInstant().toEpochMilli()
                            - WARN_MS; // за 10 хв до події
                    if (at > now && at < best) {
                        best = at;
                        if (on) {
                            bestTitle = "Через 10 хв увімкнуть світло";
                            bestText = "Черга " + queue + " · світло з " + hm(s);
                        } else {
                            // кінець вимкнення = перший увімкнений слот далі
                            int end = s;
                            while (end < 48 && q.getInt(end) != 1) end++;
                            bestTitle = "Через 10 хв вимкнуть світло";
                            // end reaches 48 when power stays off until midnight; the span is not
                            // followed into the next day.
                            bestText = "Черга " + queue + " · без світла "
                                    + hm(s) + "–" + hm(end);
                        }
                    }
                }
                // Remembered so the next day can carry this day's last slot as its previous state.
                lastDate = day.getString("date");
                lastSlot = q.getInt(47);
            }
        } catch (Exception broken) {
            // лишаємо знайдене до збою
        }
        // Request code 1 with FLAG_UPDATE_CURRENT keeps at most one warning alarm: a new call
        // replaces the old extras, and cancel matches regardless of extras.
        PendingIntent pi = PendingIntent.getBroadcast(c, 1,
                new Intent(c, AlarmReceiver.class)
                        .putExtra("title", bestTitle)
                        .putExtra("text", bestText),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No future switch was found.
        if (bestTitle == null) { am.cancel(pi); return; }
        try {
            // From API 31 exact alarms need permission; both this check and a caught
            // SecurityException lead to the inexact call below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                throw new SecurityException("no exact alarms");
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi);
        } catch (SecurityException noExact) {
            // точні будильники недоступні — ставимо неточний
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi);
        }
    }

    static String hm(int slot) { return Parser.hm(slot); }

    /**
     * Copies a JSON number array to int[]; getInt throws JSONException on a non-numeric entry.
     */
    static int[] ints(JSONArray a) throws JSONException {
        int[] r = new int[a.length()];
        for (int i = 0; i < r.length; i++) r[i] = a.getInt(i);
        return r;
    }

    /** Порівнює новий графік зі старим і шле сповіщення про зміни. */
    static void notifyChanges(Context c, String oldJson, JSONArray fresh) throws JSONException {
        String queue = prefs(c).getString("queue", null);
        JSONArray old = new JSONObject(oldJson).getJSONArray("days");
        // An empty old list means a first run, so nothing is announced.
        if (queue == null || old.length() == 0) return; // перший запуск — мовчимо
        HashMap<String, int[]> oldByDate = new HashMap<>();
        for (int i = 0; i < old.length(); i++) {
            JSONObject d = old.getJSONObject(i);
            JSONArray q = d.getJSONObject("queues").optJSONArray(queue);
            if (!d.isNull("date") && q != null) oldByDate.put(d.getString("date"), ints(q));
        }
        LocalDate today = LocalDate.now(KYIV);
        // Current half-hour slot; for 13:47 that is 49620 seconds / 1800 = 27.
        int nowSlot = LocalTime.now(KYIV).toSecondOfDay() / 1800;
        ArrayList<String> lines = new ArrayList<>();
        boolean update = false;
        String firstDay = null;
        for (int i = 0; i < fresh.length(); i++) {
            JSONObject d = fresh.getJSONObject(i);
            JSONArray q = d.getJSONObject("queues").optJSONArray(queue);
            if (d.isNull("date") || q == null) continue;
            LocalDate date = LocalDate.parse(d.getString("date"));
            if (date.isBefore(today)) continue;
            int from = date.equals(today) ? nowSlot : 0; // минулий час не сповіщаємо
            int[] f = ints(q);
            int[] o = oldByDate.get(d.getString("date"));
            // A day that matches its old copy from slot from onward is not reported.
            if (o != null && Parser.sameFrom(o, f, from)) continue;
            String name = date.equals(today) ? "Сьогодні"
                    : date.equals(today.plusDays(1)) ? "Завтра" : d.getString("date");
            String span = Parser.offs(f, from);
            lines.add(name + ": " + (span.isEmpty()
                    ? "відключень немає" : "без світла " + span));
            // firstDay ends up with the name of the last reported day that had no old copy; update
            // is set once any reported day had one, and it picks the title.
            if (o == null) firstDay = name.toLowerCase(Locale.ROOT);
            else update = true;
        }
        if (lines.isEmpty()) return;
        // Notification id 2 makes each change message replace the previous one.
        notify(c, 2, update ? "Графік змінився" : "З’явився графік на " + firstDay,
                "Черга " + queue + " · " + String.join("\n", lines));
    }

    static void notify(Context c, int id, String title, String text) {
        // The channel must exist before posting on API 26+, and creating it again with the same id
        // does not duplicate it.
        channel(c);
        // Tapping opens MainActivity, and setAutoCancel removes the notification after the tap.
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        c.getSystemService(NotificationManager.class).notify(id, n);
    }

    static void channel(Context c) {
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Попередження про світло", NotificationManager.IMPORTANCE_HIGH);
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** Наступне опитування через 5 хв (неточний будильник). */
    static void schedulePoll(Context c) {
        // Request code 4 keeps the poll alarm separate from the warning alarm, and a new call
        // replaces the pending poll; each call sets only one alarm, so polling continues only
        // while it keeps being called.
        PendingIntent pi = PendingIntent.getBroadcast(c, 4,
                new Intent(c, AlarmReceiver.class).setAction(POLL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + POLL_MS, pi);
    }

    static void scheduleJob(Context c) {
        schedulePoll(c); // запускає ланцюжок опитувань
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // A pending job 7 is left alone so its 30-minute period is not restarted, while the poll
        // alarm above is reset on every call.
        if (js.getPendingJob(7) != null) return;
        // setPersisted keeps the job across reboots, and the job runs only when some network
        // connection exists.
        js.schedule(new JobInfo.Builder(7, new ComponentName(c, RefreshJob.class))
                .setPeriodic(30 * 60_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }
}
