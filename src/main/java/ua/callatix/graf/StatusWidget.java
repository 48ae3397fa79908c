/*
 * Draws the home-screen status and strip widgets and the two lock-screen widgets from the stored
 * outage schedule, and keeps them current with a minute alarm. Every route (system widget
 * broadcasts, option changes and the private TICK action) ends in updateAll. updateAll calls
 * compute to read the selected queue's half-hour slots for today and tomorrow and derive the
 * current state and next change. It then derives strip events, renders every widget instance and
 * re-arms the alarm. TICK also starts a background refresh when the stored data is old, and the
 * shared fetching flag stops refreshes from overlapping.
 */
package ua.callatix.graf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.LocalTime;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home-screen widget with the current power state and time left; also renders
 *  the strip and lock-screen widgets. A minute alarm keeps them current. */
public class StatusWidget extends AppWidgetProvider {

    static final int ON = 0xFFFFC93C;
    static final int DARK = 0xFF121418;
    static final String TICK = "ua.callatix.graf.WIDGET_TICK";

    /**
     * Shared by every receiver instance in the process; set before the worker thread starts and
     * cleared when it ends, so a tick during a running fetch starts no second one.
     */
    private static volatile boolean fetching;

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { updateAll(c); }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) { updateAll(c); }
    /**
     * Reached when the last instance is removed; updateAll then finds no widget ids and cancels
     * the tick alarm.
     */
    @Override public void onDisabled(Context c) { updateAll(c); }

    /**
     * TICK comes only from the alarm set at the end of updateAll; everything else goes to
     * AppWidgetProvider's dispatch, then the schedule job is re-registered with its failures
     * swallowed.
     */
    @Override public void onReceive(Context c, Intent intent) {
        if (TICK.equals(intent.getAction())) {
            updateAll(c);
            refreshIfOld(c, this);
        } else {
            super.onReceive(c, intent);
            try { Schedule.scheduleJob(c); } catch (Throwable ignored) {}
        }
    }

    /** If stored data is at least 4.5 min old, pulls a fresh copy in the background. */
    static void refreshIfOld(Context c, BroadcastReceiver r) {
        // The threshold is 270 000 ms, about 4.5 minutes.
        if (fetching || Schedule.age(c) < 270_000) return;
        fetching = true;
        // goAsync keeps the broadcast alive after onReceive returns, and finish on the worker
        // thread releases it only once refresh and reschedule are done or have thrown.
        final PendingResult pr = r.goAsync();
        new Thread(() -> {
            try { Schedule.refresh(c); Schedule.reschedule(c); } catch (Throwable ignored) {}
            fetching = false;
            pr.finish();
        }).start();
    }

    /**
     * Slots are half-hours, so index i covers minutes i*30 to i*30+29; indices 48 to 95 are
     * tomorrow, and minute values past 1440 mean tomorrow.
     */
    static final class Now {
        int nowMin, endMin, v = -1;              // 0 off / 1 on / 2 possible, -1 unknown
        int[] today, all;                        // 48 today, [+tomorrow 48 if published]
        boolean noQueue;                         // days exist but the user's queue is in none of them
        String queue;
        boolean endKnown;                        // transition falls within the known schedule
        int nextV = -1;                          // state after transition
        int nextTo = 0;                          // end minute of a short possible-switch stretch, else 0
    }

    /** Computes the current state of the selected queue from the stored schedule. */
    static Now compute(Context c) {
        Now n = new Now();
        n.queue = Schedule.prefs(c).getString("queue", "6.2");
        LocalDate today = LocalDate.now(Schedule.KYIV);
        LocalTime t = LocalTime.now(Schedule.KYIV);
        n.nowMin = t.getHour() * 60 + t.getMinute();
        int[] tomorrow = null;
        try {
            JSONArray days = new JSONObject(Schedule.json(c)).getJSONArray("days");
            // Starts true when any day exists and is cleared once any day lists the queue, so an
            // empty day list gives false.
            n.noQueue = days.length() > 0;
            for (int k = 0; k < days.length(); k++) {
                JSONObject day = days.getJSONObject(k);
                JSONArray q = day.getJSONObject("queues").optJSONArray(n.queue);
                if (q != null) n.noQueue = false;
                // Days without a date or with a queue array not exactly 48 long are ignored, as is
                // any day other than today or tomorrow.
                if (!day.isNull("date") && q != null && q.length() == 48) {
                    LocalDate date = LocalDate.parse(day.getString("date"));
                    if (date.equals(today)) n.today = Schedule.ints(q);
                    else if (date.equals(today.plusDays(1))) tomorrow = Schedule.ints(q);
                }
            }
        } catch (Exception ignored) {}
        // Without today's slots, v stays -1 and all stays null, which every renderer treats as
        // unknown.
        if (n.today == null) return n;
        int len = tomorrow == null ? 48 : 96;
        n.all = new int[len];
        System.arraycopy(n.today, 0, n.all, 0, 48);
        if (tomorrow != null) System.arraycopy(tomorrow, 0, n.all, 48, 48);
        int i = n.nowMin / 30;
        n.v = n.all[i];
        while (i < len && n.all[i] == n.v) i++;
        n.endMin = i * 30;
        // If the run reaches the end of the array, endMin is 1440 or 2880 and there is no next
        // state.
        n.endKnown = i < len;
        if (n.endKnown) n.nextV = n.all[i];
        // a short possible-switch stretch: look past it to what follows
        if (n.nextV == 2) {
            int j = i; while (j < len && n.all[j] == 2) j++;
            // A possible-switch run of at most two slots (one hour) that is followed by a known
            // slot is replaced by the state after it. nextTo marks where that run ends.
            if (j - i <= 2 && j < len) { n.nextV = n.all[j]; n.nextTo = j * 30; }
        }
        return n;
    }

    /**
     * Formats minutes, for example 45 → "45 хв", 90 → "1,5 год", 80 → "1 г 20 хв", 120 → "2 год".
     */
    static String shortDur(int m) {
        int h = m / 60, mm = m % 60;
        if (h == 0) return mm + " хв";
        if (mm == 30) return h + ",5 год";
        return mm > 0 ? h + " г " + mm + " хв" : h + " год";
    }

    static String at(int absMin) {
        // 1500 sets the tomorrow prefix and t=60, so slot index 2 goes to Parser.hm.
        int t = absMin % 1440; boolean tmr = absMin >= 1440;
        return (tmr ? "завтра о " : "о ") + Parser.hm(t / 30);
    }

    static String nextText(Now n) {
        if (!n.endKnown) return "графіка на завтра ще немає";
        String verb = n.nextV == 1 ? "увімкнуть " : n.nextV == 0 ? "вимкнуть " : "можливе перемикання ";
        if (n.nextTo > 0) {
            int e = n.endMin, to = n.nextTo;
            // Gives a range from the start to the end of the short possible-switch run, with
            // "завтра" only when the start is past midnight.
            return verb + (e >= 1440 ? "завтра " : "") + Parser.hm((e % 1440) / 30) + "–" + Parser.hm((to % 1440) / 30);
        }
        return verb + at(n.endMin);
    }

    static String left(Now n) {
        String d = shortDur(n.endMin - n.nowMin);
        // When the current state runs off the end of the known schedule, the duration is a lower
        // bound, hence "щонайменше".
        return n.endKnown ? "ще " + d : "щонайменше " + d;
    }

    /**
     * Each row is one strip cell: container, time text, tinted icon, label. The indexes are used
     * by fill and by the styling loop.
     */
    private static final int[][] CELLS = {
            {R.id.e1, R.id.e1t, R.id.e1d, R.id.e1l},
            {R.id.e2, R.id.e2t, R.id.e2d, R.id.e2l},
            {R.id.e3, R.id.e3t, R.id.e3d, R.id.e3l}};

    static void updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        int[] status = m.getAppWidgetIds(new ComponentName(c, StatusWidget.class));
        int[] strips = m.getAppWidgetIds(new ComponentName(c, StripWidget.class));
        int[] lockLines = m.getAppWidgetIds(new ComponentName(c, LockLineWidget.class));
        int[] lockStrips = m.getAppWidgetIds(new ComponentName(c, LockStripWidget.class));
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Request code 3 and the same action give one shared PendingIntent, so the cancel below
        // and setWindow address the same alarm.
        PendingIntent tick = PendingIntent.getBroadcast(c, 3,
                new Intent(c, StatusWidget.class).setAction(TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With no instances of any of the four widget kinds, the alarm is cancelled and the minute
        // loop stops until a broadcast reaches updateAll again.
        if (status.length + strips.length + lockLines.length + lockStrips.length == 0) {
            am.cancel(tick); return;
        }

        Now n = compute(c);
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // colours follow the system night mode
        boolean night = (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        int on = night ? 0xFFF0F1F3 : DARK;
        int mu = night ? 0xFF9AA1AC : 0xFF646B76;
        int off = night ? 0xFF4A5162 : 0xFF2B3039;
        int bgDrawable = night ? R.drawable.w_bg_d : R.drawable.w_bg_l;
        int cellDrawable = night ? R.drawable.w_cell_d : R.drawable.w_cell_l;
        // The bolt is tinted with the off colour when power is off, muted when the state is
        // unknown, and accent otherwise, which covers both on and possible.
        int boltTint = n.v == 0 ? off : n.v < 0 ? mu : ON;

        for (int id : status) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_status);
            v.setOnClickPendingIntent(R.id.root, open);
            v.setTextViewText(R.id.chip, n.queue);
            v.setInt(R.id.bolt, "setColorFilter", boltTint);
            v.setInt(R.id.root, "setBackgroundResource", bgDrawable);
            v.setTextColor(R.id.state, on);
            v.setTextColor(R.id.big, on);
            v.setTextColor(R.id.next, mu);
            if (n.v < 0) {
                v.setTextViewText(R.id.state,
                        n.noQueue ? "Оберіть чергу" : "Графіка немає");
                v.setTextViewText(R.id.big, "—");
                v.setTextViewText(R.id.next, "відкрийте застосунок");
            } else {
                v.setTextViewText(R.id.state,
                        n.v == 1 ? "Світло є" : n.v == 0 ? "Світла немає" : "Можливе перемикання");
                v.setTextViewText(R.id.big, left(n));
                v.setTextViewText(R.id.next, nextText(n));
            }
            m.updateAppWidget(id, v);
        }

        int[][] evs = events(n);
        for (int id : strips) {
            RemoteViews v = new RemoteViews(c.getPackageName(),
                    low(m, id) ? R.layout.widget_strip_s : R.layout.widget_strip);
            v.setOnClickPendingIntent(R.id.root, open);
            v.setInt(R.id.root, "setBackgroundResource", bgDrawable);
            v.setTextColor(R.id.state, on);
            v.setTextColor(R.id.none, mu);
            for (int[] cl : CELLS) {
                v.setInt(cl[0], "setBackgroundResource", cellDrawable);
                v.setTextColor(cl[1], on); v.setTextColor(cl[3], mu);
            }
            v.setTextViewText(R.id.chip, n.queue);
            v.setInt(R.id.bolt, "setColorFilter", boltTint);
            v.setTextViewText(R.id.state, n.v < 0
                    ? (n.noQueue ? "Оберіть чергу в застосунку" : "Графіка на сьогодні немає")
                    : (n.v == 1 ? "світло " : n.v == 0 ? "без світла " : "перемикання ")
                        + (n.endKnown ? "ще " + shortDur(n.endMin - n.nowMin) : "до кінця доби"));
            fill(v, n, evs, off, mu);
            m.updateAppWidget(id, v);
        }

        // ── Lock-screen widgets: one line / strip, events only. ──
        String stripState = n.v < 0
                ? (n.noQueue ? "оберіть чергу" : "графіка немає")
                : (n.v == 1 ? "світло " : n.v == 0 ? "без світла " : "перемикання ")
                    + (n.endKnown ? "ще " + shortDur(n.endMin - n.nowMin) : "до кінця доби");
        // Lock-screen colours are fixed and do not follow night mode.
        int loOff = 0xFF9AA1AC, loMu = 0x99FFFFFF;
        int loBolt = n.v == 0 ? loOff : n.v < 0 ? loMu : ON;
        for (int id : lockLines) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.lock_line);
            v.setOnClickPendingIntent(R.id.root, open);
            v.setInt(R.id.bolt, "setColorFilter", loBolt);
            v.setTextViewText(R.id.state, stripState);
            v.setTextViewText(R.id.next, (n.v < 0 ? "відкрийте застосунок" : nextText(n))
                    + " · черга " + n.queue);
            m.updateAppWidget(id, v);
        }
        for (int id : lockStrips) {
            RemoteViews v = new RemoteViews(c.getPackageName(),
                    low(m, id) ? R.layout.lock_strip_s : R.layout.lock_strip);
            v.setOnClickPendingIntent(R.id.root, open);
            v.setInt(R.id.bolt, "setColorFilter", loBolt);
            v.setTextViewText(R.id.state, stripState);
            fill(v, n, evs, loOff, 0xBFFFFFFF);
            m.updateAppWidget(id, v);
        }

        // tick again just after the next minute boundary
        long now = System.currentTimeMillis();
        // Rounds down to the current minute and aims 0.5 s past the next one within a 5 s window;
        // a call at 12:00:17.3 fires between 12:01:00.5 and 12:01:05.5.
        am.setWindow(AlarmManager.RTC, now - now % 60_000 + 60_500, 5_000, tick);
    }

    /** Up to 3 upcoming changes as {startMin, state, endMin}. A short possible-switch
     *  stretch is reported with the state that follows it and endMin at its end;
     *  otherwise endMin is 0. Unfilled slots stay null → blank cell. */
    static int[][] events(Now n) {
        int[][] out = new int[3][];
        if (n.all == null) return out;
        // Scanning starts at the slot after the current one and compares each slot with its
        // predecessor, so only changes are reported.
        int[] q = n.all; int w = 0, i0 = n.nowMin / 30 + 1;
        while (i0 < q.length && w < 3) {
            if (q[i0] == q[i0 - 1]) { i0++; continue; }
            int j = i0; while (j < q.length && q[j] == q[i0]) j++;
            // Example: current slot 28, with slots 29 on, 30 possible and 31 off, gives {900, 0,
            // 930}. Scanning resumes at 32 because slot 31's change is already reported.
            if (q[i0] == 2 && j - i0 <= 2 && j < q.length) { out[w++] = new int[]{i0 * 30, q[j], j * 30}; i0 = j + 1; }
            else { out[w++] = new int[]{i0 * 30, q[i0], 0}; i0++; }
        }
        return out;
    }

    /** Whether the widget is short enough to use the compact layout. */
    static boolean low(AppWidgetManager m, int id) {
        Bundle b = m.getAppWidgetOptions(id);
        int h = b.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // The max height from the options bundle is in dp. A missing value (0) selects the full
        // layout.
        return h > 0 && h < 96;
    }

    /** Fills the three event cells and the empty-state line. */
    static void fill(RemoteViews v, Now n, int[][] evs, int off, int mu) {
        // events fills slots in order, so a null first slot means there are no events at all.
        boolean any = evs[0] != null;
        for (int w = 0; w < 3; w++) {
            int[] e = evs[w]; int[] cl = CELLS[w];
            // INVISIBLE rather than GONE keeps empty cells' space, so the remaining cells do not
            // shift.
            v.setViewVisibility(cl[0], e != null ? View.VISIBLE : View.INVISIBLE);
            if (e == null) continue;
            v.setTextViewText(cl[1], Parser.hm((e[0] % 1440) / 30));
            // Icon tint uses the accent colour for on, the caller's off colour for off, and a
            // fixed colour for possible, whatever the theme.
            v.setInt(cl[2], "setColorFilter", e[1] == 1 ? ON : e[1] == 0 ? off : 0xFFB08A2E);
            v.setTextViewText(cl[3], (e[0] >= 1440 ? "завтра · " : "")
                    + (e[1] == 1 ? "світло" : e[1] == 0 ? "без світла" : "можливо"));
        }
        v.setViewVisibility(R.id.none, any ? View.GONE : View.VISIBLE);
        v.setTextViewText(R.id.none, n.v < 0 ? "відкрийте застосунок"
                : "до кінця відомого графіка змін немає");
    }
}
