// Stand-in for Expo's module host (expo-modules-core / the React Native app): runs one module
// as the JavaScript app would.
//
//   val host = ModuleHost(StudytrackWidgetModule())     // reads module.definition()
//   host.setContext(context, activity)                  // appContext.reactContext / currentActivity
//   host.call("setState", listOf("{\"a\":1}"))          // sync function → its result (Unit → null)
//   val p = host.callAsync("pickAlarmSound", listOf(null))  // async → HostPromise (settled, value, code…)
//   host.activityResult(requestCode, resultCode, data)  // OnActivityResult with the current activity
//   host.startObserving(); host.stopObserving(); host.destroy()
//   host.events                                         // every (name, body) the module sent
//   host.eventListener = { name, body -> … }            // or hear them as they come
//
// Arguments are JSON-ish (org.json values, numbers of any kind, JSONObject.NULL for null) and are
// converted to each parameter's declared type: Double, Int, Long, Float, Boolean, String, nullable
// or not. Missing trailing arguments count as null. Every body runs on the calling thread,
// whatever queue it asked for. A sync function's exception is thrown to the caller; an async one's
// rejects its promise with code "ERR_FUNCTION".
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import kotlin.reflect.KType
import org.json.JSONObject

class ModuleHost(val module: Module) {
    val definition: ModuleDefinitionData = module.definition()

    /** Every event the module sent, oldest first. */
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

    init {
        module.appContext.eventSink = { name, body ->
            events += name to body
            eventListener?.invoke(name, body)
        }
    }

    fun setContext(context: Context?, activity: Activity? = null) {
        module.appContext.reactContext = context
        module.appContext.currentActivity = activity
    }

    /** Calls the synchronous function [name]; returns what it returned (null for Unit). */
    fun call(name: String, args: List<Any?> = emptyList()): Any? {
        val f = function(name)
        require(!f.async) { "$name is an AsyncFunction: use callAsync" }
        return f.body(convertArgs(name, f.argTypes, args), null).takeUnless { it == Unit }
    }

    /** Calls the async function [name]; the returned promise may settle later. */
    fun callAsync(name: String, args: List<Any?> = emptyList()): HostPromise {
        val f = function(name)
        require(f.async) { "$name is a Function: use call" }
        val promise = HostPromise()
        try {
            val result = f.body(convertArgs(name, f.argTypes, args), promise)
            if (!f.takesPromise) promise.resolve(result.takeUnless { it == Unit })
        } catch (e: Exception) {
            promise.reject("ERR_FUNCTION", e.message, e)
        }
        return promise
    }

    /** Delivers an activity result as the current activity's onActivityResult would. */
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = checkNotNull(module.appContext.currentActivity) { "no current activity" }
        definition.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode, data))
    }

    fun startObserving() {
        definition.onStartObserving?.invoke()
    }

    fun stopObserving() {
        definition.onStopObserving?.invoke()
    }

    fun destroy() {
        definition.onDestroy?.invoke()
    }

    private fun function(name: String) =
        definition.functions[name] ?: throw IllegalArgumentException("${definition.name} has no function $name")

    private fun convertArgs(name: String, types: List<KType>, args: List<Any?>): List<Any?> {
        require(args.size <= types.size) { "$name takes ${types.size} arguments, got ${args.size}" }
        return types.mapIndexed { i, type -> convert(name, i, args.getOrNull(i), type) }
    }

    private fun convert(name: String, index: Int, value: Any?, type: KType): Any? {
        if (value == null || value == JSONObject.NULL) {
            require(type.isMarkedNullable) { "$name: argument $index ($type) must not be null" }
            return null
        }
        val converted = when (type.classifier) {
            Double::class -> (value as? Number)?.toDouble()
            Int::class -> (value as? Number)?.toInt()
            Long::class -> (value as? Number)?.toLong()
            Float::class -> (value as? Number)?.toFloat()
            Boolean::class -> value as? Boolean
            String::class -> value as? String
            else -> value
        }
        return converted ?: throw IllegalArgumentException("$name: argument $index is not a $type: $value")
    }
}

/** The promise an async call gets: records how it settled. */
class HostPromise : Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var rejected = false
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set
    var cause: Throwable? = null
        private set

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        settled = true
        rejected = true
        this.code = code
        this.message = message
        this.cause = cause
    }
}
