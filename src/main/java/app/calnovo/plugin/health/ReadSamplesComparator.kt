/*
 * Sorts Pair elements chronologically by their first component, which must be an Instant.
 */
package app.calnovo.plugin.health

import java.time.Instant

class ReadSamplesComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    return compareValues((a as Pair<*, *>).first as Instant, (b as Pair<*, *>).first as Instant)
  }
}
