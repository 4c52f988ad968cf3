package pro.valtevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Woken by the rollover alarm at 00:00:05: re-renders the widgets for the new day and re-arms it. */
public class WidgetMidnight extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        ValtevioWidgets.updateAll(ctx);
    }
}
