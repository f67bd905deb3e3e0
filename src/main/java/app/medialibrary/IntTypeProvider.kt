/*
 * Returns the reflected Kotlin type of non-null Int whenever invoked.
 */
package app.medialibrary

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
