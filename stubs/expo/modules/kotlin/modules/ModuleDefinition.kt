// Stand-in for Expo's module host (expo-modules-core): the ModuleDefinition { … } builder.
// It only records what a module declares; ModuleHost (expo.modules.kotlin) runs it.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType

/** Builds a module's definition from [block]. */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

/** The activity result handed to OnActivityResult. */
class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/**
 * One declared function: its argument types (in order), whether it is async and takes a
 * trailing Promise, the queue it asked for, and its body over already converted arguments.
 */
class FunctionDefinition(
    val name: String,
    val argTypes: List<KType>,
    val async: Boolean,
    val takesPromise: Boolean,
    val body: (List<Any?>, Promise?) -> Any?,
) {
    var queue: Queues? = null
        private set

    fun runOnQueue(queue: Queues): FunctionDefinition {
        this.queue = queue
        return this
    }
}

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, FunctionDefinition>,
    val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
    val onStartObserving: (() -> Unit)?,
    val onStopObserving: (() -> Unit)?,
    val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val functions = LinkedHashMap<String, FunctionDefinition>()
    private var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
    private var onStartObserving: (() -> Unit)? = null
    private var onStopObserving: (() -> Unit)? = null
    private var onDestroy: (() -> Unit)? = null

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult = body
    }

    fun OnStartObserving(body: () -> Unit) {
        onStartObserving = body
    }

    fun OnStopObserving(body: () -> Unit) {
        onStopObserving = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    @PublishedApi
    internal fun add(definition: FunctionDefinition): FunctionDefinition {
        functions[definition.name] = definition
        return definition
    }

    // Functions without arguments; those with arguments are declared on Module (as extensions
    // of this builder), so that a `{ … }` lambda picks these rather than a one-argument `it` form.

    inline fun <R> Function(name: String, crossinline body: () -> R) =
        add(FunctionDefinition(name, emptyList(), false, false) { _, _ -> body() })

    // Async: the returned value resolves the promise.
    inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
        add(FunctionDefinition(name, emptyList(), true, false) { _, _ -> body() })

    fun build() = ModuleDefinitionData(
        name, events.toList(), functions.toMap(), onActivityResult, onStartObserving, onStopObserving, onDestroy,
    )
}
