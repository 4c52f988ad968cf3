/*
 * Tests the widgets' network paths against a local ApiServer built with one accepted token. It
 * covers the ration widget's eat tap posting a meal, the rollback when the server refuses that
 * post, and an update pulling meals, water and ration from the API once the app's own save is more
 * than two minutes old. Each snapshot carries the server URL, a token and a user id.
 */
package pro.valtevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pro.valtevio.app.TestApp.call;
import static pro.valtevio.app.TestApp.place;
import static pro.valtevio.app.TestApp.setSnapshot;
import static pro.valtevio.app.TestApp.snapshot;
import static pro.valtevio.app.TestApp.text;
import static pro.valtevio.app.TestApp.view;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pro.valtevio.stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetsApiTest {
    private ApiServer server;
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        server = new ApiServer("tok");
        bridge = TestApp.start();
    }

    @After
    public void stop() {
        // Closing the server after each test keeps it from outliving the test.
        server.close();
    }

    private JSObject apiSnapshot(String token) throws Exception {
        // The user id contains a space and must reach the server unchanged as user_id.
        return snapshot().put("api", server.url()).put("token", token).put("uid", "u 1");
    }

    private boolean consumeChanged() throws Exception {
        // Reads and clears the flag, so a second call returns false unless something changed in
        // between.
        return call(bridge, "ValtevioWidgets", "consumeChanged", new JSObject()).getJSONObject("data").getBoolean("changed");
    }

    private void tapEat(int widgetId) throws Exception {
        // The check button sends the eat broadcast; settle waits for the receiver's worker thread
        // to finish the post.
        view(widgetId).findViewById(R.id.w_r_check).performClick();
        TestApp.settle();
    }

    @Test
    public void eatTapPostsTheMealAndMarksChanged() throws Exception {
        // The snapshot has Oatmeal eaten, so the ration widget's next item is Chicken soup at 450
        // kcal.
        setSnapshot(bridge, apiSnapshot("tok"));
        int id = place(WidgetRation.class);
        tapEat(id);

        assertEquals(1, server.meals().size());
        JSONObject meal = server.meals().get(0);
        assertEquals("Chicken soup", meal.getString("food_name"));
        assertEquals("u 1", meal.getString("user_id"));
        assertEquals(450, meal.getDouble("calories"), 0);
        JSONObject stored = ValtevioWidgets.load(TestApp.app());
        assertEquals("[\"Oatmeal\",\"Chicken soup\"]", stored.getJSONArray("eaten").toString());
        // Eaten kcal rises by the item's calories: 1500 + 450 = 1950.
        assertEquals(1950, stored.getJSONArray("kcal").getDouble(0), 0);
        // With both plan items eaten, the widget shows the snapshot's allEaten label.
        assertEquals("All eaten", text(view(id), R.id.w_r_name));
        // The web UI learns of the widget's change once.
        assertEquals(true, consumeChanged());
        assertEquals(false, consumeChanged());
    }

    @Test
    public void refusedPostRollsTheTickBack() throws Exception {
        // The token differs from the server's, so the post is refused.
        setSnapshot(bridge, apiSnapshot("stale-token"));
        int id = place(WidgetRation.class);
        tapEat(id);

        assertEquals(0, server.meals().size());
        JSONObject stored = ValtevioWidgets.load(TestApp.app());
        // The tick is rolled back: the eaten list and kcal keep their snapshot values, and the
        // widget still offers Chicken soup.
        assertEquals("[\"Oatmeal\"]", stored.getJSONArray("eaten").toString());
        assertEquals(1500, stored.getJSONArray("kcal").getDouble(0), 0);
        assertEquals("Chicken soup", text(view(id), R.id.w_r_name));
        assertFalse(consumeChanged());
    }

    @Test
    public void updatePullsFromTheApiOnceTheAppsSaveIsOld() throws Exception {
        // A meal posted straight to the server and stamped with the local time now, so it counts
        // as eaten today.
        JSONObject borscht = new JSONObject().put("user_id", "u 1").put("food_name", "Borscht").put("calories", 700)
            .put("protein", 20).put("fat", 25).put("carbs", 80).put("eaten_at", ValtevioWidgets.localIsoNow());
        ValtevioWidgets.http(server.url() + "/api/meals", "tok", "POST", borscht.toString());
        server.setWater(750);
        // The server's plan names Borscht and Salad; the note field must not survive into the
        // stored item.
        server.setRation(new JSONObject("{\"plan_title\": \"Server plan\", \"items\": ["
            + "{\"id\": \"s1\", \"food_name\": \"Borscht\", \"meal_type\": \"lunch\", \"calories\": 700, \"note\": \"x\"},"
            + "{\"id\": \"s2\", \"food_name\": \"Salad\", \"meal_type\": \"dinner\", \"calories\": 200}]}"));
        // Saving now stamps savedAt with the current time, which holds off the widgets' own fetch.
        setSnapshot(bridge, apiSnapshot("tok"));

        // Within two minutes of the app's own save, an update renders the saved snapshot only.
        int cal = place(WidgetCalories.class);
        int ration = place(WidgetRation.class);
        // Left = 2000 - 1500 = 500, taken from the saved snapshot.
        assertEquals("500", text(view(cal), R.id.w_left));
        // No fetch has happened, so no fetchedAt stamp exists yet.
        assertFalse(ValtevioWidgets.prefs(TestApp.app()).contains("fetchedAt"));

        // Moving savedAt three minutes back puts it past the two-minute hold, so the next update
        // fetches.
        ValtevioWidgets.prefs(TestApp.app()).edit().putLong("savedAt", System.currentTimeMillis() - 180_000L).apply();
        TestApp.update(WidgetCalories.class, cal);

        JSONObject stored = ValtevioWidgets.load(TestApp.app());
        // kcal eaten comes from the server's single 700 kcal meal while the 2000 goal is kept;
        // replacing .0 evens out how the numbers are printed.
        assertEquals("[700,2000]", stored.getJSONArray("kcal").toString().replace(".0", ""));
        assertEquals("[750,2000]", stored.getJSONArray("water").toString().replace(".0", ""));
        assertEquals("[\"Borscht\"]", stored.getJSONArray("eaten").toString());
        // The server's plan_title is stored as the ration's title.
        assertEquals("Server plan", stored.getJSONObject("ration").getString("title"));
        assertFalse(stored.getJSONObject("ration").getJSONArray("items").getJSONObject(0).has("note"));
        // 2000 - 700 = 1300 left.
        assertEquals("1300", text(view(cal), R.id.w_left));
        // Only the calories widget got the update, yet the ration widget now shows Salad because
        // the server's list marks Borscht eaten.
        assertEquals("Salad", text(view(ration), R.id.w_r_name));
    }
}
