/*
 * Exercises Schedule with the application context and Fixture's server. Refresh reads the Poltava
 * page first and falls back to the region's JSON, while other regions use the JSON only. A failed
 * refresh keeps the old days with an error, and a changed or new day posts notification 2. The
 * cases also cover the warning alarm it plans and posts as notification 1, the poll alarm, what
 * boot sets up again, the periodic job and the JSON reader's filtering.
 */
package ua.callatix.graf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Today's date in Kyiv, as ISO text like the stored "date" fields.
     */
    private final String today = Fixture.today().toString();

    @Before public void setUp() throws Exception { Fixture.serve(); }

    /**
     * Runs refresh on the test thread, so the stored JSON is complete when it is read back.
     */
    private JSONObject refreshed() throws Exception {
        Schedule.refresh(c);
        return Fixture.stored(c);
    }

    private String slotsOf(JSONObject json, int day, String queue) throws Exception {
        return json.getJSONArray("days").getJSONObject(day).getJSONObject("queues").getJSONArray(queue).toString();
    }

    private ShadowAlarmManager alarms() { return shadowOf(c.getSystemService(AlarmManager.class)); }

    private Notification posted(int id) { return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(id); }

    @Test public void poltavaPageIsParsedAndStored() throws Exception {
        // All on except three off slots starting two slots after the current one.
        int[] all = Fixture.slots(2, 3, 0);
        Fixture.FILES.put(Fixture.PAGE, Fixture.page("6.2", all));
        JSONObject json = refreshed();
        assertEquals(today, json.getJSONArray("days").getJSONObject(0).getString("date"));
        assertEquals(new org.json.JSONArray(Fixture.day(all, 0)).toString(), slotsOf(json, 0, "6.2"));
        assertEquals(Schedule.POLTAVA, json.getString("region"));
        assertFalse(json.has("error"));
    }

    @Test public void missingPageFallsBackToJson() throws Exception {
        // PAGE is not served and answers 404, so the Poltava JSON fills the schedule; maybe slots
        // stay 2.
        Fixture.wattlo(Schedule.POLTAVA, 0, "3.1", Fixture.slots(1, 1, 2));
        JSONObject json = refreshed();
        assertEquals(new org.json.JSONArray(Fixture.day(Fixture.slots(1, 1, 2), 0)).toString(), slotsOf(json, 0, "3.1"));
    }

    @Test public void otherRegionReadsOnlyJson() throws Exception {
        Schedule.prefs(c).edit().putString("region", "kyivska-oblast").commit();
        // A page is served but must be ignored, because the region is not Poltava.
        Fixture.FILES.put(Fixture.PAGE, Fixture.page("6.2", Fixture.slots(0, 0, 0)));
        Fixture.wattlo("kyivska-oblast", 0, "2.2", Fixture.slots(2, 2, 0));
        JSONObject json = refreshed();
        assertEquals("kyivska-oblast", json.getString("region"));
        assertFalse(json.getJSONArray("days").getJSONObject(0).getJSONObject("queues").has("6.2"));
        assertTrue(json.getJSONArray("days").getJSONObject(1).getJSONObject("queues").has("2.2"));
    }

    @Test public void failedRefreshKeepsOldDaysWithError() throws Exception {
        Fixture.store(c, "1.1", Fixture.slots(2, 2, 0));
        String before = slotsOf(Fixture.stored(c), 0, "1.1");
        // checkedAt is a minute older than STALE_MS, so this source counts as stale.
        Fixture.wattlo(Schedule.POLTAVA, Schedule.STALE_MS + 60_000, "1.1", Fixture.slots(1, 5, 0));
        JSONObject json = refreshed();
        // The old slots survive and the error text is added, while age shows "at" was updated even
        // on failure.
        assertEquals(before, slotsOf(json, 0, "1.1"));
        assertEquals("джерело графіка давно не оновлювалось", json.getString("error"));
        assertTrue(Schedule.age(c) < 60_000);

        Fixture.FILES.clear();   // nothing served: the download's error is kept the same way
        // Nothing served: the download failure is stored as an error in the same way, and no
        // change notification is posted.
        assertTrue(refreshed().has("error"));
        assertNull(posted(2));
    }

    @Test public void changedScheduleIsNotified() throws Exception {
        Fixture.store(c, "1.1", Fixture.slots(2, 2, 0));
        // The stored schedule is off for two slots and the new one for four from the same start,
        // so the schedule differs and a change is announced.
        Fixture.wattlo(Schedule.POLTAVA, 0, "1.1", Fixture.slots(2, 4, 0));
        refreshed();
        Notification n = posted(2);
        assertEquals("Графік змінився", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Черга 1.1 · "));
        // Example: at slot 40, s = 42 and the text names 21:00. At slot 46, s = 48 and s + 2 = 50
        // is not below 48, so it names 00:00.
        int s = Fixture.nowSlot() + 2;   // near midnight the change falls on tomorrow, told from 00:00 on
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("без світла "
                + Parser.hm(s + 2 < 48 ? s : Math.max(0, s - 48))));
    }

    @Test public void firstScheduleIsQuietAndNewDayIsAnnounced() throws Exception {
        Schedule.prefs(c).edit().putString("queue", "1.1").commit();
        Fixture.wattlo(Schedule.POLTAVA, 0, "1.1", Fixture.slots(2, 2, 0));
        refreshed();
        // No earlier schedule was stored, so the first refresh compares nothing and stays quiet.
        assertNull(posted(2));   // first run: nothing to compare with

        // the old copy has only today; tomorrow is new
        JSONObject old = Fixture.stored(c);
        old.getJSONArray("days").remove(1);
        // Dropping day 1 from the old copy and calling notifyChanges directly makes tomorrow look
        // new.
        Schedule.notifyChanges(c, old.toString(), Fixture.stored(c).getJSONArray("days"));
        assertEquals("З’явився графік на завтра", posted(2).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted(2).extras.getString(Notification.EXTRA_TEXT).contains("Завтра: "));
    }

    @Test public void warningIsSetBeforeTheNextSwitchAndPosted() throws Exception {
        Fixture.store(c, "1.1", Fixture.slots(2, 2, 0));
        Schedule.reschedule(c);
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        // The off time is the start of Kyiv's day plus 30 minutes per slot. At slot 20 (10:00) it
        // is 11:00, and the alarm must fire WARN_MS before that.
        long off = Fixture.today().atStartOfDay(Schedule.KYIV).plusMinutes(30L * (Fixture.nowSlot() + 2))
                .toInstant().toEpochMilli();
        assertEquals(off - Schedule.WARN_MS, a.triggerAtTime);
        Intent i = shadowOf(a.operation).getSavedIntent();
        assertEquals("Через 10 хв вимкнуть світло", i.getStringExtra("title"));
        assertTrue(i.getStringExtra("text").startsWith("Черга 1.1 · без світла "
                + Parser.hm((Fixture.nowSlot() + 2) % 48) + "–"));

        alarms().fireAlarm(a);
        // Idling delivers the fired broadcast, which posts the warning as notification 1.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Через 10 хв вимкнуть світло", posted(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void noQueueOrNoSwitchCancelsTheWarning() throws Exception {
        // A zero-length range leaves every slot on, so there is no switch and no alarm is kept.
        Fixture.store(c, "1.1", Fixture.slots(0, 0, 0));
        Schedule.reschedule(c);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test public void pollRearmsThePoll() {
        long before = System.currentTimeMillis();
        // A fresh "at" means the poll skips the refresh, so the only alarm left is the poll
        // re-armed at least POLL_MS ahead.
        Schedule.prefs(c).edit().putLong("at", before).commit();    // fresh: no refresh
        new AlarmReceiver().onReceive(c, new Intent(Schedule.POLL));
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms().getScheduledAlarms();
        assertEquals(1, all.size());
        assertEquals(Schedule.POLL, shadowOf(all.get(0).operation).getSavedIntent().getAction());
        assertTrue(all.get(0).triggerAtTime >= before + Schedule.POLL_MS);
    }

    @Test public void bootSetsAlarmsAndJobAgain() throws Exception {
        Fixture.store(c, "1.1", Fixture.slots(3, 1, 0));
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Boot sets two alarms, the warning and the poll, and a periodic job with a 30-minute
        // period.
        assertEquals(2, alarms().getScheduledAlarms().size());   // warning and poll
        assertEquals(30 * 60_000L, c.getSystemService(JobScheduler.class).getPendingJob(7).getIntervalMillis());
    }

    @Test public void refreshJobRefreshesTheStoredSchedule() throws Exception {
        Fixture.FILES.put(Fixture.PAGE, Fixture.page("4.1", Fixture.slots(1, 2, 0)));
        RefreshJob job = Robolectric.setupService(RefreshJob.class);
        // onStartJob returns true because the work runs on its own thread. The loop waits up to
        // 100 rounds of 50 ms, about 5 seconds, for jobFinished.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(Fixture.stored(c).getJSONArray("days").getJSONObject(0).getJSONObject("queues").has("4.1"));
    }

    @Test public void wattloDropsPastDaysShortCodesAndKeepsOrder() throws Exception {
        // A past day, tomorrow with a 48-character 1.1 code holding an 'x', 2.1 and an unlisted
        // 3.1, and today with a one-character code.
        String json = "{\"queues\":[\"2.1\",\"1.1\"],\"days\":{"
                + "\"2020-01-01\":{\"1.1\":\"" + "0".repeat(48) + "\"},"
                + "\"" + Fixture.today().plusDays(1) + "\":{\"1.1\":\"01x" + "0".repeat(45) + "\",\"2.1\":\"" + "1".repeat(48)
                + "\",\"3.1\":\"" + "1".repeat(48) + "\"},"
                + "\"" + today + "\":{\"1.1\":\"0\"}}}";
        List<Parser.Day> days = Schedule.wattlo(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(1, days.size());   // past day dropped, today has no 48-char code
        // Queue order follows the "queues" array, and 3.1, missing from it, is dropped.
        assertEquals(List.of("2.1", "1.1"), List.copyOf(days.get(0).queues.keySet()));
        // In the source's codes '0' is on (1), '1' is off (0) and any other character, here 'x',
        // is maybe (2).
        assertArrayEquals(new int[]{1, 0, 2, 1}, java.util.Arrays.copyOf(days.get(0).queues.get("1.1"), 4));

        // A checkedAt that is not a timestamp makes the reader throw.
        assertThrows(Exception.class, () -> Schedule.wattlo("{\"checkedAt\":\"yesterday\",\"days\":{}}"
                .getBytes(StandardCharsets.UTF_8)));
    }
}
