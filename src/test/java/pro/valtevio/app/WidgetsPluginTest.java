/*
 * Checks the widgets plugin's own calls. setSnapshot must render a placed widget, stamp savedAt
 * and publish launcher shortcuts. clear must remove the stored snapshot and the shortcuts and put
 * the widget back into its empty view. jpegBase64 must scale a photo to the default longest side,
 * apply its EXIF rotation and delete the source file, whether or not decoding succeeds.
 */
package pro.valtevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pro.valtevio.app.TestApp.call;
import static pro.valtevio.app.TestApp.place;
import static pro.valtevio.app.TestApp.setSnapshot;
import static pro.valtevio.app.TestApp.shown;
import static pro.valtevio.app.TestApp.snapshot;
import static pro.valtevio.app.TestApp.text;
import static pro.valtevio.app.TestApp.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsPluginTest {
    private Bridge bridge;

    @Before
    public void start() {
        bridge = TestApp.start();
    }

    @Test
    public void setSnapshotRendersAndPublishesShortcutsThenClearDropsThem() throws Exception {
        // The widget is placed before any snapshot exists, so its first render is the empty state.
        int id = place(WidgetCalories.class);
        assertTrue(shown(view(id), R.id.w_empty));

        setSnapshot(bridge, snapshot());
        // Left = 2000 - 1500 = 500.
        assertEquals("500", text(view(id), R.id.w_left));
        assertFalse(shown(view(id), R.id.w_empty));
        // savedAt must have been stamped within the last minute.
        assertTrue(System.currentTimeMillis() - ValtevioWidgets.prefs(TestApp.app()).getLong("savedAt", 0) < 60_000L);
        // The snapshot labels text, camera and favs; barcode has no label and so no shortcut.
        List<String> opened = new ArrayList<>();
        for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(TestApp.app())) {
            opened.add(s.getId() + " " + s.getShortLabel() + " " + s.getIntent().getData());
        }
        // The order of the dynamic shortcuts is not fixed, so they are sorted before comparing.
        opened.sort(null);
        assertEquals(List.of("open_camera Photo valtevio://open/camera", "open_favs Saved valtevio://open/favs",
            "open_text Type it valtevio://open/text"), opened);

        call(bridge, "ValtevioWidgets", "clear", new JSObject());
        // With its key removed, load finds no snapshot and returns null.
        assertNull(ValtevioWidgets.load(TestApp.app()));
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(TestApp.app()).isEmpty());
        assertTrue(shown(view(id), R.id.w_empty));
        assertFalse(shown(view(id), R.id.w_cal));
    }

    /**
     * NATIVE graphics mode lets the bitmaps below really be encoded and decoded, so the measured
     * sizes are genuine.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void jpegBase64ScalesRotatesAndDeletesThePhoto() throws Exception {
        File photo = new File(TestApp.app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2000 x 1500 landscape JPEG.
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // The EXIF tag asks for a 90 degree rotation, which must be applied to the pixels.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // No maxSide is passed, so it defaults to 1280. The longer side of 2000 scales to 1280, a
        // factor of 0.64, which takes 1500 to 960. The rotation then swaps the sides to give 960
        // wide and 1280 high.
        JSObject r = call(bridge, "ValtevioWidgets", "jpegBase64", new JSObject().put("path", photo.getAbsolutePath()));
        byte[] jpeg = Base64.decode(r.getJSONObject("data").getString("data"), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(960, bounds.outWidth);
        assertEquals(1280, bounds.outHeight);
        // The source photo is deleted after a successful encode.
        assertFalse(photo.exists());

        File junk = new File(TestApp.app().getCacheDir(), "junk.jpg");
        // Three bytes cannot decode as an image, so the call rejects with decode_failed.
        Files.write(junk.toPath(), new byte[] { 1, 2, 3 });
        assertEquals("decode_failed", call(bridge, "ValtevioWidgets", "jpegBase64",
            new JSObject().put("path", junk.getAbsolutePath())).getString("error"));
        // The file is deleted on failure too.
        assertFalse(junk.exists());
    }
}
