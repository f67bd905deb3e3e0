/*
 * Orders pairs only by their String second element, compared after Locale.ROOT lowercasing, so
 * first elements play no part.
 */
package app.brarolix

import java.util.Locale

internal class PairKeyComparator : Comparator<Pair<Any?, String>> {
  override fun compare(a: Pair<Any?, String>, b: Pair<Any?, String>): Int {
    val left = a.second.lowercase(Locale.ROOT)
    val right = b.second.lowercase(Locale.ROOT)
    return left.compareTo(right)
  }
}
