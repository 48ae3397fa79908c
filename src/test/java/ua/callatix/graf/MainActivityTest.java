/*
 * Drives MainActivity under Robolectric against Fixture's in-memory server, which is emptied
 * before each test. Tests call the page's JavaScript bridge through reflection the way the page
 * would. They then wait for the activity's private busy flag to clear and drain the main looper,
 * so work posted by the background worker has landed before asserting on prefs, alarms, the
 * pending job and the WebView. The cases cover what startup sets up, refresh and redraw, region
 * and queue choice, and the error screen raised by a stored crash text.
 */
package ua.callatix.graf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the crash test can recreate the activity; a is always re-read from it afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * serve clears FILES and repoints graf.server, so each test starts with nothing served and no
     * file left by an earlier test.
     */
    @Before public void setUp() throws Exception { Fixture.serve(); }

    private void open() {
        // setup runs create, start and resume, so everything onCreate starts (page load, bridge,
        // channel, alarm, job) has run before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    /**
     * The first child of the content frame is the WebView in normal runs and the error layout when
     * a crash text is stored.
     */
    private View content() { return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    private ShadowWebView web() { return shadowOf((WebView) content()); }

    /** Calls the page's bridge as the page does, then waits for its worker and the redraw. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        // The bridge object is fetched under the name "Android", the same name the startup test
        // checks.
        Object bridge = shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0))
                .getJavascriptInterface("Android");
        Method m = null;
        // Matching is by name only, so with overloads the last one listed wins; an unknown name
        // leaves m null and fails at the next line.
        for (Method x : bridge.getClass().getMethods()) if (x.getName().equals(name)) m = x;
        m.setAccessible(true);
        Object r = m.invoke(bridge, args);
        Field busy = MainActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // Polls every 50 ms for up to 200 rounds, about 10 seconds; if busy never clears it
        // carries on, and the assertions that follow report the failure instead of hanging.
        for (int i = 0; i < 200 && busy.getBoolean(a); i++) Thread.sleep(50);
        // Idling runs the tasks the worker posted to the main thread, such as the reload
        // JavaScript, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    @Test public void opensThePageWithItsBridgeChannelAlarmAndJob() {
        open();
        assertEquals("file:///android_asset/index.html", web().getLastLoadedUrl());
        assertNotNull(web().getJavascriptInterface("Android"));
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(Schedule.CHANNEL));
        // Job id 7 is the same id the boot and refresh-job tests look up.
        assertNotNull(a.getSystemService(JobScheduler.class).getPendingJob(7));
        // The next alarm's saved intent carries the poll action.
        assertEquals(Schedule.POLL, shadowOf(shadowOf(a.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void pageReadsRefreshedScheduleAndRedraws() throws Exception {
        Fixture.FILES.put(Fixture.PAGE, Fixture.page("6.2", Fixture.slots(2, 2, 0)));
        open();
        // The first read answers from the empty cache; by the time call returns, the worker has
        // finished and stored the parsed page.
        String first = (String) call(a, "schedule");   // old cache: a refresh starts in the background
        assertEquals("{\"days\":[]}", first);
        assertTrue(Fixture.stored(a).getJSONArray("days").getJSONObject(0).getJSONObject("queues").has("6.2"));
        // The redraw is guarded by window.reloadSchedule, so it does nothing if the page has not
        // defined that function.
        assertEquals("window.reloadSchedule&&reloadSchedule()", web().getLastEvaluatedJavascript());
        // A second call returns the stored JSON text exactly.
        assertEquals(Schedule.json(a), call(a, "schedule"));
    }

    @Test public void choosingRegionResetsCacheAndRefreshesFromItsSource() throws Exception {
        // Zero age marks the JSON source's check as current, so the refresh accepts it.
        Fixture.wattlo("odeska-oblast", 0, "5.1", Fixture.slots(1, 1, 0));
        open();
        call(a, "setRegion", "odeska-oblast");
        assertEquals("odeska-oblast", Schedule.region(a));
        assertTrue(Fixture.stored(a).getJSONArray("days").getJSONObject(0).getJSONObject("queues").has("5.1"));

        // The stored "at" time shows whether a refresh ran: an ignored code must leave both it and
        // the region unchanged.
        long at = Schedule.prefs(a).getLong("at", 0);
        call(a, "setRegion", "Odesa!");   // not a region code: ignored
        assertEquals("odeska-oblast", Schedule.region(a));
        assertEquals(at, Schedule.prefs(a).getLong("at", 0));
    }

    @Test public void choosingQueueSavesItAndPlansTheWarning() throws Exception {
        open();
        // The stored schedule turns off three slots ahead, 90 minutes away. store also writes the
        // queue, so it is removed to make setQueue the only thing that saves it.
        Fixture.store(a, "2.2", Fixture.slots(3, 2, 0));
        Schedule.prefs(a).edit().remove("queue").commit();
        call(a, "setQueue", "2.2");
        assertEquals("2.2", Schedule.prefs(a).getString("queue", null));
        assertTrue(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(x ->
                "Через 10 хв вимкнуть світло".equals(shadowOf(x.operation).getSavedIntent().getStringExtra("title"))));
    }

    @Test public void storedCrashShowsErrorScreenUntilRetry() {
        // The crash text is written before MainActivity exists; a plain Activity only supplies a
        // Context for the prefs.
        Schedule.prefs(Robolectric.setupActivity(android.app.Activity.class)).edit()
                .putString("crash", "java.lang.IllegalStateException: boom").commit();
        open();
        // The error layout nests a box whose children are the title, the crash text and the retry
        // button, in that order.
        ViewGroup box = (ViewGroup) ((ViewGroup) content()).getChildAt(0);
        assertEquals("Минулого разу програма впала", ((TextView) box.getChildAt(0)).getText().toString());
        assertTrue(((TextView) box.getChildAt(1)).getText().toString().contains("boom"));

        ((Button) box.getChildAt(2)).performClick();
        // The click clears the stored crash text, so the recreated activity loads the page again.
        assertNull(Schedule.prefs(a).getString("crash", null));
        // The default handler is captured before recreating. If the new activity installed a
        // different handler, assertSame at the end would fail.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        controller.recreate();
        a = controller.get();
        assertTrue(content() instanceof WebView);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());   // the old activity is not kept
    }
}
