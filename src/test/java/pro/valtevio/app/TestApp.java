package pro.valtevio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** What the tests share: the app started as the launcher starts it, calls as the web UI makes them,
 * and widgets placed and updated as the home screen does it. */
final class TestApp {
    private static int nextWidgetId = 1;

    private TestApp() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Bridge start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** The call's outcome: {"data": ...} when resolved, {"error": ...} when rejected. */
    static JSObject call(Bridge bridge, String plugin, String method, JSObject data) throws Exception {
        AtomicReference<JSObject> out = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        bridge.callPluginMethod(plugin, new PluginCall(method, data, (result, error) -> {
            out.set(error != null ? new JSObject().put("error", error) : new JSObject().put("data", result));
            done.countDown();
        }));
        assertTrue(method + " never answered", done.await(10, TimeUnit.SECONDS));
        return out.get();
    }

    /** A snapshot as the web UI hands it over: today's figures, labels, goals and ration plan. */
    static JSObject snapshot() throws Exception {
        JSObject snap = new JSObject("{\"s\": {\"over\": \"over\", \"noRation\": \"No plan\", \"allEaten\": \"All eaten\","
            + " \"lunch\": \"Lunch\", \"text\": \"Type it\", \"mText\": \"Type it\", \"mCamera\": \"Photo\", \"mFavs\": \"Saved\"},"
            + " \"kcal\": [1500, 2000], \"p\": [60, 120], \"f\": [0, 70], \"c\": [200, 250], \"water\": [500, 2000],"
            + " \"ration\": {\"title\": \"Week plan\", \"items\": ["
            + "  {\"id\": \"i1\", \"food_name\": \"Oatmeal\", \"meal_type\": \"breakfast\", \"calories\": 350},"
            + "  {\"id\": \"i2\", \"food_name\": \"Chicken soup\", \"meal_type\": \"lunch\", \"calories\": 450,"
            + "   \"protein\": 30, \"fat\": 12, \"carbs\": 40, \"serving_size\": \"1 bowl\"}]},"
            + " \"eaten\": [\"Oatmeal\"]}");
        return snap.put("date", ValtevioWidgets.ymd(new Date()));
    }

    static JSObject setSnapshot(Bridge bridge, JSObject snap) throws Exception {
        return call(bridge, "ValtevioWidgets", "setSnapshot", new JSObject().put("snapshot", snap));
    }

    static void broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        settle();
    }

    /** Delivers what is queued and waits for the receivers' work to finish, async parts too. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            ShadowBroadcastReceiver sr = shadowOf(w.getBroadcastReceiver());
            if (sr.wentAsync()) shadowOf(sr.getOriginalPendingResult()).getFuture().get(10, TimeUnit.SECONDS);
        }
    }

    /** Places a widget of the given provider and sends it the home screen's first update. */
    static int place(Class<? extends BroadcastReceiver> provider) throws Exception {
        int id = nextWidgetId++;
        ComponentName cn = new ComponentName(app(), provider);
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, cn);
        update(provider, id);
        return id;
    }

    static void update(Class<? extends BroadcastReceiver> provider, int id) throws Exception {
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
    }

    static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a view and returns the screen of the activity it started (valtevio://open/<screen>). */
    static String tap(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        if (started == null || !MainActivity.class.getName().equals(started.getComponent().getClassName())) return null;
        return started.getData().toString();
    }
}
