/*
 * Renders each widget provider from the shared test snapshot and checks texts, progress bars,
 * visibility and the screen each tap opens, then the midnight receiver's re-render and alarm
 * re-arm. setSnapshot re-renders placed widgets, so a fresh view(id) after each push shows the new
 * state, and tap reports the data of the MainActivity intent a click starts.
 */
package pro.valtevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.valtevio.app.TestApp.place;
import static pro.valtevio.app.TestApp.setSnapshot;
import static pro.valtevio.app.TestApp.shown;
import static pro.valtevio.app.TestApp.snapshot;
import static pro.valtevio.app.TestApp.tap;
import static pro.valtevio.app.TestApp.text;
import static pro.valtevio.app.TestApp.view;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Bridge bridge;

    @Before
    public void start() {
        bridge = TestApp.start();
    }

    @Test
    public void caloriesShowKcalLeftThenOverAndOpenHome() throws Exception {
        setSnapshot(bridge, snapshot());
        int id = place(WidgetCalories.class);
        View v = view(id);
        // kcal [1500, 2000] gives 2000 - 1500 = 500 left.
        assertEquals("500", text(v, R.id.w_left));
        assertEquals("left", text(v, R.id.w_left_label));
        assertFalse(shown(v, R.id.w_left_over));
        assertEquals("P 60", text(v, R.id.w_p_text));
        // Protein [60, 120] prints as P 60 and fills the bar to 60 / 120 = 50.
        assertEquals(50, ((ProgressBar) v.findViewById(R.id.w_p_bar)).getProgress());
        // Fat [0, 70] leaves its bar at 0.
        assertEquals(0, ((ProgressBar) v.findViewById(R.id.w_f_bar)).getProgress());
        assertEquals("valtevio://open/home", tap(v, android.R.id.background));

        // At 2150.4 eaten against 2000, the widget shows 150 under the snapshot's over label, and
        // the left figure is hidden.
        setSnapshot(bridge, snapshot().put("kcal", new JSONArray("[2150.4, 2000]")));
        v = view(id);
        assertEquals("150", text(v, R.id.w_left_over));
        assertEquals("over", text(v, R.id.w_left_label));
        assertTrue(shown(v, R.id.w_left_over));
        assertFalse(shown(v, R.id.w_left));
    }

    @Test
    public void comboShowsCaloriesAndQuickTiles() throws Exception {
        setSnapshot(bridge, snapshot());
        View v = view(place(WidgetCombo.class));
        assertEquals("500", text(v, R.id.w_left));
        // The text tile takes its label from the snapshot, while barcode has no label there and
        // shows Barcode.
        assertEquals("Type it", text(v, R.id.w_tile_text_label));
        assertEquals("Barcode", text(v, R.id.w_tile_barcode_label));
        assertEquals("valtevio://open/home", tap(v, R.id.w_cal_area));
        assertEquals("valtevio://open/camera", tap(v, R.id.w_tile_camera));
    }

    @Test
    public void addTilesOpenTheirScreens() throws Exception {
        // No snapshot is set, yet each tile still opens its screen.
        View v = view(place(WidgetAdd.class));
        assertEquals("valtevio://open/text", tap(v, R.id.w_tile_text));
        assertEquals("valtevio://open/camera", tap(v, R.id.w_tile_camera));
        assertEquals("valtevio://open/barcode", tap(v, R.id.w_tile_barcode));
        assertEquals("valtevio://open/favs", tap(v, R.id.w_tile_star));
    }

    @Test
    public void rationShowsNextItemNoPlanStalePlanAndAllEaten() throws Exception {
        setSnapshot(bridge, snapshot());
        int id = place(WidgetRation.class);
        View v = view(id);
        // Oatmeal is already eaten, so the next item is Chicken soup, and the header pairs Ration
        // with the snapshot's Lunch label.
        assertEquals("Ration · Lunch", text(v, R.id.w_r_header));
        assertEquals("Chicken soup", text(v, R.id.w_r_name));
        assertEquals("450 kcal", text(v, R.id.w_r_kcal));
        assertTrue(shown(v, R.id.w_r_bottom));
        assertEquals("valtevio://open/ration", tap(v, android.R.id.background));

        // Without a ration the name shows the noRation label and the bottom row is hidden.
        JSObject none = snapshot();
        none.remove("ration");
        setSnapshot(bridge, none);
        assertEquals("No plan", text(view(id), R.id.w_r_name));
        assertFalse(shown(view(id), R.id.w_r_bottom));

        // A snapshot dated in the past shows the plan title with Open in place of the day's next
        // item.
        setSnapshot(bridge, snapshot().put("date", "2020-01-01"));
        assertEquals("Week plan", text(view(id), R.id.w_r_name));
        assertEquals("Open", text(view(id), R.id.w_r_sub));
        assertTrue(shown(view(id), R.id.w_r_sub));

        // With every plan item eaten, the allEaten label and the done mark are shown.
        setSnapshot(bridge, snapshot().put("eaten", new JSONArray("[\"Oatmeal\", \"Chicken soup\"]")));
        assertEquals("All eaten", text(view(id), R.id.w_r_name));
        assertTrue(shown(view(id), R.id.w_r_done));
    }

    @Test
    public void midnightRendersTheNewDayAndRearmsTheAlarm() throws Exception {
        setSnapshot(bridge, snapshot());
        int id = place(WidgetCalories.class);
        assertEquals("500", text(view(id), R.id.w_left));
        AlarmManager am = (AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        // The alarm armed by the first render is cancelled, so the next alarm found must come from
        // the midnight broadcast.
        am.cancel(alarms.getNextScheduledAlarm().operation);

        // The day ends: the stored snapshot is now yesterday's.
        JSONObject stored = ValtevioWidgets.load(TestApp.app());
        // Moving the stored date back 86,400,000 ms, one day, makes the snapshot yesterday's.
        ValtevioWidgets.save(TestApp.app(), stored.put("date", ValtevioWidgets.ymd(new Date(System.currentTimeMillis() - 86_400_000L))));
        TestApp.broadcast(new Intent(TestApp.app(), WidgetMidnight.class));

        // A snapshot from another day counts as nothing eaten, so the full goal of 2000 is left.
        assertEquals("2000", text(view(id), R.id.w_left));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The re-armed alarm fires at 00:00:05 local time tomorrow.
        assertEquals(LocalDate.now().plusDays(1).atTime(0, 0, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            alarm.triggerAtTime);
        // The alarm's pending intent targets WidgetMidnight, so each rollover arms the next one.
        assertEquals(WidgetMidnight.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
