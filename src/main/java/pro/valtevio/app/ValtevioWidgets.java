/*
 * Keeps a JSON snapshot of the day's nutrition data in private preferences and renders the
 * home-screen widgets from it. load and forToday produce the day's view, the builders turn it into
 * RemoteViews, and updateAll pushes them to every placed widget and re-arms a day-rollover alarm.
 * onPeriodic renders at once, then refresh pulls today's figures from the API on a background
 * thread, splices them into the stored snapshot and renders again. eat ticks a ration item
 * locally, saves and renders before posting the meal, and undoes the tick if the post fails.
 * Helpers also publish launcher shortcuts from the snapshot's labels and shrink a photo to base64
 * JPEG.
 */
package pro.valtevio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ValtevioWidgets {
    static final String ACTION_EAT = "pro.valtevio.app.widget.EAT";
    static final String PREFS = "valtevio_widgets";
    /**
     * Colors are ARGB ints used by the ring, the macro labels and the bars; TRACK draws the ring's
     * background circle beneath the progress arc.
     */
    private static final int LIME = 0xFFA4D12E, RED = 0xFFDC2626, PROTEIN = 0xFF7BC043, FAT = 0xFFF5B83D, CARBS = 0xFF5AA9F0, TRACK = 0x24808080;

    private ValtevioWidgets() {}

    /**
     * The state here lives in one private preferences file: the snapshot JSON under "snapshot",
     * plus the fetchedAt and savedAt timestamps, the changed flag and shortcutsKey.
     */
    static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Returns null when nothing is stored or the stored text is not a valid JSON object, so
     * callers treat a corrupt snapshot like no snapshot and the widgets show their empty state.
     */
    static JSONObject load(Context ctx) {
        String s = prefs(ctx).getString("snapshot", null);
        if (s == null) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /**
     * apply() writes to disk asynchronously, but SharedPreferences updates its in-memory copy
     * first, so a load right after this in the same process sees the new snapshot.
     */
    static void save(Context ctx, JSONObject snapshot) {
        prefs(ctx).edit().putString("snapshot", snapshot.toString()).apply();
    }

    /**
     * A format is created per call rather than shared, because SimpleDateFormat is not thread-safe
     * and refresh calls this from a background thread. It uses the default time zone, so "today"
     * changes at local midnight.
     */
    static String ymd(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Local wall-clock time with milliseconds and no zone suffix; eat sends it as the meal's
     * eaten_at.
     */
    static String localIsoNow() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Reads a [consumed, goal] array. A missing array gives {0, 0}, a one-element array gives {x,
     * 0}, and non-numeric entries read as 0. For example "kcal": [1450, 2000] gives {1450, 2000}.
     */
    static double[] pair(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) return new double[] { 0, 0 };
        return new double[] { a.optDouble(0, 0), a.length() > 1 ? a.optDouble(1, 0) : 0 };
    }

    /**
     * Builds the [consumed, goal] array that pair reads back. JSONArray.put throws for NaN or
     * infinite doubles; the catch then returns whatever was added so far, which pair reads with
     * zeros filled in.
     */
    static JSONArray pairOf(double consumed, double goal) {
        JSONArray a = new JSONArray();
        try { a.put(consumed); a.put(goal); } catch (Exception ignored) { }
        return a;
    }

    /**
     * The snapshot's "s" map wins when it has a non-empty value. Otherwise seven keys fall back to
     * bundled string resources, and any other key (such as "over", "noRation", "allEaten", meal
     * types or tile keys) yields "". A null snapshot is accepted.
     */
    static String str(Context ctx, JSONObject snap, String key) {
        JSONObject s = snap != null ? snap.optJSONObject("s") : null;
        String v = s != null ? s.optString(key, "") : "";
        if (!v.isEmpty()) return v;
        switch (key) {
            case "kcal": return ctx.getString(R.string.w_kcal);
            case "left": return ctx.getString(R.string.w_left);
            case "p": return ctx.getString(R.string.w_p);
            case "f": return ctx.getString(R.string.w_f);
            case "c": return ctx.getString(R.string.w_c);
            case "ration": return ctx.getString(R.string.w_ration);
            case "open": return ctx.getString(R.string.w_open);
            default: return "";
        }
    }

    /**
     * Items are marked eaten by food_name, not by id, so plan items that share a name count as
     * eaten together. A missing array gives an empty set.
     */
    static Set<String> eaten(JSONObject snap) {
        Set<String> out = new HashSet<>();
        JSONArray a = snap.optJSONArray("eaten");
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /**
     * Never returns null: a missing ration or items array yields a new empty array, so callers can
     * loop without checks.
     */
    static JSONArray items(JSONObject snap) {
        JSONObject ration = snap.optJSONObject("ration");
        JSONArray a = ration != null ? ration.optJSONArray("items") : null;
        return a != null ? a : new JSONArray();
    }

    /** First plan item whose food name is not marked eaten; null when the plan is empty or
     * fully eaten. */
    static JSONObject next(JSONObject snap) {
        Set<String> done = eaten(snap);
        JSONArray items = items(snap);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Null entries in the items array are skipped the same way eaten ones are.
            if (item == null || done.contains(item.optString("food_name"))) continue;
            return item;
        }
        return null;
    }

    /** Today's view of the snapshot: when the stored date is not today, the day-scoped
     * values (consumption, water, eaten) read as reset to zero while goals are kept. A
     * stored ration is flagged `rationStale` so the widgets don't show it as today's plan. */
    static JSONObject forToday(JSONObject snap) {
        String today = ymd(new Date());
        // A same-day snapshot is returned as the same object, not a copy, so a caller that mutates
        // the result, as eat does through markEaten, changes the loaded object itself.
        if (today.equals(snap.optString("date"))) return snap;
        try {
            // Round-tripping through the string gives a deep copy, so the snapshot passed in is
            // not changed.
            JSONObject copy = new JSONObject(snap.toString());
            copy.put("date", today);
            for (String k : new String[] { "kcal", "p", "f", "c", "water" }) {
                // Only the goal survives: kcal [1800, 2200] from a past day becomes [0, 2200].
                copy.put(k, pairOf(0, pair(snap, k)[1]));
            }
            copy.put("eaten", new JSONArray());
            // The old ration stays in the copy; refresh clears the flag once the API returns a
            // plan list.
            if (copy.optJSONObject("ration") != null) copy.put("rationStale", true);
            return copy;
        } catch (Exception e) {
            // On any JSON failure the snapshot is shown as stored.
            return snap;
        }
    }

    /** Optimistic local tick for one plan item: `sign` is +1 (eat) or -1 (uneat). +1 appends
     * the item's name to "eaten", -1 removes its first occurrence; the item's calories and
     * macros are added or subtracted (never below zero). */
    static void markEaten(JSONObject snap, JSONObject item, int sign) {
        try {
            String name = item.optString("food_name");
            JSONArray prior = snap.optJSONArray("eaten");
            // The array is rebuilt rather than edited in place. With sign -1 only the first
            // matching name is dropped, so each undo removes one entry.
            JSONArray updated = new JSONArray();
            if (prior != null) {
                boolean removed = false;
                for (int i = 0; i < prior.length(); i++) {
                    String n = prior.optString(i);
                    if (sign < 0 && !removed && n.equals(name)) removed = true;
                    else updated.put(n);
                }
            }
            // A +1 tick does not check for an existing entry; eat does that check before calling.
            if (sign > 0) updated.put(name);
            snap.put("eaten", updated);
            String[][] cons = { { "kcal", "calories" }, { "p", "protein" }, { "f", "fat" }, { "c", "carbs" } };
            for (String[] k : cons) {
                double[] cur = pair(snap, k[0]);
                // Clamped at zero, with the goal left as it was: kcal [300, 2000] undone for a
                // 450-calorie item gives [0, 2000], not -150.
                snap.put(k[0], pairOf(Math.max(0, cur[0] + sign * item.optDouble(k[1], 0)), cur[1]));
            }
        } catch (Exception ignored) { }
    }

    static Intent openIntent(Context ctx, String screen) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("valtevio://open/" + screen), ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    static PendingIntent open(Context ctx, String screen) {
        // hashCode() can be negative and Java's % keeps the sign, so the request code falls in
        // 6101..8099. Two screens may share a code, but their data URIs still keep the intents
        // distinct.
        return PendingIntent.getActivity(ctx, screen.hashCode() % 1000 + 7100, openIntent(ctx, screen), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent eatIntent(Context ctx, String itemId) {
        // Every call uses one fixed request code. With FLAG_UPDATE_CURRENT each call replaces the
        // "item" extra on the single shared PendingIntent, so the most recently rendered item id
        // is the one delivered.
        return PendingIntent.getBroadcast(ctx, 7001,
            new Intent(ctx, WidgetRation.class).setAction(ACTION_EAT).putExtra("item", itemId),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Render every placed widget from the current snapshot and, while any widget is
     * placed, re-arm the day-rollover alarm. */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        JSONObject snap = load(ctx);
        // The day's view is only rendered here, not saved. The stored snapshot keeps its old date
        // until refresh or eat writes it.
        if (snap != null) snap = forToday(snap);
        // A null snap is still rendered, so each builder shows its empty state.
        for (int id : ids(ctx, mgr, WidgetCalories.class)) mgr.updateAppWidget(id, calories(ctx, snap));
        for (int id : ids(ctx, mgr, WidgetCombo.class)) mgr.updateAppWidget(id, combo(ctx, snap));
        for (int id : ids(ctx, mgr, WidgetAdd.class)) mgr.updateAppWidget(id, add(ctx, snap));
        int[] rationIds = ids(ctx, mgr, WidgetRation.class);
        for (int id : rationIds) mgr.updateAppWidget(id, ration(ctx, snap));
        // When none of the four widget kinds is placed, the alarm is not re-armed, and the
        // rollover chain stops until the next updateAll with a widget present.
        if (rationIds.length > 0 || ids(ctx, mgr, WidgetCalories.class).length > 0
                || ids(ctx, mgr, WidgetCombo.class).length > 0 || ids(ctx, mgr, WidgetAdd.class).length > 0) {
            scheduleMidnight(ctx);
        }
    }

    /** Wakes WidgetMidnight at 00:00:05 of the next day; a failure to schedule is ignored. */
    private static void scheduleMidnight(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar next = Calendar.getInstance();
        // add then set: a call at 23:40 on day N moves to day N+1 and then to 00:00:05 of that
        // day. The five seconds mean ymd(new Date()) in the woken receiver already returns the new
        // day.
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 5);
        next.set(Calendar.MILLISECOND, 0);
        // The PendingIntent is the same on every call, so re-arming replaces any pending rollover
        // alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 7300,
            new Intent(ctx, WidgetMidnight.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // With RTC rather than RTC_WAKEUP, a sleeping device is not woken and the alarm fires
            // when the device next wakes. The allow-while-idle variant lets it fire during Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC, next.getTimeInMillis(), pi);
        } catch (Exception ignored) { }
    }

    private static int[] ids(Context ctx, AppWidgetManager mgr, Class<?> cls) {
        // Any failure to read ids counts as no widget placed, which also keeps updateAll from
        // re-arming the alarm.
        try { return mgr.getAppWidgetIds(new ComponentName(ctx, cls)); } catch (Exception e) { return new int[0]; }
    }

    // ── builders ────────────────────────────────────────────────────────────

    static RemoteViews calories(Context ctx, JSONObject snap) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_calories);
        fillCalories(ctx, v, snap);
        // The whole widget's background view opens the home screen through the deep link.
        v.setOnClickPendingIntent(android.R.id.background, open(ctx, "home"));
        return v;
    }

    static RemoteViews combo(Context ctx, JSONObject snap) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_combo);
        fillCalories(ctx, v, snap);
        fillGrid(ctx, v, snap);
        // Only the calorie area opens home; the four grid tiles keep the per-screen intents set by
        // fillGrid.
        v.setOnClickPendingIntent(R.id.w_cal_area, open(ctx, "home"));
        return v;
    }

    static RemoteViews add(Context ctx, JSONObject snap) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_add);
        // No whole-widget click is set here; each tile from fillGrid opens its own screen.
        fillGrid(ctx, v, snap);
        return v;
    }

    private static void fillCalories(Context ctx, RemoteViews v, JSONObject snap) {
        // With a null snapshot the content group is hidden and the placeholder shown, and nothing
        // else is filled.
        v.setViewVisibility(R.id.w_cal, snap != null ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.w_empty, snap != null ? View.GONE : View.VISIBLE);
        if (snap == null) return;
        double[] k = pair(snap, "kcal");
        // Remaining calories are the goal minus consumed, rounded. For [2350, 2000] this gives
        // -350, so over is true, the label uses "over" and 350 goes into w_left_over.
        long left = Math.round(k[1] - k[0]);
        boolean over = left < 0;
        // str has no bundled fallback for "over", so that label comes only from the snapshot's "s"
        // map.
        v.setTextViewText(R.id.w_left_label, str(ctx, snap, over ? "over" : "left"));
        // Only one of the two number views is filled and made visible; the next two lines hide the
        // other.
        v.setTextViewText(over ? R.id.w_left_over : R.id.w_left, String.valueOf(Math.abs(left)));
        v.setViewVisibility(R.id.w_left, over ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.w_left_over, over ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.w_kcal, str(ctx, snap, "kcal"));
        // A zero or negative goal draws an empty ring, and ring clamps ratios above 1 to a full
        // circle.
        v.setImageViewBitmap(R.id.w_ring, ring(ctx, k[1] > 0 ? k[0] / k[1] : 0, over));
        macro(ctx, v, snap, "p", R.id.w_p_text, R.id.w_p_bar, PROTEIN);
        macro(ctx, v, snap, "f", R.id.w_f_text, R.id.w_f_bar, FAT);
        macro(ctx, v, snap, "c", R.id.w_c_text, R.id.w_c_bar, CARBS);
    }

    private static void macro(Context ctx, RemoteViews v, JSONObject snap, String key, int textId, int barId, int color) {
        double[] g = pair(snap, key);
        String label = str(ctx, snap, key);
        SpannableString txt = new SpannableString(label + " " + Math.round(g[0]));
        // Only the label part is colored; the rounded grams after the space keep the default text
        // color.
        txt.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        v.setTextViewText(textId, txt);
        // Percent of goal, capped at 100: 30 g of a 120 g goal gives 25, and 150 g gives 100. A
        // zero goal gives 0 before the floor below.
        int pct = g[1] > 0 ? (int) Math.round(Math.min(1, g[0] / g[1]) * 100) : 0;
        if (g[0] > 0) pct = Math.max(pct, 4); // a sliver is still consumed — never read as 0
        v.setProgressBar(barId, 100, pct, false);
    }

    private static void fillGrid(Context ctx, RemoteViews v, JSONObject snap) {
        // Only the second entry of each row is read. It serves both as the label key for str and
        // as the deep-link screen, so the star tile opens "favs".
        String[][] tiles = { { "text", "text" }, { "camera", "camera" }, { "barcode", "barcode" }, { "star", "favs" } };
        int[][] ids = { { R.id.w_tile_text, R.id.w_tile_text_label },
            { R.id.w_tile_camera, R.id.w_tile_camera_label },
            { R.id.w_tile_barcode, R.id.w_tile_barcode_label },
            { R.id.w_tile_star, R.id.w_tile_star_label } };
        for (int i = 0; i < tiles.length; i++) {
            String key = tiles[i][1];
            String lbl = str(ctx, snap, key);
            // An empty label leaves the layout's own text in place rather than blanking the tile.
            if (!lbl.isEmpty()) v.setTextViewText(ids[i][1], lbl);
            v.setOnClickPendingIntent(ids[i][0], open(ctx, key));
        }
    }

    static RemoteViews ration(Context ctx, JSONObject snap) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_ration);
        v.setOnClickPendingIntent(android.R.id.background, open(ctx, "ration"));
        v.setViewVisibility(R.id.w_rat, snap != null ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.w_empty, snap != null ? View.GONE : View.VISIBLE);
        if (snap == null) return v;
        String title = str(ctx, snap, "ration");
        JSONObject ration = snap.optJSONObject("ration");
        // The optional rows start hidden, and each branch below shows only the rows it fills.
        v.setViewVisibility(R.id.w_r_done, View.GONE); v.setViewVisibility(R.id.w_r_sub, View.GONE);
        v.setViewVisibility(R.id.w_r_bottom, View.GONE);
        // No ration is stored: show the header plus the "noRation" text, which comes only from the
        // "s" map.
        if (ration == null) {
            v.setTextViewText(R.id.w_r_header, title);
            v.setTextViewText(R.id.w_r_name, str(ctx, snap, "noRation"));
            return v;
        }
        if (snap.optBoolean("rationStale")) {
            // The stored plan belongs to a past day: show only its title with an "open" hint
            // instead of its items.
            v.setTextViewText(R.id.w_r_header, title);
            String rationName = ration.optString("title", "");
            // An untitled plan puts the "open" hint on the main line. A titled plan puts the title
            // there and moves the hint to the sub line.
            v.setTextViewText(R.id.w_r_name, rationName.isEmpty() ? str(ctx, snap, "open") : rationName);
            if (!rationName.isEmpty()) { v.setTextViewText(R.id.w_r_sub, str(ctx, snap, "open")); v.setViewVisibility(R.id.w_r_sub, View.VISIBLE); }
            return v;
        }
        // The check button targets the first item not yet eaten, so after eat re-renders, the
        // widget moves on to the following item.
        JSONObject item = next(snap);
        if (item == null) {
            v.setTextViewText(R.id.w_r_header, title);
            v.setViewVisibility(R.id.w_r_done, View.VISIBLE);
            v.setTextViewText(R.id.w_r_name, str(ctx, snap, "allEaten"));
            return v;
        }
        // The meal type is used as a label key. Without a matching "s" entry str returns "", and
        // the header shows the title alone without the separator.
        String mt = str(ctx, snap, item.optString("meal_type", "other"));
        v.setTextViewText(R.id.w_r_header, mt.isEmpty() ? title : title + " · " + mt);
        v.setTextViewText(R.id.w_r_name, item.optString("food_name"));
        // Calories are rounded to whole numbers, so 312.6 shows as 313 followed by the kcal label.
        v.setTextViewText(R.id.w_r_kcal, Math.round(item.optDouble("calories", 0)) + " " + str(ctx, snap, "kcal"));
        v.setViewVisibility(R.id.w_r_bottom, View.VISIBLE);
        // Only this check button sends the eat broadcast; the rest of the widget opens the ration
        // screen.
        v.setOnClickPendingIntent(R.id.w_r_check, eatIntent(ctx, item.optString("id")));
        return v;
    }

    /** Progress ring drawn into a bitmap: a faint full-circle track, then the consumed
     * share from 12 o'clock — red once over the goal, lime otherwise. */
    static Bitmap ring(Context ctx, double ratio, boolean over) {
        float d = ctx.getResources().getDisplayMetrics().density;
        // The ring is 40 dp square: at density 3 the bitmap is 120 px and the stroke 16.5 px.
        int size = Math.round(40 * d);
        float stroke = 5.5f * d;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The oval is inset by half the stroke, because the stroke is centred on the oval's edge
        // and would otherwise be clipped at the bitmap border.
        RectF r = new RectF(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f);
        p.setColor(TRACK);
        c.drawArc(r, 0, 360, false, p);
        p.setColor(over ? RED : LIME);
        // The ratio is clamped to 0..1. A ratio of 0.25 sweeps 90° clockwise from -90 (12 o'clock)
        // to 3 o'clock, and any ratio above 1 draws a full circle.
        float sweep = (float) (360 * Math.min(1, Math.max(0, ratio)));
        // Sweeps of half a degree or less are skipped, since with a round cap they would still
        // paint a dot at the top.
        if (sweep > 0.5f) c.drawArc(r, -90, sweep, false, p);
        return b;
    }

    // ── background refresh ──────────────────────────────────────────────────

    /** Transport failure or a non-2xx reply ⇒ null. A JSON array or object body is returned
     * parsed; any other 2xx body comes back as Boolean.TRUE. */
    static Object http(String url, String token, String method, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Six-second connect and read limits bound how long the calling thread blocks on each
            // request.
            c.setConnectTimeout(6000); c.setReadTimeout(6000);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("X-Client", "android");
            // A body is written only when one is given; GET calls pass null and send no
            // Content-Type.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // Non-2xx replies return before the body is read, and the finally block still
            // disconnects.
            if (code < 200 || code >= 300) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                byte[] chunk = new byte[8192];
                // The whole body is buffered in memory, read in 8 KiB chunks.
                for (int n; (n = is.read(chunk)) > 0; ) baos.write(chunk, 0, n);
            }
            // A body that starts with [ or { but is not valid JSON throws, which makes the call
            // return null. An empty 2xx body returns TRUE.
            String text = baos.toString("UTF-8").trim();
            if (text.startsWith("[")) return new JSONArray(text);
            if (text.startsWith("{")) return new JSONObject(text);
            return Boolean.TRUE;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Pull today's stats + water + meals + ration from the API and splice them into the
     * snapshot. Returns true when the snapshot was updated. */
    static boolean refresh(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        long now = System.currentTimeMillis();
        // Skip while the app's own write is fresh (2 min) or a fetch ran recently (10 min).
        if (now - sp.getLong("savedAt", 0) < 120_000L) return false;
        if (now - sp.getLong("fetchedAt", 0) < 600_000L) return false;
        JSONObject base = load(ctx);
        if (base == null) return false;
        String api = base.optString("api"), token = base.optString("token"), uid = base.optString("uid");
        // api, token and uid all come from the stored snapshot; if any of them is missing, nothing
        // is fetched.
        if (api.isEmpty() || token.isEmpty() || uid.isEmpty()) return false;
        // Stamped before the requests, so a failed fetch still counts toward the 10-minute
        // throttle.
        sp.edit().putLong("fetchedAt", now).apply();
        try {
            // URLEncoder encodes for forms and turns spaces into +; replacing them with %20 makes
            // the value valid inside a path segment.
            String encodedUid = URLEncoder.encode(uid, "UTF-8").replace("+", "%20");
            String today = ymd(new Date());
            Object stats = http(api + "/api/stats/" + encodedUid + "?date=" + today, token, "GET", null);
            // Stats are required, and without a JSON object nothing is written. Water, meals and
            // ration are optional and handled field by field below.
            if (!(stats instanceof JSONObject)) return false;
            Object water = http(api + "/api/water/" + encodedUid + "?date=" + today, token, "GET", null);
            Object meals = http(api + "/api/meals/" + encodedUid + "?date=" + today, token, "GET", null);
            // lang falls back to "ru" when the snapshot has none.
            Object ration = http(api + "/api/ration/today/" + encodedUid + "?lang=" + base.optString("lang", "ru") + "&date=" + today, token, "GET", null);

            // Re-load fresh: an optimistic tick may have landed between our read and now.
            JSONObject snap = load(ctx);
            if (snap == null) return false;
            // Captured before the date is overwritten. When an optional call fails, same-day water
            // and eaten are kept, while a new day resets them.
            boolean sameDay = today.equals(snap.optString("date"));
            JSONObject s = (JSONObject) stats;
            snap.put("date", today);
            // Consumed values come from the server and goals from the snapshot: local kcal [500,
            // 2000] with total_calories 640 gives [640, 2000].
            snap.put("kcal", pairOf(s.optDouble("total_calories", 0), pair(snap, "kcal")[1]));
            snap.put("p", pairOf(s.optDouble("total_protein", 0), pair(snap, "p")[1]));
            snap.put("f", pairOf(s.optDouble("total_fat", 0), pair(snap, "f")[1]));
            snap.put("c", pairOf(s.optDouble("total_carbs", 0), pair(snap, "c")[1]));
            if (water instanceof JSONObject) snap.put("water", pairOf(((JSONObject) water).optDouble("total", 0), pair(snap, "water")[1]));
            else if (!sameDay) snap.put("water", pairOf(0, pair(snap, "water")[1]));
            if (meals instanceof JSONArray) {
                // The eaten list is rebuilt from today's logged meals by name, so any logged meal
                // marks plan items of the same name as eaten.
                JSONArray eaten = new JSONArray();
                JSONArray mealList = (JSONArray) meals;
                for (int i = 0; i < mealList.length(); i++) {
                    JSONObject m = mealList.optJSONObject(i);
                    if (m != null) eaten.put(m.optString("food_name"));
                }
                snap.put("eaten", eaten);
            } else if (!sameDay) {
                snap.put("eaten", new JSONArray());
            }
            // The ration is replaced only when the reply is an array. Its first element is taken
            // as the plan, and an empty array removes the stored ration. In both cases the stale
            // flag is cleared.
            if (ration instanceof JSONArray) {
                JSONObject plan = ((JSONArray) ration).optJSONObject(0);
                if (plan != null) {
                    // Splice only the item fields the widgets and the eat POST use.
                    String[] keep = { "id", "meal_type", "food_name", "calories", "protein",
                        "carbs", "fat", "serving_size", "ingredients" };
                    JSONArray planItems = plan.optJSONArray("items");
                    JSONArray safe = new JSONArray();
                    if (planItems != null) {
                        for (int i = 0; i < planItems.length(); i++) {
                            JSONObject it = planItems.optJSONObject(i);
                            if (it == null) continue;
                            JSONObject slim = new JSONObject();
                            // Keys the item lacks stay absent in the slim copy rather than
                            // becoming nulls.
                            for (String key : keep) if (it.has(key)) slim.put(key, it.get(key));
                            safe.put(slim);
                        }
                    }
                    JSONObject slimRation = new JSONObject();
                    slimRation.put("title", plan.optString("plan_title", ""));
                    slimRation.put("items", safe);
                    snap.put("ration", slimRation);
                } else {
                    snap.remove("ration");
                }
                snap.put("rationStale", false);
            }
            // This write does not set savedAt, so the next refresh is held back only by fetchedAt.
            save(ctx, snap);
            return true;
        } catch (Exception e) {
            // A JSON error while splicing leaves the stored snapshot unchanged, while the
            // fetchedAt stamp stays set.
            return false;
        }
    }

    /** The ration widget's tap: marks the item eaten locally, re-renders, then posts the meal
     * to the API; a failed post rolls the local tick back. */
    static void eat(Context ctx, String itemId) {
        JSONObject stored = load(ctx);
        if (stored == null || itemId == null) return;
        // Works on today's view, so a tick after midnight starts from zeroed totals; saving base
        // below also stores that rollover.
        JSONObject base = forToday(stored);
        JSONArray planItems = items(base);
        JSONObject item = null;
        for (int i = 0; i < planItems.length(); i++) {
            JSONObject cand = planItems.optJSONObject(i);
            // Items are matched by id here, but eaten status below is checked by food_name.
            if (cand != null && itemId.equals(cand.optString("id"))) { item = cand; break; }
        }
        if (item == null) return;
        String name = item.optString("food_name");
        if (name.isEmpty()) return;
        if (eaten(base).contains(name)) return; // already ticked: never double-tick
        markEaten(base, item, 1);
        // Saved and rendered before the network call, so the widget shows the tick without waiting
        // for the server.
        save(ctx, base);
        updateAll(ctx);

        boolean posted;
        try {
            JSONObject meal = new JSONObject();
            // Each tap gets a fresh UUID as the meal id, and fiber is sent as 0.
            meal.put("id", UUID.randomUUID().toString());
            meal.put("user_id", base.optString("uid"));
            meal.put("food_name", name);
            meal.put("calories", item.optDouble("calories", 0));
            meal.put("protein", item.optDouble("protein", 0));
            meal.put("carbs", item.optDouble("carbs", 0));
            meal.put("fat", item.optDouble("fat", 0));
            meal.put("fiber", 0);
            meal.put("serving_size", item.optString("serving_size", ""));
            meal.put("meal_type", item.optString("meal_type", "other"));
            meal.put("eaten_at", localIsoNow());
            Object ingredients = item.opt("ingredients");
            // Ingredients are forwarded only when present and not JSON null, keeping whatever JSON
            // type the plan item holds.
            if (ingredients != null && ingredients != JSONObject.NULL) meal.put("ingredients", ingredients);
            // Any 2xx reply counts as posted, because http returns null only for transport
            // failures and non-2xx codes.
            posted = http(base.optString("api") + "/api/meals", base.optString("token"), "POST", meal.toString()) != null;
        } catch (Exception e) {
            posted = false;
        }
        if (posted) {
            prefs(ctx).edit().putBoolean("changed", true).apply();
        } else {
            // The rollback re-loads the snapshot instead of reusing base, so a write made after
            // the save is kept and only this tick's name and amounts are undone.
            JSONObject current = load(ctx);
            if (current != null) {
                markEaten(current, item, -1);
                save(ctx, current);
            }
        }
        // The second render shows either the confirmed tick or the rolled-back state.
        updateAll(ctx);
    }

    static void onPeriodic(final BroadcastReceiver r, final Context ctx) {
        // Cached data is rendered at once. goAsync then keeps the broadcast alive while the
        // blocking network refresh runs off the main thread, and the finally ensures finish is
        // called even if refresh throws. A throttled or failed refresh gives no second render.
        updateAll(ctx);
        final BroadcastReceiver.PendingResult pr = r.goAsync();
        new Thread(() -> {
            try {
                if (refresh(ctx)) updateAll(ctx);
            } finally {
                pr.finish();
            }
        }).start();
    }

    /** Publishes the four quick-action launcher shortcuts from the snapshot's labels;
     * skipped when the labels haven't changed since the last publish. */
    static void updateShortcuts(Context ctx, String snapJson) {
        try {
            JSONObject s = new JSONObject(snapJson).optJSONObject("s");
            if (s == null) return;
            String[][] keys = { { "text", "mText" }, { "camera", "mCamera" }, { "barcode", "mBarcode" }, { "favs", "mFavs" } };
            int[] icons = { R.drawable.ic_w_text, R.drawable.ic_w_camera, R.drawable.ic_w_barcode, R.drawable.ic_w_star };
            StringBuilder labelsKey = new StringBuilder();
            // Builds a change key from the four labels in slot order, such as
            // "label1|label2||label4|". A missing label still adds an empty slot, so labels moving
            // between slots change the key.
            for (int i = 0; i < 4; i++) {
                labelsKey.append(s.optString(keys[i][1]));
                labelsKey.append('|');
            }
            if (labelsKey.toString().equals(prefs(ctx).getString("shortcutsKey", ""))) return;
            List<ShortcutInfoCompat> list = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                String label = s.optString(keys[i][1], "");
                // An empty label drops that shortcut. The rank keeps the slot index, so ranks can
                // skip numbers.
                if (label.isEmpty()) continue;
                list.add(new ShortcutInfoCompat.Builder(ctx, "open_" + keys[i][0])
                    .setShortLabel(label).setLongLabel(label)
                    .setIcon(IconCompat.createWithBitmap(shortcutIcon(ctx, icons[i])))
                    .setIntent(openIntent(ctx, keys[i][0]))
                    .setRank(i)
                    .build());
            }
            // setDynamicShortcuts replaces the whole dynamic set, so a label that became empty
            // also removes its shortcut.
            ShortcutManagerCompat.setDynamicShortcuts(ctx, list);
            // The key is stored only after a successful publish, so a failed publish is tried
            // again on the next call.
            prefs(ctx).edit().putString("shortcutsKey", labelsKey.toString()).apply();
        } catch (Exception ignored) { }
    }

    static void clearShortcuts(Context ctx) {
        try {
            ShortcutManagerCompat.removeAllDynamicShortcuts(ctx);
        } catch (Exception ignored) { }
        // Removing the key makes the next updateShortcuts publish even if the labels are
        // unchanged. This runs even when the removal above throws.
        prefs(ctx).edit().remove("shortcutsKey").apply();
    }

    /** A tinted icon on a filled circle, sized for launcher shortcuts. */
    private static Bitmap shortcutIcon(Context ctx, int iconRes) {
        // The icon is 48 dp square; a circle whose radius is half the size fills it edge to edge.
        int size = Math.round(ctx.getResources().getDisplayMetrics().density * 48);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFEEF6DA);
        float half = size / 2f;
        c.drawCircle(half, half, half, p);
        Drawable icon = ContextCompat.getDrawable(ctx, iconRes);
        if (icon != null) {
            // mutate() gives this drawable its own state, so the tint does not carry over to other
            // drawables loaded from the same resource.
            Drawable tinted = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(tinted, 0xFF4D7A0A);
            // The inset is 27% on each side: at 144 px the bounds run from 39 to 105, so the glyph
            // spans about 46% of the width.
            int inset = Math.round(size * 0.27f);
            int end = size - inset;
            tinted.setBounds(inset, inset, end, end);
            tinted.draw(c);
        }
        return b;
    }

    /** Downscales the image so its longer side is at most `maxSide`, applies the EXIF
     * rotation and returns it as base64 JPEG; the file is always deleted. Null on failure. */
    static String jpegBase64(File file, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads width and height without allocating pixels.
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (src == null) return null;
            // An exact scale down to maxSide that never enlarges: a 2000 px longer side with
            // maxSide 1024 gives 0.512.
            float scale = Math.min(1f, (float) maxSide / Math.max(src.getWidth(), src.getHeight()));
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            int orientation = new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are applied; other orientation values, including
            // mirrored ones, leave the image unrotated.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);
            // filter=true smooths the downscale, and a 90 or 270 rotation swaps width and height
            // in the output.
            Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is JPEG-encoded at quality 85, then base64-encoded with NO_WRAP so the
            // text has no line breaks.
            out.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        } finally {
            // Deletion is attempted after success, a null decode and exceptions alike.
            file.delete();
        }
    }
}
