/*
 * Checks under Robolectric that launching MainActivity registers both plugins, and that the two
 * health comparators sort pairs of an Instant and a value by time and refuse anything that is not
 * a pair.
 */
package pro.valtevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.calnovo.plugin.health.QueryWorkoutsComparator;
import app.calnovo.plugin.health.ReadSamplesComparator;
import com.getcapacitor.Bridge;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchedActivityHoldsBothPlugins() {
        Bridge bridge = TestApp.start();
        assertTrue(bridge.getPlugin("ValtevioHealth") instanceof ValtevioHealthPlugin);
        assertTrue(bridge.getPlugin("ValtevioWidgets") instanceof ValtevioWidgetsPlugin);
        // The plugin's context must be the bridge's own context.
        assertEquals(bridge.getContext(), bridge.getPlugin("ValtevioHealth").getContext());
    }

    @Test
    public void comparatorsPutPairsInTimeOrder() {
        List<Comparator<Object>> comparators = List.of(new QueryWorkoutsComparator<>(), new ReadSamplesComparator<>());
        for (Comparator<Object> cmp : comparators) {
            List<Object> pairs = new ArrayList<>();
            // Pairs are 60 seconds apart, so time order equals index order: the pair for i = 3
            // sits 180 seconds after the one for i = 0.
            for (int i = 0; i < 20; i++) pairs.add(new Pair<>(Instant.ofEpochSecond(1_700_000_000L + i * 60), i));
            // The fixed seed makes the shuffled order the same on every run.
            Collections.shuffle(pairs, new Random(7));
            pairs.sort(cmp);
            for (int i = 0; i < 20; i++) assertEquals(i, ((Pair<?, ?>) pairs.get(i)).getSecond());
            // A String compared with a pair must throw ClassCastException rather than be given a
            // place in the order.
            assertThrows(ClassCastException.class, () -> cmp.compare("a", pairs.get(0)));
        }
    }
}
