/*
 * Plays the host once under Robolectric. It sets the server and region, opens MainActivity,
 * registers one widget of each of the four kinds, and replays the page's first bridge calls. After
 * a boot broadcast and a drain of the main looper, it prints the screen, each widget's visible
 * text, every posted notification and the stored JSON.
 */
package ua.callatix.graf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The host's part, played by Robolectric: starts the app against the replacement schedule server
 *  (-Dgraf.server, default http://127.0.0.1:8765) for -Dregion and -Dqueue, and prints what a
 *  user would see. Run as the README says; the test run leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        // A -Dgraf.server value is kept; otherwise the local default is set, so that Schedule
        // reads a value either way.
        System.setProperty("graf.server", System.getProperty("graf.server", "http://127.0.0.1:8765"));
        // The region is committed before the activity is built, so the first refresh already
        // targets it.
        Schedule.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString("region", System.getProperty("region", Schedule.POLTAVA)).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(a));
        // Each provider is paired with its own layout, as the widget tests do.
        int[] ids = {widgets.createWidget(StatusWidget.class, R.layout.widget_status),
                widgets.createWidget(StripWidget.class, R.layout.widget_strip),
                widgets.createWidget(LockLineWidget.class, R.layout.lock_line),
                widgets.createWidget(LockStripWidget.class, R.layout.lock_strip)};

        // the page's first calls: its remembered queue, then the schedule
        String queue = System.getProperty("queue");
        // setQueue comes before the schedule read, in the page's order; without -Dqueue only the
        // read runs.
        if (queue != null) MainActivityTest.call(a, "setQueue", queue);
        MainActivityTest.call(a, "schedule");
        // The boot broadcast sets the alarms and job again, and idling delivers it before anything
        // is printed.
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        View screen = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // A WebView means the page loaded; any other view is the error layout, printed through its
        // texts.
        System.out.println("screen: " + (screen instanceof WebView
                ? "page " + shadowOf((WebView) screen).getLastLoadedUrl() : "error " + texts(screen)));
        for (int id : ids)
            System.out.println(widgets.getAppWidgetProviderFor(id).getClass().getSimpleName() + ": "
                    + texts(widgets.getViewFor(id)));
        // Every notification posted during the run is listed, title and text.
        for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("stored: " + Schedule.json(a));
    }

    /** The visible texts of a view tree, in order. */
    private static String texts(View v) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Any TextView, a Button included, ends the descent and gives its text plus a space.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        // Children are walked depth-first in child order, so the texts come out as laid out.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
