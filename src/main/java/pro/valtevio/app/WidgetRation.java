/*
 * Widget provider whose updates go to onPeriodic like the other providers; it also receives
 * ACTION_EAT broadcasts carrying an "item" extra and passes that item to ValtevioWidgets.eat.
 */
package pro.valtevio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class WidgetRation extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        ValtevioWidgets.onPeriodic(this, ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other action goes to AppWidgetProvider, so ordinary update broadcasts still reach
        // onUpdate.
        if (!ValtevioWidgets.ACTION_EAT.equals(intent.getAction())) {
            super.onReceive(ctx, intent);
            return;
        }
        // The eat tap posts to the API, so it runs off the main thread like onPeriodic's refresh.
        final PendingResult pr = goAsync();
        final String item = intent.getStringExtra("item");
        new Thread(() -> {
            try {
                ValtevioWidgets.eat(ctx, item);
            } finally {
                // finish sits in finally, so the pending broadcast is released even if eat throws.
                pr.finish();
            }
        }).start();
    }
}
