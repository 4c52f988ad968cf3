/*
 * Drives the health plugin through the bridge under Robolectric, with the ShadowHealthConnect
 * shadows installed only in the tests that configure them. The shadow's store is emptied before
 * each test. Tests cover status, install and syncDay. syncDay replaces the records in a start-end
 * range with the entries that pass its checks and reports a count per kind. grantAllBut sets which
 * requested permissions count as granted, and held() turns the stored records into strings that
 * can be compared.
 */
package pro.valtevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.valtevio.app.TestApp.call;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.health.connect.datatypes.HydrationRecord;
import android.health.connect.datatypes.NutritionRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.WeightRecord;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import pro.valtevio.stubs.ShadowHealthConnect;

@RunWith(RobolectricTestRunner.class)
public class HealthPluginTest {
    /**
     * A JSON fragment giving a start and an end exactly one day apart, spliced into the syncDay
     * request bodies.
     */
    private static final String DAY = "\"start\": \"2026-03-01T00:00:00Z\", \"end\": \"2026-03-02T00:00:00Z\"";
    private Bridge bridge;

    @Before
    public void start() {
        bridge = TestApp.start();
        // Without this reset, records written by one test would appear in the next test's held()
        // list.
        ShadowHealthConnect.Manager.reset();
    }

    private JSObject health(String method, String data) throws Exception {
        // The string is parsed as the call's data, and the result is {"data": ...} or {"error":
        // ...}, as shaped by TestApp.call.
        return call(bridge, "ValtevioHealth", method, new JSObject(data));
    }

    /** What the user grants in Health Connect's permission screen: all the app asks for but the withheld ones. */
    private static void grantAllBut(String... withheld) {
        PackageInfo info = shadowOf(TestApp.app().getPackageManager()).getInternalMutablePackageInfo(TestApp.app().getPackageName());
        // A new int array is all zero, so every requested permission starts out ungranted before
        // the loop marks some of them.
        info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            // With no arguments, every permission the app requests ends up granted.
            if (!Arrays.asList(withheld).contains(info.requestedPermissions[i])) {
                info.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
    }

    /** Each held record as "type time detail", in insertion order. */
    private static List<String> held() {
        List<String> out = new ArrayList<>();
        for (Record r : ShadowHealthConnect.records()) {
            if (r instanceof NutritionRecord) {
                NutritionRecord n = (NutritionRecord) r;
                // Energy is read in calories and divided by 1000 to give kcal, so 600 kcal prints
                // as 600.0kcal.
                out.add("meal " + n.getStartTime() + "-" + n.getEndTime() + " " + n.getMealName() + " " + n.getMealType()
                    + " " + n.getEnergy().getInCalories() / 1000 + "kcal p" + n.getProtein().getInGrams()
                    + " f" + n.getTotalFat().getInGrams() + " c" + n.getTotalCarbohydrate().getInGrams());
            } else if (r instanceof HydrationRecord) {
                // Litres times 1000 gives millilitres: 0.25 L prints as 250.0.
                out.add("water " + ((HydrationRecord) r).getStartTime() + " " + ((HydrationRecord) r).getVolume().getInLiters() * 1000);
            } else {
                // Every record that is neither a meal nor water is cast to WeightRecord; grams
                // divided by 1000 gives kg.
                out.add("weight " + ((WeightRecord) r).getTime() + " " + ((WeightRecord) r).getWeight().getInGrams() / 1000);
            }
        }
        return out;
    }

    @Test
    @Config(shadows = { ShadowHealthConnect.class, ShadowHealthConnect.Manager.class })
    public void statusIsAvailableWithTheService() throws Exception {
        assertEquals("available", health("status", "{}").getJSONObject("data").getString("state"));
    }

    @Test
    public void statusIsUnavailableWithoutTheService() throws Exception {
        // Without the shadows there is no service to reach, so status reports unavailable.
        assertEquals("unavailable", health("status", "{}").getJSONObject("data").getString("state"));
    }

    @Test
    public void installOpensThePlayStoreOrRejects() throws Exception {
        // With a store able to handle the intent, install starts it and resolves.
        assertTrue(health("install", "{}").has("data"));
        Intent store = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding",
            store.getData().toString());
        assertEquals("com.android.vending", store.getPackage());

        // checkActivities(true) makes startActivity throw when no activity matches, so install now
        // rejects with no_store.
        shadowOf(TestApp.app()).checkActivities(true);
        assertEquals("no_store", health("install", "{}").getString("error"));
    }

    @Test
    @Config(shadows = { ShadowHealthConnect.class, ShadowHealthConnect.Manager.class })
    public void syncDayReplacesTheDaysRecordsWithTheValidEntries() throws Exception {
        grantAllBut();
        // A meal in the following day, which the later syncs of the earlier day must leave
        // untouched.
        health("syncDay", "{\"start\": \"2026-03-02T00:00:00Z\", \"end\": \"2026-03-03T00:00:00Z\","
            + " \"meals\": [{\"time\": \"2026-03-02T08:00:00Z\", \"kcal\": 300, \"name\": \"Next day\"}]}");
        // One record of each kind in the synced day; the next sync must replace all three.
        health("syncDay", "{" + DAY + ", \"meals\": [{\"time\": \"2026-03-01T08:00:00Z\", \"kcal\": 100}],"
            + " \"water\": [{\"time\": \"2026-03-01T08:00:00Z\", \"ml\": 100}], \"weights\": [{\"time\": \"2026-03-01T08:00:00Z\", \"kg\": 80}]}");

        // Meals: the lunch is kept, with type lunch stored as meal type 2. The entry 30 s before
        // the day ends is kept, its kcal of -5 stored as 0 and its protein of 9000 as 5000, and
        // its one-minute span cut off at the range end. The next-day meal, the bare 7 and the
        // entry without a time are dropped, leaving 2. Water keeps only the 250 ml entry, since 0
        // ml and a missing ml are dropped. Weights keep only 70.5 kg, since 600 kg and the entry
        // from the day before are dropped.
        JSObject r = health("syncDay", "{" + DAY + ", \"meals\": ["
            + "{\"time\": \"2026-03-01T12:00:00Z\", \"kcal\": 600, \"protein\": 30, \"fat\": 20, \"carbs\": 70, \"name\": \"Lunch plate\", \"type\": \"lunch\"},"
            + "{\"time\": \"2026-03-01T23:59:30Z\", \"kcal\": -5, \"protein\": 9000},"
            + "{\"time\": \"2026-03-02T12:00:00Z\", \"kcal\": 400}, 7, {\"kcal\": 100}],"
            + " \"water\": [{\"time\": \"2026-03-01T09:00:00Z\", \"ml\": 250}, {\"time\": \"2026-03-01T10:00:00Z\", \"ml\": 0},"
            + " {\"time\": \"2026-03-01T11:00:00Z\"}],"
            + " \"weights\": [{\"time\": \"2026-03-01T07:00:00Z\", \"kg\": 70.5}, {\"time\": \"2026-03-01T07:30:00Z\", \"kg\": 600},"
            + " {\"time\": \"2026-02-28T07:00:00Z\", \"kg\": 70}]}");

        assertEquals("{\"meals\":2,\"water\":1,\"weights\":1}", r.getJSONObject("data").toString());
        // The next-day meal stays first because it was never removed, and the first sync's three
        // records for the day are gone. A meal with no name or type is held with a null name and
        // type 0.
        assertEquals(List.of(
            "meal 2026-03-02T08:00:00Z-2026-03-02T08:01:00Z Next day 0 300.0kcal p0.0 f0.0 c0.0",
            "meal 2026-03-01T12:00:00Z-2026-03-01T12:01:00Z Lunch plate 2 600.0kcal p30.0 f20.0 c70.0",
            "meal 2026-03-01T23:59:30Z-2026-03-02T00:00:00Z null 0 0.0kcal p5000.0 f0.0 c0.0",
            "water 2026-03-01T09:00:00Z 250.0",
            "weight 2026-03-01T07:00:00Z 70.5"), held());
    }

    @Test
    @Config(shadows = { ShadowHealthConnect.class, ShadowHealthConnect.Manager.class })
    public void syncDayRejectsABadRange() throws Exception {
        // A missing start, an empty range where start equals end, and an unparseable start are
        // each rejected as bad_range.
        assertEquals("bad_range", health("syncDay", "{\"end\": \"2026-03-02T00:00:00Z\"}").getString("error"));
        assertEquals("bad_range", health("syncDay",
            "{\"start\": \"2026-03-02T00:00:00Z\", \"end\": \"2026-03-02T00:00:00Z\"}").getString("error"));
        assertEquals("bad_range", health("syncDay", "{\"start\": \"yesterday\", \"end\": \"2026-03-02T00:00:00Z\"}").getString("error"));
    }

    @Test
    @Config(shadows = { ShadowHealthConnect.class, ShadowHealthConnect.Manager.class })
    public void syncDayWritesOnlyTheGrantedTypesAndKeepsTheOthers() throws Exception {
        // One meal, one water entry and one weight, all at the same moment of the day.
        String oneOfEach = "{" + DAY + ", \"meals\": [{\"time\": \"2026-03-01T08:00:00Z\", \"kcal\": 100}],"
            + " \"water\": [{\"time\": \"2026-03-01T08:00:00Z\", \"ml\": 100}], \"weights\": [{\"time\": \"2026-03-01T08:00:00Z\", \"kg\": 80}]}";
        grantAllBut();
        health("syncDay", oneOfEach);
        // Only the weight write permission is withheld for the second sync.
        grantAllBut("android.permission.health.WRITE_WEIGHT");
        // Replacing 100 with 200 changes the kcal and the ml, and replacing 80} with 81} changes
        // the kg. The ungranted weight is not written, so its count is 0.
        assertEquals("{\"meals\":1,\"water\":1,\"weights\":0}",
            health("syncDay", oneOfEach.replace("100", "200").replace("80}", "81}")).getJSONObject("data").toString());
        // The earlier 80 kg weight survives and stays first, since ungranted types are not deleted
        // either; the meal and water are re-inserted after it with the new values.
        assertEquals(List.of("weight 2026-03-01T08:00:00Z 80.0",
            "meal 2026-03-01T08:00:00Z-2026-03-01T08:01:00Z null 0 200.0kcal p0.0 f0.0 c0.0",
            "water 2026-03-01T08:00:00Z 200.0"), held());
    }
}
