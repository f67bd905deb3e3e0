// Stand-in for Expo's module host (expo-modules-core): what the host gives a module.
// The host (ModuleHost) sets reactContext, currentActivity and eventSink.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext {
    var reactContext: Context? = null
    var currentActivity: Activity? = null

    /** Where Module.sendEvent delivers; events are dropped while unset. */
    var eventSink: ((String, Map<String, Any?>) -> Unit)? = null
}
