/*
 * Supplies the reflected Kotlin type of non-null Int on each call.
 */
package app.medialibrary

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntClassProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
