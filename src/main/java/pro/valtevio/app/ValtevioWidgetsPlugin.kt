/*
 * Gives the web UI four calls into the home-screen widget store: push a snapshot, wipe it, read a
 * one-shot changed flag, and turn a photo file into base64 JPEG. Each call delegates to
 * ValtevioWidgets helpers that share the preferences returned by prefs(context).
 */
package pro.valtevio.app

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

@CapacitorPlugin(name = "ValtevioWidgets")
class ValtevioWidgetsPlugin : Plugin() {
  @PluginMethod
  fun setSnapshot(call: PluginCall) {
    val snapshot = call.getObject("snapshot")
    // A call without a snapshot object is rejected before anything stored or shown is touched.
    if (snapshot == null) {
      call.reject("no_snapshot")
      return
    }
    // The snapshot is saved before updateAll, so the widgets re-render from the new data.
    ValtevioWidgets.save(context, snapshot)
    // refresh() holds off its own fetch for two minutes after this stamp.
    ValtevioWidgets.prefs(context).edit().putLong("savedAt", System.currentTimeMillis()).apply()
    ValtevioWidgets.updateAll(context)
    ValtevioWidgets.updateShortcuts(context, snapshot.toString())
    call.resolve()
  }

  @PluginMethod
  fun clear(call: PluginCall) {
    ValtevioWidgets.prefs(context).edit().remove("snapshot").apply()
    // Shortcuts are dropped along with the snapshot, and the widgets then redraw in their empty
    // state.
    ValtevioWidgets.clearShortcuts(context)
    ValtevioWidgets.updateAll(context)
    call.resolve()
  }

  @PluginMethod
  fun consumeChanged(call: PluginCall) {
    val prefs = ValtevioWidgets.prefs(context)
    // A missing flag reads as false, and it is removed after reading, so a change is reported
    // once.
    val changed = prefs.getBoolean("changed", false)
    prefs.edit().remove("changed").apply()
    call.resolve(JSObject().put("changed", changed))
  }

  @PluginMethod
  fun jpegBase64(call: PluginCall) {
    val path = call.getString("path")
    // A missing path gives null data, which rejects with the same decode_failed error as a failed
    // decode; maxSide defaults to 1280.
    val data = if (path == null) null
    else ValtevioWidgets.jpegBase64(File(path), call.getInt("maxSide", 1280)!!)
    if (data == null) call.reject("decode_failed") else call.resolve(JSObject().put("data", data))
  }
}
