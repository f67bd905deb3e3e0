// Stand-in for expo-media-library's Query: a MediaStore selection built one field condition at a time.
package expo.modules.medialibrary.next.objects.query

import expo.modules.medialibrary.next.records.AssetField
import queryvalues.QueryValue

class Query {
  private val conditions = ArrayList<String>()

  /** The values of the conditions' placeholders, in order. */
  val selectionArgs = ArrayList<String>()

  /** The conditions joined into one selection. */
  val selection: String get() = conditions.joinToString(" AND ")

  /** Adds the condition: the field equals the value. */
  fun eq(field: AssetField, value: QueryValue): Query = add("${field.column} = ?", value)

  /** Adds the condition: the field orders after the value (greater than it). */
  fun gt(field: AssetField, value: QueryValue): Query = add("${field.column} > ?", value)

  private fun add(condition: String, value: QueryValue): Query {
    conditions += condition
    selectionArgs += value.toString()
    return this
  }
}
