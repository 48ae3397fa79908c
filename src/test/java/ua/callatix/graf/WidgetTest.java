/*
 * Checks the four widgets drawn from a schedule stored through Fixture: their texts, hidden cells,
 * compact layouts for low heights and the states with no schedule or queue. It also checks the
 * minute tick that redraws them and refreshes old data, and StatusWidget's helpers compute,
 * events, nextText, left and shortDur. Expected values use slot, read once when each test instance
 * is built, so they assume the half-hour slot does not change during a test.
 */
package ua.callatix.graf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
    private final int slot = Fixture.nowSlot();

    @Before public void setUp() throws Exception {
        Fixture.serve();
        // Views are recreated on every update, so getViewFor shows the latest drawing.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    private String text(int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** The label a strip cell gives for a change at the absolute slot s. */
    private static String label(int s, String what) { return (s >= 48 ? "завтра · " : "") + what; }

    /**
     * Minutes from now to the switch at slot + 2. At 10:12 (slot 20) that is 660 - 612 = 48, shown
     * as shortDur(48).
     */
    private String left() {
        LocalTime t = LocalTime.now(Schedule.KYIV);
        return "ще " + StatusWidget.shortDur((slot + 2) * 30 - t.getHour() * 60 - t.getMinute());
    }

    @Test public void fourWidgetsShowStateTimeLeftAndNextChanges() throws Exception {
        // All on, then off for two slots starting two slots from now, then on again.
        Fixture.store(c, "1.1", Fixture.slots(2, 2, 0));
        int status = widgets.createWidget(StatusWidget.class, R.layout.widget_status);
        int strip = widgets.createWidget(StripWidget.class, R.layout.widget_strip);
        int line = widgets.createWidget(LockLineWidget.class, R.layout.lock_line);
        int lock = widgets.createWidget(LockStripWidget.class, R.layout.lock_strip);

        assertEquals("1.1", text(status, R.id.chip));
        assertEquals("Світло є", text(status, R.id.state));
        assertEquals(left(), text(status, R.id.big));
        assertEquals("вимкнуть " + StatusWidget.at((slot + 2) * 30), text(status, R.id.next));

        assertEquals("світло " + left(), text(strip, R.id.state));
        assertEquals(Parser.hm((slot + 2) % 48), text(strip, R.id.e1t));
        assertEquals(label(slot + 2, "без світла"), text(strip, R.id.e1l));
        assertEquals(label(slot + 4, "світло"), text(strip, R.id.e2l));
        // Only two changes lie ahead in the stored days, so the third event cell stays INVISIBLE
        // while the "none" text is GONE.
        assertEquals(View.INVISIBLE, widgets.getViewFor(strip).findViewById(R.id.e3).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(strip).findViewById(R.id.none).getVisibility());

        assertEquals("світло " + left(), text(line, R.id.state));
        assertEquals("вимкнуть " + StatusWidget.at((slot + 2) * 30) + " · черга 1.1", text(line, R.id.next));

        assertEquals(label(slot + 4, "світло"), text(lock, R.id.e2l));
        // a minute alarm keeps them current
        assertTrue(shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> StatusWidget.TICK.equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }

    @Test public void lowStripsUseCompactLayouts() throws Exception {
        Fixture.store(c, "1.1", Fixture.slots(2, 2, 0));
        int strip = widgets.createWidget(StripWidget.class, R.layout.widget_strip);
        int lock = widgets.createWidget(LockStripWidget.class, R.layout.lock_strip);
        Bundle low = new Bundle();
        // A maximum height of 80 in the options, followed by updateAll, selects the compact
        // layouts with e1 laid out horizontally.
        low.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80);
        AppWidgetManager.getInstance(c).updateAppWidgetOptions(strip, low);
        AppWidgetManager.getInstance(c).updateAppWidgetOptions(lock, low);
        StatusWidget.updateAll(c);
        for (int id : new int[]{strip, lock}) {
            assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) widgets.getViewFor(id).findViewById(R.id.e1)).getOrientation());
            assertEquals(label(slot + 2, "без світла"), text(id, R.id.e1l));
        }
    }

    @Test public void widgetsWithoutScheduleOrQueueSayWhatToDo() throws Exception {
        // Nothing is stored, so the widgets show the empty states.
        int status = widgets.createWidget(StatusWidget.class, R.layout.widget_status);
        int strip = widgets.createWidget(StripWidget.class, R.layout.widget_strip);
        assertEquals("Графіка немає", text(status, R.id.state));
        assertEquals(View.VISIBLE, widgets.getViewFor(strip).findViewById(R.id.none).getVisibility());
        assertEquals("відкрийте застосунок", text(strip, R.id.none));

        // The stored schedule has only queue 9.9 while 1.1 is chosen, which asks for a queue
        // instead.
        Fixture.store(c, "9.9", Fixture.slots(2, 2, 0));
        Schedule.prefs(c).edit().putString("queue", "1.1").commit();
        StatusWidget.updateAll(c);
        assertEquals("Оберіть чергу", text(status, R.id.state));
    }

    @Test public void tickRedrawsAndRefreshesOldData() throws Exception {
        int status = widgets.createWidget(StatusWidget.class, R.layout.widget_status);
        Schedule.prefs(c).edit().putString("queue", "6.2").commit();
        Fixture.FILES.put(Fixture.PAGE, Fixture.page("6.2", Fixture.slots(2, 2, 0)));
        // No schedule is stored, so the tick must both redraw and start a refresh from the served
        // page.
        c.sendBroadcast(new Intent(StatusWidget.TICK).setClass(c, StatusWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 seconds for the stored data to become fresh; the extra sleep and second
        // idle let the redraw posted after the refresh land.
        for (int i = 0; i < 100 && Schedule.age(c) > 60_000; i++) Thread.sleep(50);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Світло є", text(status, R.id.state));
    }

    @Test public void computeLooksPastShortMaybeStretchAndKnowsTheEnd() throws Exception {
        // On now, maybe for two slots (one hour) from the next slot, then on again.
        Fixture.store(c, "1.1", Fixture.slots(1, 2, 2));
        StatusWidget.Now n = StatusWidget.compute(c);
        assertEquals(1, n.v);
        // The on stretch ends at the start of the next slot, in minutes of the day.
        assertEquals((slot + 1) * 30, n.endMin);
        assertEquals(1, n.nextV);                       // a maybe hour is looked past
        assertEquals((slot + 3) * 30, n.nextTo);
        assertTrue(StatusWidget.nextText(n).startsWith("увімкнуть "));

        // Three maybe slots make 90 minutes, over an hour, so maybe is reported with no end time
        // (nextTo 0).
        Fixture.store(c, "1.1", Fixture.slots(1, 3, 2));
        n = StatusWidget.compute(c);
        assertEquals(2, n.nextV);                        // longer than an hour: reported as maybe
        assertEquals(0, n.nextTo);
    }

    @Test public void eventsNextTextAndLeftFollowTheKnownSlots() {
        StatusWidget.Now n = new StatusWidget.Now();
        n.all = new int[48];
        java.util.Arrays.fill(n.all, 1);
        n.all[29] = 2;
        java.util.Arrays.fill(n.all, 30, 40, 0);
        // 14:05, inside slot 28; slot 29 is maybe and slots 30 to 39 are off.
        n.nowMin = 28 * 30 + 5;
        int[][] evs = StatusWidget.events(n);
        // The maybe slot at 870 minutes carries the state after it, off, which starts at 900;
        // power returns at 1200 with 0 as its third value.
        assertArrayEquals(new int[]{870, 0, 900}, evs[0]);   // maybe slot reported with what follows
        assertArrayEquals(new int[]{1200, 1, 0}, evs[1]);
        assertNull(evs[2]);

        n.endMin = 1440; n.endKnown = false;
        assertEquals("графіка на завтра ще немає", StatusWidget.nextText(n));
        // The day's end is not known, so the time left is a lower bound: 1440 - 845 = 595 minutes,
        // 9 h 55 min.
        assertEquals("щонайменше 9 г 55 хв", StatusWidget.left(n));
        n.endMin = 1470; n.endKnown = true; n.nextV = 0; n.nextTo = 1530;
        // Minutes past 1440 fall on tomorrow: 1470 is 00:30 and 1530 is 01:30.
        assertEquals("вимкнуть завтра 00:30–01:30", StatusWidget.nextText(n));
        n.nextTo = 0; n.nextV = 1;
        // With nextTo 0 only the start time is given.
        assertEquals("увімкнуть завтра о 00:30", StatusWidget.nextText(n));
    }

    @Test public void shortDurReadsAsUkrainianDurations() {
        assertEquals("45 хв", StatusWidget.shortDur(45));
        // A whole number of half hours reads as a decimal with a comma; 80 minutes needs hours and
        // minutes; 120 is whole hours.
        assertEquals("1,5 год", StatusWidget.shortDur(90));
        assertEquals("1 г 20 хв", StatusWidget.shortDur(80));
        assertEquals("2 год", StatusWidget.shortDur(120));
    }
}
