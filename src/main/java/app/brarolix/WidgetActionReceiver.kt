/*
 * Turns received broadcasts into events on the held module. The focus sound and alarm state
 * actions map to their own event names with a few fields each; any other action, including a null
 * one, is sent as onWidgetAction carrying timer fields. Missing extras become empty strings, false
 * or zero, and an exception thrown while sending is swallowed.
 */
package app.brarolix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetActionReceiver(
    private val module: StudytrackWidgetModule,
) : BroadcastReceiver() {
  /**
   * Wraps module.sendEvent so that a throwing send never escapes onReceive.
   */
  private fun sendEvent(eventName: String, payload: Map<String, Any?>) {
    try {
      module.sendEvent(eventName, payload)
    } catch (_: Throwable) {
      // no-op
    }
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    val safeIntent = intent ?: return
    if (safeIntent.action == "com.example.StudyTrack.FOCUS_SOUND_STATE") {
      sendEvent(
          "onFocusSoundState",
          mapOf(
              "active" to safeIntent.getBooleanExtra("active", false),
              "playing" to safeIntent.getBooleanExtra("playing", false),
              "soundId" to (safeIntent.getStringExtra("soundId") ?: ""),
          ),
      )
      return
    }

    if (safeIntent.action == "com.example.focusapp.ALARM_STATE") {
      sendEvent("onAlarmState", mapOf("ringing" to safeIntent.getBooleanExtra("ringing", false)))
      return
    }

    // Long extras are converted to Double, so a missing startEpochMs, for example, is sent as 0.0;
    // origin defaults to widget rather than to an empty string.
    val payload = mapOf(
        "action" to (safeIntent.getStringExtra("action") ?: ""),
        "subject" to (safeIntent.getStringExtra("subject") ?: ""),
        "startEpochMs" to safeIntent.getLongExtra("startEpochMs", 0L).toDouble(),
        "durationMs" to safeIntent.getLongExtra("durationMs", 0L).toDouble(),
        "baseElapsedMs" to safeIntent.getLongExtra("baseElapsedMs", 0L).toDouble(),
        "targetMs" to safeIntent.getLongExtra("targetMs", 0L).toDouble(),
        "origin" to (safeIntent.getStringExtra("origin") ?: "widget"),
        "pomoCause" to (safeIntent.getStringExtra("pomoCause") ?: ""),
    )
    sendEvent("onWidgetAction", payload)
  }
}
