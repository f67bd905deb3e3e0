// Stand-in for Expo's module host (expo-modules-core): the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.typeOf

@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class Module {
    /**
     * Each module creates its own empty AppContext here, which ModuleHost fills in and wires to
     * its event sink; in Expo, the running host supplies the module's app context instead.
     */
    val appContext = AppContext()

    abstract fun definition(): ModuleDefinitionData

    /** Sends [name] with [body] to JavaScript (here: to the host's event sink). */
    fun sendEvent(name: String, body: Map<String, Any?>) {
        appContext.eventSink?.invoke(name, body)
    }

    // ModuleDefinition { … } functions with 1–5 typed arguments (the argument-less ones are
    // members of ModuleDefinitionBuilder). AsyncFunction returns its value to the promise, or
    // settles the Promise it is given last.

    inline fun <R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
        add(FunctionDefinition(name, listOf(typeOf<P0>()), false, false) { a, _ -> body(a[0] as P0) })

    inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
        add(
            FunctionDefinition(name, listOf(typeOf<P0>(), typeOf<P1>()), false, false) { a, _ ->
                body(a[0] as P0, a[1] as P1)
            },
        )

    inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.Function(
        name: String,
        crossinline body: (P0, P1, P2) -> R,
    ) = add(
        FunctionDefinition(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false, false) { a, _ ->
            body(a[0] as P0, a[1] as P1, a[2] as P2)
        },
    )

    inline fun <R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.Function(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> R,
    ) = add(
        FunctionDefinition(
            name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), false, false,
        ) { a, _ -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) },
    )

    inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.Function(
        name: String,
        crossinline body: (P0, P1, P2, P3, P4) -> R,
    ) = add(
        FunctionDefinition(
            name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>()), false, false,
        ) { a, _ -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) },
    )

    inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
        add(FunctionDefinition(name, listOf(typeOf<P0>()), true, false) { a, _ -> body(a[0] as P0) })

    inline fun <reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) =
        add(FunctionDefinition(name, listOf(typeOf<P0>()), true, true) { a, p -> body(a[0] as P0, p!!) })
}
