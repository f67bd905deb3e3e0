package app.medialibrary

import kotlinx.coroutines.CoroutineScope

/**
 * Body of a module async function: runs in the module's coroutine scope with the call's positional
 * args, and what it returns resolves the JavaScript promise.
 */
internal interface AsyncFunctionWithPromiseWrapper<T> {
  suspend fun CoroutineScope.invokeWithArgs(args: Array<out Any?>?): Any?
}
