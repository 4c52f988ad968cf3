/*
 * Widget provider that hands each update, first placement included, to ValtevioWidgets.onPeriodic
 * along with itself.
 */
package pro.valtevio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WidgetCalories extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        ValtevioWidgets.onPeriodic(this, ctx);
    }
}
