package app.medialibrary

import expo.modules.medialibrary.next.objects.query.Query
import expo.modules.medialibrary.next.records.AssetField
import queryvalues.QueryValue

internal class QueryFieldOrderFunction : (@JvmSuppressWildcards Array<out Any?>?) -> Any? {
  /**
   * Same positional argument layout as QueryFieldFunction, but forwarded to gt instead.
   */
  override fun invoke(args: Array<out Any?>?): Any {
    val query = args?.get(0) as Query
    return query.gt(
        args[1] as AssetField,
        QueryValue.fromInt(args[2] as Int),
    )
  }
}
