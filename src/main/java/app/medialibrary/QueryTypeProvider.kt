/*
 * Returns the reflected Kotlin type of Query whenever invoked.
 */
package app.medialibrary

import expo.modules.medialibrary.next.objects.query.Query
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object QueryTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<Query>()
  }
}
