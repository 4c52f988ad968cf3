/*
 * Has no assertions: it only prints whether each plugin is registered, the raw result of the
 * status call, and for each of the four widget providers the visible non-empty texts of its
 * rendered view.
 */
package pro.valtevio.app;

import static pro.valtevio.app.TestApp.call;
import static pro.valtevio.app.TestApp.place;
import static pro.valtevio.app.TestApp.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import pro.valtevio.stubs.ShadowHealthConnect;

/** The app's start under Robolectric, doing the launcher's part only: launches MainActivity, places
 * each widget and prints what they show. Run it with `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHealthConnect.class, ShadowHealthConnect.Manager.class })
public class StartApp {
    @Test
    public void start() throws Exception {
        Bridge bridge = TestApp.start();
        System.out.println("MainActivity started; its bridge holds ValtevioHealth: "
            + (bridge.getPlugin("ValtevioHealth") != null) + ", ValtevioWidgets: " + (bridge.getPlugin("ValtevioWidgets") != null));
        System.out.println("ValtevioHealth.status -> " + call(bridge, "ValtevioHealth", "status", new JSObject()));
        // No snapshot is set in this run, so each widget renders from empty storage.
        for (Class<? extends android.content.BroadcastReceiver> widget
                : List.of(WidgetCalories.class, WidgetCombo.class, WidgetAdd.class, WidgetRation.class)) {
            StringBuilder shown = new StringBuilder();
            // place binds a fresh widget id and sends it its first update; view returns the tree
            // that update produced.
            texts(view(place(widget)), shown);
            System.out.println(widget.getSimpleName() + " placed, shows:" + shown);
        }
    }

    private static void texts(View v, StringBuilder out) {
        // An invisible view is skipped along with all of its children, so hidden parts of a layout
        // print nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out, so only labels that show text are printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            // Children are visited depth-first in layout order, which fixes the order of the
            // printed texts.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
