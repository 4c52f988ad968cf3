/*
 * A Capacitor plugin that lets the web layer work with Health Connect. status reports whether
 * Health Connect is usable, and install opens its Play Store page. syncDay checks the time range
 * on the calling thread, then moves to an IO coroutine. There it deletes each permitted type's
 * records in that range and writes one batch of meals, water and weights. The private helpers
 * parse times, build meal intervals, cap amounts, map meal types and pick the local zone offset
 * for each record.
 */
package pro.valtevio.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "ValtevioHealth")
class ValtevioHealthPlugin : Plugin() {
  /**
   * SupervisorJob keeps one failed sync from cancelling the scope, so later syncDay calls can
   * still launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun handleOnDestroy() {
    super.handleOnDestroy()
    // Running syncs are cancelled at their next suspension point once the plugin is destroyed.
    scope.cancel()
  }

  @PluginMethod
  fun status(call: PluginCall) {
    // Below API 28 the state is forced to SDK_UNAVAILABLE, which falls through to "unavailable".
    val state = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) HealthConnectClient.SDK_UNAVAILABLE
    else HealthConnectClient.getSdkStatus(context)
    val s = when {
      state == HealthConnectClient.SDK_AVAILABLE -> "available"
      // "install" needs both a provider update and an installed Play Store. For example,
      // SDK_UNAVAILABLE on a phone with the Play Store still gives "unavailable".
      state == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED && hasPlayStore() -> "install"
      else -> "unavailable"
    }
    call.resolve(JSObject().put("state", s))
  }

  @PluginMethod
  fun install(call: PluginCall) {
    try {
      val uri = Uri.parse(
        "market://details?id=$HC_PACKAGE&url=healthconnect%3A%2F%2Fonboarding",
      )
      // setPackage pins the intent to the Play Store. If it cannot start, the exception is caught
      // and the call rejected with "no_store". FLAG_ACTIVITY_NEW_TASK allows starting from a
      // non-Activity context.
      val intent = Intent(Intent.ACTION_VIEW, uri)
        .setPackage(PLAY_PACKAGE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      call.resolve()
    } catch (e: Exception) {
      call.reject("no_store")
    }
  }

  @PluginMethod
  fun syncDay(call: PluginCall) {
    val start = instantOf(call.getString("start"))
    val end = instantOf(call.getString("end"))
    // Both bounds must parse as instants, and start must be strictly earlier. Equal bounds are
    // rejected.
    if (start == null || end == null || !start.isBefore(end)) {
      call.reject("bad_range")
      return
    }
    // A missing array counts as empty. That type's range is still cleared if it has write
    // permission.
    val meals = call.getArray("meals") ?: JSArray()
    val water = call.getArray("water") ?: JSArray()
    val weights = call.getArray("weights") ?: JSArray()

    // Each type's existing records in the range are deleted before new ones are gathered. All
    // gathered records are then written by one insertRecords call, after every delete has run. A
    // type without write permission is neither deleted nor gathered, as it would fail the insert.
    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(context)
        // Permissions are read once and gate both the delete and the gathering for each type.
        val granted = client.permissionController.getGrantedPermissions()
        val range = TimeRangeFilter.between(start, end)
        val out = JSObject()
        val records = mutableListOf<Record>()

        // Nutrition: delete the records in the range, then write the given meals.
        val writeMeals = granted.contains(HealthPermission.getWritePermission(NutritionRecord::class))
        if (writeMeals) {
          // The delete runs even when no meal is valid, so an empty list clears the range.
          client.deleteRecords(NutritionRecord::class, range)
        }
        var mealsWritten = 0
        for (i in 0 until if (writeMeals) meals.length() else 0) {
          val m = meals.optJSONObject(i) ?: continue
          // A meal with an unparsable time, or a time outside [start, end), is skipped and not
          // counted.
          val iv = interval(m.optString("time"), start, end) ?: continue
          records += NutritionRecord(
            startTime = iv.first,
            startZoneOffset = offset(iv.first),
            endTime = iv.second,
            endZoneOffset = offset(iv.second),
            metadata = Metadata.manualEntry(),
            energy = Energy.kilocalories(amount(m.optDouble("kcal"), 50_000.0)),
            protein = Mass.grams(amount(m.optDouble("protein"), 5_000.0)),
            totalFat = Mass.grams(amount(m.optDouble("fat"), 5_000.0)),
            totalCarbohydrate = Mass.grams(amount(m.optDouble("carbs"), 5_000.0)),
            name = m.optString("name").take(100).ifBlank { null },
            mealType = mealType(m.optString("type")),
          )
          mealsWritten++
        }
        out.put("meals", mealsWritten)

        val writeWater = granted.contains(HealthPermission.getWritePermission(HydrationRecord::class))
        if (writeWater) {
          client.deleteRecords(HydrationRecord::class, range)
        }
        var waterWritten = 0
        for (i in 0 until if (writeWater) water.length() else 0) {
          val w = water.optJSONObject(i) ?: continue
          val ml = w.optDouble("ml")
          // NaN covers a missing "ml". Non-positive volumes are skipped, and larger ones are
          // capped at 5000 ml.
          if (ml.isNaN() || ml <= 0) continue
          val iv = interval(w.optString("time"), start, end) ?: continue
          records += HydrationRecord(
            startTime = iv.first,
            startZoneOffset = offset(iv.first),
            endTime = iv.second,
            endZoneOffset = offset(iv.second),
            volume = Volume.milliliters(ml.coerceAtMost(5_000.0)),
            metadata = Metadata.manualEntry(),
          )
          waterWritten++
        }
        out.put("water", waterWritten)

        val writeWeights = granted.contains(HealthPermission.getWritePermission(WeightRecord::class))
        if (writeWeights) {
          client.deleteRecords(WeightRecord::class, range)
        }
        var weightsWritten = 0
        for (i in 0 until if (writeWeights) weights.length() else 0) {
          val w = weights.optJSONObject(i) ?: continue
          val kg = w.optDouble("kg")
          val t = instantOf(w.optString("time")) ?: continue
          // Out-of-range weights are skipped, not clamped. For example, 0.5 kg or 600 kg writes
          // nothing.
          if (kg.isNaN() || kg < 1 || kg > 500) continue
          // A weight is a single instant, so it must fall in [start, end) with no interval to
          // trim.
          if (t.isBefore(start) || !t.isBefore(end)) continue
          records += WeightRecord(
            time = t,
            zoneOffset = offset(t),
            weight = Mass.kilograms(kg),
            metadata = Metadata.manualEntry(),
          )
          weightsWritten++
        }
        out.put("weights", weightsWritten)

        // If this insert fails, the deletes above stay in effect and the call is rejected.
        if (records.isNotEmpty()) client.insertRecords(records)
        call.resolve(out)
      } catch (e: Exception) {
        // Exceptions without a message, including ones from deletes, reject with "sync_failed".
        call.reject(e.message ?: "sync_failed")
      }
    }
  }

  private fun hasPlayStore(): Boolean = try {
    context.packageManager.getPackageInfo(PLAY_PACKAGE, 0)
    true
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }

  /**
   * Returns null for null, blank or unparsable text. Instant.parse expects an ISO-8601 instant in
   * UTC form.
   */
  private fun instantOf(text: String?): Instant? = try {
    if (text.isNullOrBlank()) null else Instant.parse(text)
  } catch (e: Exception) {
    null
  }

  // A one-minute interval starting at the given time, inside [start, end);
  // near the end of the range it is cut off at end.
  private fun interval(text: String?, start: Instant, end: Instant): Pair<Instant, Instant>? {
    var s = instantOf(text) ?: return null
    if (s.isBefore(start) || !s.isBefore(end)) return null
    val proposed = s.plusSeconds(60)
    val e = if (proposed.isAfter(end)) {
      // For example, s = end − 20 s gives e = end and an unchanged 20-second interval. s = end −
      // 0.5 s is moved back to end − 1 s, giving a one-second interval.
      s = minOf(s, end.minusSeconds(1))
      end
    } else proposed
    return s to e
  }

  /**
   * NaN, which also means a missing key, and negative values become 0. Anything above max is cut
   * to max.
   */
  private fun amount(value: Double, max: Double): Double =
    if (value.isNaN() || value < 0) 0.0 else value.coerceAtMost(max)

  /**
   * Uses the device zone's rules at that instant, so records on either side of a DST change get
   * different offsets.
   */
  private fun offset(instant: Instant): ZoneOffset =
    ZoneId.systemDefault().rules.getOffset(instant)

  /**
   * Matching is exact and case-sensitive. Any other text, including an empty string, maps to
   * MEAL_TYPE_UNKNOWN.
   */
  private fun mealType(type: String?): Int = when (type) {
    "breakfast" -> MealType.MEAL_TYPE_BREAKFAST
    "lunch" -> MealType.MEAL_TYPE_LUNCH
    "dinner" -> MealType.MEAL_TYPE_DINNER
    "snack" -> MealType.MEAL_TYPE_SNACK
    else -> MealType.MEAL_TYPE_UNKNOWN
  }

  companion object {
    /**
     * The Health Connect package named in the Play Store link that install opens.
     */
    private const val HC_PACKAGE = "com.google.android.apps.healthdata"
    /**
     * The Play Store package, used to pin the install intent and to check for the store in
     * hasPlayStore.
     */
    private const val PLAY_PACKAGE = "com.android.vending"
  }
}
