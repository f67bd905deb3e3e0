/*
 * Reads a Query, an AssetField and an Int by position, wraps the Int with QueryValue.fromInt, and
 * returns the query's eq result for that field.
 */
package app.medialibrary

import expo.modules.medialibrary.next.objects.query.Query
import expo.modules.medialibrary.next.records.AssetField
import queryvalues.QueryValue

internal class QueryFieldFunction : (@JvmSuppressWildcards Array<out Any?>?) -> Any? {
  override fun invoke(args: Array<out Any?>?): Any {
    val query = args?.get(0) as Query
    return query.eq(
        args[1] as AssetField,
        QueryValue.fromInt(args[2] as Int),
    )
  }
}
