/*
 * Supplies the reflected Kotlin type of Query on each call.
 */
package app.medialibrary

import expo.modules.medialibrary.next.objects.query.Query
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object QueryClassProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<Query>()
  }
}
