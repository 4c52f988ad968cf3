package app.calnovo.plugin.health

import java.time.Instant

/**
 * Orders Pairs by their first component; non-Pair or non-Instant input throws ClassCastException.
 */
class QueryWorkoutsComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val ac = a as Pair<*, *>
    val bc = b as Pair<*, *>

    return compareValues(ac.first as Instant, bc.first as Instant)
  }
}
