package pro.valtevio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher activity; widget taps and launcher shortcuts open it at valtevio://open/<screen>. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ValtevioHealthPlugin.class);
        registerPlugin(ValtevioWidgetsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
