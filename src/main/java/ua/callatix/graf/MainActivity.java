/*
 * Shows the app as a bundled HTML page in a WebView and gives that page a bridge named Android.
 * Through the bridge the page reads the stored schedule JSON, starts background refreshes and
 * saves its region and queue into Schedule's preferences. A global handler stores any uncaught
 * crash under the "crash" key; the next launch then shows a native error screen instead of the
 * page until retry clears the key. After each refresh and on resume, the page is asked to redraw
 * through reloadSchedule.
 */
package ua.callatix.graf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * Guards refreshNow so that a second call made while a worker is still running starts no new
     * thread; it is set on the bridge thread and cleared on the worker thread.
     */
    private volatile boolean busy;
    /**
     * One dark colour is used for the bars, the WebView and the error screen, so the window never
     * flashes white.
     */
    private static final int BG = 0xFF0F1114;
    private static boolean crashHandlerSet;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // глобально: паніка → показати текст замість закриття; once per process, holding the
        // application and no activity, so a recreated activity chains no second handler.
        if (!crashHandlerSet) {
            crashHandlerSet = true;
            android.content.Context app = getApplicationContext();
            Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                // commit writes synchronously, so the trace is stored before the previous handler,
                // normally the one that ends the process, runs.
                Schedule.prefs(app).edit().putString("crash", android.util.Log.getStackTraceString(e)).commit();
                if (prev != null) prev.uncaughtException(t, e);
            });
        }

        // When a crash is stored, start is skipped entirely and no WebView is built until retry
        // removes the key.
        String crash = Schedule.prefs(this).getString("crash", null);
        if (crash != null) {
            showError("Минулого разу програма впала", crash);
            return;
        }
        try {
            start();
        } catch (Throwable e) {
            // A failure caught here is shown but never stored, so it does not block the next
            // launch.
            showError("Програма не змогла запуститися", android.util.Log.getStackTraceString(e));
        }
    }

    private void start() {
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);

        web = new WebView(this);
        web.setBackgroundColor(BG);    // до першого HTML — не білий екран
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage m) {
                android.util.Log.i("callatix", m.message() + " @" + m.lineNumber());
                return false;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
                // процес рендера зник — цей WebView більше не використовувати
                web = null;
                showError("Вбудований браузер телефона впав",
                        "didCrash=" + d.didCrash() + "\n" + webViewInfo());
                return true;       // не валити додаток
            }
        });
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);

        // Failures to set up the channel or the job are only logged, so the page still appears.
        try { Schedule.channel(this); }
        catch (Throwable e) { android.util.Log.e("callatix", "channel", e); }
        try { Schedule.scheduleJob(this); }
        catch (Throwable e) { android.util.Log.e("callatix", "job", e); }

        // сповіщення з Android 13: запитати право
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
    }

    private void showError(String title, String text) {
        // Replaces the whole content view with a scrollable native layout; the body is selectable
        // so the trace can be copied.
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(40, 80, 40, 40);
        box.setBackgroundColor(BG);

        android.widget.TextView h = new android.widget.TextView(this);
        h.setText(title);
        h.setTextColor(0xFFFFC93C);
        h.setTextSize(20);

        android.widget.TextView body = new android.widget.TextView(this);
        body.setText(text + "\n\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT +
                "), " + Build.MANUFACTURER + " " + Build.MODEL + "\n" + webViewInfo());
        body.setTextColor(0xFFF0F1F3);
        body.setTextSize(12);
        body.setTextIsSelectable(true);
        body.setPadding(0, 24, 0, 24);

        android.widget.Button retry = new android.widget.Button(this);
        retry.setText("Спробувати ще раз");
        retry.setOnClickListener(x -> {
            // commit, not apply, so the key is already gone when the recreated activity's onCreate
            // reads it.
            Schedule.prefs(this).edit().remove("crash").commit();
            recreate();
        });

        box.addView(h);
        box.addView(body);
        box.addView(retry);
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setBackgroundColor(BG);
        scroll.addView(box);
        setContentView(scroll);
        box.setGravity(android.view.Gravity.START);
    }

    private static String webViewInfo() {
        // Any Throwable yields "WebView: ?", so building the error text never throws from here.
        try {
            android.content.pm.PackageInfo p = WebView.getCurrentWebViewPackage();
            return p == null ? "WebView: немає" : "WebView: " + p.packageName + " " + p.versionName;
        } catch (Throwable e) {
            return "WebView: ?";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The && guard calls reloadSchedule only if the page has defined it, so a resume before
        // the page loads does nothing.
        if (web != null) web.evaluateJavascript("window.reloadSchedule&&reloadSchedule()", null);
    }

    /**
     * WebView calls these methods on a background thread, which is why each redraw is posted with
     * runOnUiThread.
     */
    private class Bridge {
        @JavascriptInterface
        public String schedule() {
            // старше 10 хв — відкривають додаток, щоб побачити свіже, не чекаючи
            // вікон фонових колектів. Тротлінг в refreshNow лімітує.
            if (Schedule.age(MainActivity.this) > 10 * 60_000) refreshNow();
            return Schedule.json(MainActivity.this);
        }

        @JavascriptInterface
        public void refreshNow() {
            // refresh уже йшов менше хвилини тому
            // — в оновленні нема сенсу, перемальовка підтягне збережений результат
            if (Schedule.age(MainActivity.this) < 60_000) {
                runOnUiThread(() -> { if (web != null)
                    web.evaluateJavascript("window.reloadSchedule&&reloadSchedule()", null); });
                return;
            }
            // A call made while the worker runs returns without a redraw; the running worker
            // redraws when it finishes.
            if (busy) return;
            busy = true;
            new Thread(() -> {
                try {
                    Schedule.refresh(MainActivity.this);
                    Schedule.reschedule(MainActivity.this);
                } catch (Throwable e) {
                    android.util.Log.e("callatix", "refresh", e);
                }
                // Cleared after the catch, so even a failed refresh frees the next one and still
                // triggers a redraw.
                busy = false;
                runOnUiThread(() -> { if (web != null)
                    web.evaluateJavascript("window.reloadSchedule&&reloadSchedule()", null); });
            }).start();
        }

        @JavascriptInterface
        public void setRegion(String code) {
            // код області: змінився — забути свій графік,
            // показати порожній і перезбирати одразу.
            if (code == null || !code.matches("[a-z-]{2,40}") ||
                    code.equals(Schedule.region(MainActivity.this))) return;
            // "at" is reset to 0 and the JSON is replaced with an empty list of days for the new
            // region, so the previous region's days are not shown.
            Schedule.prefs(MainActivity.this).edit().putString("region", code)
                    .putLong("at", 0).putString("json", "{\"days\":[],\"region\":\"" + code + "\"}").apply();
            refreshNow();
        }

        @JavascriptInterface
        public void setQueue(String queue) {
            // An unchanged queue does nothing; a new one only re-plans alarms from the stored
            // schedule and starts no refresh.
            if (queue.equals(Schedule.prefs(MainActivity.this).getString("queue", null))) return;
            Schedule.prefs(MainActivity.this).edit().putString("queue", queue).apply();
            try {
                Schedule.reschedule(MainActivity.this);
            } catch (Throwable e) {
                // Logged only, so the call from JavaScript still returns normally.
                android.util.Log.e("callatix", "reschedule", e);
            }
        }
    }
}
