/*
 * Backs an Expo native module named StudytrackWidget whose JS functions mostly read or write
 * string values in private SharedPreferences files (widget state, app blocker, app language, focus
 * sound) and send intents aimed by class name at components of the app's own package: the alarm
 * and focus-sound services and TimerWidgetProvider. Each write to widget state, and each language
 * change, ends in refreshWidgets, which prunes cloud stops and then broadcasts a soft update to
 * every widget provider with placed widgets. The module keeps three pieces of mutable state: the
 * preview MediaPlayer, the pending ringtone-picker promise and the broadcast receiver. That
 * receiver is registered when JS starts observing events and removed when observing stops or the
 * module is destroyed. TimerWidgetProvider, WidgetPreview and WidgetDb are called through
 * reflection, and failures there are logged rather than thrown.
 */
package app.brarolix

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.LocaleManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.widget.TimerWidgetProvider
import com.solvalix.StudyTrack.widget.WidgetContract
import com.solvalix.StudyTrack.widget.WidgetDb
import com.solvalix.StudyTrack.widget.WidgetPreview
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native bridge for the home-screen widgets and their providers, plus the
 * alarm sound, focus sound player, app blocker and app language helpers.
 *
 * JS API (widget part):
 *  • setState(jsonString)   – overwrite all widget keys from a JSON object
 *  • getState()             – read back all widget keys as a JSON object
 *  • drainPendingStops()    – return stop-actions queued by the widget since
 *                             the last drain, then clear the queue
 *  • scheduleWidgetCountdownDone(delayMs) – wake-up alarm that pings the
 *                             widget provider once the delay has passed
 *  • cancelWidgetCountdownDone() – cancel that alarm
 */
class StudytrackWidgetModule : Module() {

    /**
     * Receiver registered in OnStartObserving; it is non-null only between registration and
     * unregisterSyncReceiverSafely, which also sets it back to null.
     */
    private var syncReceiver: BroadcastReceiver? = null

    /** Promise awaiting the ringtone picker result. */
    private var pickerPromise: Promise? = null

    /**
     * Every function gets its context here, so any function without a try block fails with this
     * IllegalStateException once the React context is gone.
     */
    private fun getReactContext(): Context =
        appContext.reactContext ?: throw IllegalStateException("React context unavailable")

    override fun definition() = ModuleDefinition {
        Name("StudytrackWidget")

        // The two events sent from this class, onPreviewState and onFocusSoundState, must stay in
        // this list for sendEvent to deliver them.
        Events("onWidgetAction", "onAlarmState", "onPreviewState", "onFocusSoundState")

        // Start the alarm through the foreground AlarmService.
        Function("startAlarm") { uri: String?, subject: String? ->
            val ctx = getReactContext()
            // The explicit component means only AlarmService in this package receives the intent;
            // a null uri is sent as an empty string and a null subject as "Focus".
            val svc = Intent().apply {
                component = ComponentName(ctx.packageName, "com.solvalix.StudyTrack.alarm.AlarmService")
                action = "com.solvalix.StudyTrack.alarm.START"
                putExtra("uri", uri ?: "")
                putExtra("subject", subject ?: "Focus")
                putExtra("fullScreen", false)
            }
            // From API 26 a background app must use startForegroundService, and the platform then
            // requires the started service to call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(svc)
            } else {
                ctx.startService(svc)
            }
        }

        // Stop the AlarmService alarm and any running preview.
        Function("stopAlarm") {
            // Failures to reach the service are swallowed, so the preview below is stopped even
            // when the alarm stop could not be sent.
            try {
                val ctx = getReactContext()
                ctx.startService(Intent().apply {
                    component = ComponentName(ctx.packageName, "com.solvalix.StudyTrack.alarm.AlarmService")
                    action = "com.solvalix.StudyTrack.alarm.STOP"
                })
            } catch (_: Exception) {
            }
            stopPreview()
        }

        // Play the chosen sound once with alarm audio usage. Emits
        // onPreviewState(false) if playback can't be set up.
        Function("previewAlarm") { uri: String? ->
            stopPreview()
            // Any exception from resolving the uri or setting up the player lands in the catch,
            // which cleans up and reports the preview as not playing.
            try {
                val ctx = getReactContext()
                // Null/blank uri → the phone's default alarm ringtone.
                val soundUri = if (uri.isNullOrBlank()) {
                    android.media.RingtoneManager.getActualDefaultRingtoneUri(
                        ctx,
                        android.media.RingtoneManager.TYPE_ALARM,
                    )
                } else {
                    Uri.parse(uri)
                }
                // Stored before it is set up, so a failed setup can release it below.
                previewPlayer = MediaPlayer()
                // Inside run, this refers to the player, so the listeners take the module through
                // the qualified this@StudytrackWidgetModule.
                previewPlayer?.run {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build(),
                    )
                    setDataSource(ctx, soundUri)
                    isLooping = false
                    setOnCompletionListener(PlaybackCompletionListener(this@StudytrackWidgetModule))
                    setOnPreparedListener(PlaybackPreparedListener(this@StudytrackWidgetModule))
                    // prepareAsync returns before the player is ready, and nothing in this
                    // function calls start(); errors found after this point are not seen by the
                    // catch below.
                    prepareAsync()
                }
            } catch (e: Exception) {
                // Releases whatever player was created before the failure, so no half-set-up
                // player stays in previewPlayer.
                previewPlayer?.release()
                previewPlayer = null
                sendEvent("onPreviewState", mapOf("playing" to false))
            }
        }

        Function("stopPreview") { stopPreview() }

        // ── Focus Sound Player (service-backed) ─────────────────
        // Playback lives in the FocusSoundService foreground service;
        // these commands control it from the app.

        // Start FocusSoundService with the given track; if it can't be
        // started, report an idle state.
        Function("playFocusSound") { uri: String, soundId: String, soundName: String ->
            val svc = focusIntent("com.example.StudyTrack.FOCUS_SOUND_PLAY")
                .putExtra("uri", uri)
                .putExtra("soundId", soundId)
                .putExtra("soundName", soundName)
            // On API 31+ starting a foreground service from the background can throw; that and any
            // other start failure fall into the catch.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getReactContext().startForegroundService(svc)
                } else {
                    getReactContext().startService(svc)
                }
            } catch (e: Exception) {
                // sendEvent is wrapped too, catching Throwable, so a failed start never throws
                // into JS; the map has the same keys as getFocusSoundState.
                try {
                    sendEvent("onFocusSoundState", mapOf("active" to false, "playing" to false, "soundId" to ""))
                } catch (_: Throwable) {
                }
            }
        }

        // Forward a mapped command to FocusSoundService while it's running.
        Function("sendFocusSoundCommand") { action: String ->
            val code = FOCUS_SOUND_COMMANDS[action] ?: return@Function
            // startService on a service that isn't running would create it, so the check keeps a
            // pause or stop command from launching a fresh service just to handle it.
            if (isFocusSoundServiceRunning()) {
                try {
                    getReactContext().startService(focusIntent(code))
                } catch (_: Exception) {
                }
            }
        }

        // Current focus-sound player state.
        Function("getFocusSoundState") {
            // The service writes its state as strings; when it isn't running, playing is false and
            // soundId empty whatever stale values the prefs still hold.
            val running = isFocusSoundServiceRunning()
            val prefs = getReactContext().getSharedPreferences(
                "studytrack_focus_sound",
                Context.MODE_PRIVATE,
            )
            mapOf(
                "active" to running,
                "playing" to (running && prefs.getString("playing", "false") == "true"),
                "soundId" to (if (running) prefs.getString("soundId", "") ?: "" else ""),
            )
        }

        // Open the system ringtone picker. The chosen uri/title resolves the
        // returned promise; resolves null on cancel.
        AsyncFunction("pickAlarmSound") { current: String?, promise: Promise ->
            val activity = appContext.currentActivity
            // Without a foreground activity the picker can't be shown, so the promise is rejected
            // with code no_activity.
            if (activity == null) {
                promise.reject("no_activity", "No current activity to show the ringtone picker", null)
                return@AsyncFunction
            }
            // Stored before launching so OnActivityResult can find it; a second call before the
            // result arrives replaces the stored promise.
            pickerPromise = promise
            val intent = Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                // The bitmask asks the picker to list both alarm and ringtone sounds.
                putExtra(
                    android.media.RingtoneManager.EXTRA_RINGTONE_TYPE,
                    android.media.RingtoneManager.TYPE_ALARM or android.media.RingtoneManager.TYPE_RINGTONE,
                )
                // The picker title uses the saved app language through localizedContext, not only
                // the system locale.
                putExtra(
                    android.media.RingtoneManager.EXTRA_RINGTONE_TITLE,
                    localizedContext().getString(R.string.select_alarm_sound),
                )
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                // Preselects the current sound only when one is given; a blank value leaves the
                // picker's own default selection.
                if (!current.isNullOrBlank()) {
                    putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current))
                }
            }
            try {
                // The result comes back through OnActivityResult below, matched by PICKER_REQUEST.
                activity.startActivityForResult(intent, PICKER_REQUEST)
            } catch (e: Exception) {
                // Cleared so a later result with the same request code finds no promise to resolve
                // a second time after this rejection.
                pickerPromise = null
                promise.reject("picker_failed", "Could not open the ringtone picker", e)
            }
        }

        // Resolve the ringtone-picker promise from onActivityResult.
        OnActivityResult { _, result ->
            if (result.requestCode != PICKER_REQUEST) return@OnActivityResult
            // The promise is taken and cleared before resolving, so each picker result resolves it
            // at most once; when none is stored the promise?. calls do nothing.
            val promise = pickerPromise
            pickerPromise = null
            if (result.resultCode == Activity.RESULT_OK) {
                val picked: Uri? = result.data?.getParcelableExtra(
                    android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                )
                if (picked != null) {
                    // getRingtone may return null or throw for some uris; both cases fall back to
                    // the localized custom_alarm string as the title.
                    val title = try {
                        android.media.RingtoneManager
                            .getRingtone(getReactContext(), picked)
                            ?.getTitle(getReactContext())
                    } catch (_: Exception) {
                        null
                    } ?: localizedContext().getString(R.string.custom_alarm)
                    promise?.resolve(mapOf("uri" to picked.toString(), "title" to title))
                } else promise?.resolve(null)
            } else {
                // Cancel, or any result code other than RESULT_OK, resolves null rather than
                // rejecting.
                promise?.resolve(null)
            }
        }

        // Launchable apps as a JSON array of {package, label, icon}, leaving
        // out the pinned tool apps, this app, the default home, dialer and
        // keyboard.
        AsyncFunction("getLaunchableApps") {
            val packageManager = getReactContext().packageManager
            // toMutableSet makes a copy, so the additions below never change PINNED_TOOL_APPS.
            val skip = PINNED_TOOL_APPS.toMutableSet()
            skip.add(getReactContext().packageName)
            // resolveActivityPackage returns null when no single default handles the intent, so
            // then nothing extra is skipped for home or dialer.
            val home = resolveActivityPackage(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            if (home != null) skip.add(home)
            val dial = resolveActivityPackage(Intent(Intent.ACTION_DIAL))
            if (dial != null) skip.add(dial)
            try {
                // DEFAULT_INPUT_METHOD holds a flattened component such as "pkg/.Ime";
                // substringBefore('/') keeps "pkg", the package to skip.
                val ime = Settings.Secure.getString(
                    getReactContext().contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
                )
                if (ime != null) skip.add(ime.substringBefore('/'))
            } catch (_: Exception) {
            }

            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // seen.add returns false for a package already kept, so an app with several launcher
            // activities appears once, as its first match in query order.
            val seen = HashSet<String>()
            val arr = JSONArray()
            // Filtering happens before labels load, so labels and icons are only loaded for
            // packages that are kept; each icon is encoded as base64 PNG after sorting.
            packageManager.queryIntentActivities(intent, 0)
                .filter { it.activityInfo.packageName !in skip && seen.add(it.activityInfo.packageName) }
                .map { it to it.loadLabel(packageManager).toString() }
                .sortedWith(PairKeyComparator())
                .forEach { (info, label) ->
                    arr.put(
                        JSONObject()
                            .put("package", info.activityInfo.packageName)
                            .put("label", label)
                            .put("icon", drawableToBase64(info.loadIcon(packageManager))),
                    )
                }
            // Returned as a JSON string, not as a list, so JS has to parse it.
            arr.toString()
        }

        // All blocker values are stored as strings; attempts is parsed to a Double, with a missing
        // or non-numeric value giving 0.0, and apps is returned as the raw JSON text.
        Function("getAppBlockerState") {
            val prefs = getReactContext().getSharedPreferences("studytrack_blocker", Context.MODE_PRIVATE)
            mapOf(
                "enabled" to (prefs.getString("enabled", "false") == "true"),
                "serviceEnabled" to isAppBlockerServiceEnabled(),
                "apps" to (prefs.getString("blockedApps", "[]") ?: "[]"),
                "attempts" to (prefs.getString("blockedAttempts", "0")?.toDoubleOrNull() ?: 0.0),
                "silenceNotifications" to (prefs.getString("silenceNotifications", "false") == "true"),
                "notificationAccessEnabled" to isNotificationHoldServiceEnabled(),
            )
        }

        // appsJson is stored exactly as given, and enabled as "true" or "false", matching the
        // string comparisons in getAppBlockerState.
        Function("setAppBlocker") { enabled: Boolean, appsJson: String ->
            getReactContext().getSharedPreferences("studytrack_blocker", Context.MODE_PRIVATE)
                .edit()
                .putString("enabled", enabled.toString())
                .putString("blockedApps", appsJson)
                .apply()
        }

        // Open the system Accessibility settings so the user can enable the
        // app blocker service.
        Function("openAccessibilitySettings") {
            // FLAG_ACTIVITY_NEW_TASK is needed because the intent may be started from the React
            // context instead of an activity.
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                (appContext.currentActivity ?: getReactContext()).startActivity(intent)
            } catch (_: Exception) {
            }
        }

        // Persist the "silence notifications" flag for blocked apps.
        Function("setSilenceNotifications") { enabled: Boolean ->
            getReactContext().getSharedPreferences("studytrack_blocker", Context.MODE_PRIVATE)
                .edit()
                .putString("silenceNotifications", enabled.toString())
                .apply()
        }

        // Open the Notification-access settings for NotificationHoldService.
        Function("openNotificationAccessSettings") {
            // An activity is preferred; the React context is the fallback, which is why both
            // intents carry FLAG_ACTIVITY_NEW_TASK.
            val context = appContext.currentActivity ?: getReactContext()
            // Prefer the per-app screen (API 30+), and fall back to the
            // general list if it can't be opened.
            val perApp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                    .putExtra(
                        Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                        ComponentName(
                            getReactContext().packageName,
                            "com.solvalix.StudyTrack.blocker.NotificationHoldService",
                        ).flattenToString(),
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                null
            }
            val fallback = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // Below API 30 perApp is null and the general list opens directly; if the per-app
                // screen throws, the general list is tried once more.
                context.startActivity(perApp ?: fallback)
            } catch (_: Exception) {
                try {
                    context.startActivity(fallback)
                } catch (_: Exception) {
                }
            }
        }

        // Persist the app language tag, apply it through LocaleManager on
        // API 33+, and rebuild the widgets only when the tag actually changed.
        Function("setAppLanguage") { tag: String? ->
            val safe = tag.orEmpty()
            // A null tag is stored as "", which localizedContext treats as no override and which
            // forLanguageTags turns into an empty list, the system default.
            val prefs = getReactContext().getSharedPreferences("studytrack_locale", Context.MODE_PRIVATE)
            // Compares with the stored value; on the first call nothing is stored, so even ""
            // counts as a change ("" differs from null).
            val changed = prefs.getString("appLanguage", null) != safe
            if (changed) {
                prefs.edit().putString("appLanguage", safe).apply()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    val lm = getReactContext().getSystemService(LocaleManager::class.java)
                    val list = LocaleList.forLanguageTags(safe)
                    // Assigned only when different, so repeating the current tag does not re-apply
                    // the application locales.
                    if (lm != null && lm.applicationLocales != list) {
                        lm.applicationLocales = list
                    }
                } catch (_: Exception) {
                }
            }
            // Runs after the prefs write so the widgets render with the new language.
            if (changed) refreshWidgets()
        }

        // Reload the React host (or relaunch the app's launcher activity)
        // on the main thread so the saved language applies app-wide.
        Function("reloadApp") {
            // The application context is handed to the task, so it does not hold on to the React
            // context.
            val appCtx = getReactContext().applicationContext
            // Posted rather than run inline, so the reload starts on the main thread after this
            // call has returned to JS.
            Handler(Looper.getMainLooper()).post(ReactHostReloadTask(appCtx))
        }

        // JSONObject throws on invalid JSON before any write; each top-level value is stored as
        // its string form, for example 5 as "5" and a nested object as its JSON text, and keys
        // absent from the JSON keep their stored values.
        Function("setState") { json: String ->
            val obj = JSONObject(json)
            val editor = getReactContext()
                .getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
                .edit()
            obj.keys().forEach { key -> editor.putString(key, obj.get(key).toString()) }
            // apply writes to disk later but updates the in-memory prefs at once, so
            // refreshWidgets and the providers already read the new values.
            editor.apply()
            refreshWidgets()
        }

        // Drive the Pomodoro engine of TimerWidgetProvider (called through
        // reflection).
        Function("pomodoro") { action: String, json: String ->
            val result = try {
                // Looked up by name with the exact parameter types (Context, String, String);
                // invoke with a null receiver works only if the method is static.
                val method = TimerWidgetProvider::class.java.getMethod(
                    "pomodoroCommand",
                    Context::class.java,
                    String::class.java,
                    String::class.java,
                )
                // A non-String result becomes null and is returned to JS as "".
                method.invoke(null, getReactContext(), action, json) as? String
            } catch (e: Exception) {
                // A missing method and any exception thrown inside the command both end here; JS
                // gets "" and the error goes to the log.
                Log.w("StudyTrackWidget", "pomodoro $action failed", e)
                return@Function ""
            }
            result ?: ""
        }

        Function("getState") {
            // Every stored value is converted with toString, and a null value becomes "", so JS
            // always gets a flat object of strings.
            val obj = JSONObject()
            getReactContext()
                .getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
                .all.forEach { (k, v) -> obj.put(k, v?.toString() ?: "") }
            obj.toString()
        }

        // Returns the queued actions and clears them, so each stop is
        // processed exactly once.
        Function("drainPendingStops") {
            val prefs = getReactContext()
                .getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
            // The widget appends to the queue under the same lock, so no stop lands between the
            // read and the clearing write.
            synchronized(WidgetContract) {
                val stops = prefs.getString("pendingStops", "[]") ?: "[]"
                // The clear runs inside the lock, and apply updates memory at once, so a widget
                // waiting on the lock sees the empty queue before it appends.
                prefs.edit().putString("pendingStops", "[]").apply()
                stops
            }
        }

        // Reads the queue without the lock and without clearing it, so the same stops come back on
        // the next peek or drain.
        Function("peekPendingStops") {
            getReactContext()
                .getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
                .getString("pendingStops", "[]") ?: "[]"
        }

        // Clears without the lock and without reading; drainPendingStops is the call that reads
        // and clears as one step.
        Function("clearPendingStops") {
            getReactContext()
                .getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
                .edit().putString("pendingStops", "[]").apply()
        }

        // Returns the queued widget events and clears them.
        Function("drainPendingEvents") {
            val prefs = getReactContext()
                .getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
            // Same lock and same read-then-clear pattern as drainPendingStops, applied to
            // pendingEvents.
            synchronized(WidgetContract) {
                val events = prefs.getString("pendingEvents", "[]") ?: "[]"
                prefs.edit().putString("pendingEvents", "[]").apply()
                events
            }
        }

        // Same refresh path as setState (cloud-stop prune, then soft updates) without writing any
        // state.
        Function("requestWidgetUpdate") {
            refreshWidgets()
        }

        // Wake-up alarm on the elapsed-realtime clock that fires the widget
        // provider's pending intent after the given delay. Exact when
        // allowed, otherwise inexact.
        Function("scheduleWidgetCountdownDone") { delayMs: Double ->
            val alarmManager = getReactContext().getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // When the alarm manager can't be obtained nothing is scheduled and no error reaches
            // JS.
            alarmManager?.let {
                // Built with the same request code and intent as cancelWidgetCountdownDone, so a
                // new schedule replaces an earlier one and cancel finds it.
                val pending = createWidgetPendingIntent()
                // Negative delays clamp to 0 and toLong drops the fraction: 1500.7 ms gives
                // triggerAt = now + 1500. Elapsed realtime keeps counting in deep sleep and
                // ignores wall-clock changes.
                val triggerAt = SystemClock.elapsedRealtime() + delayMs.toLong().coerceAtLeast(0L)
                var scheduled = false
                // On API 31+ without exact-alarm permission the exact call would throw, so the
                // inexact call is used directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    try {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
                        scheduled = true
                    } catch (e: SecurityException) {
                        // Fall through to the retry below.
                    }
                } else {
                    try {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
                        scheduled = true
                    } catch (e: SecurityException) {
                        // Fall through to the inexact path.
                    }
                }
                // This last attempt is outside any try, so a SecurityException here reaches JS as
                // an error.
                if (!scheduled) {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending,
                    )
                }
            }
        }

        Function("cancelWidgetCountdownDone") {
            val alarmManager = getReactContext().getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // The cancel matches the scheduled alarm because createWidgetPendingIntent rebuilds an
            // equal PendingIntent.
            alarmManager?.cancel(createWidgetPendingIntent())
        }

        // Ask TimerWidgetProvider to show or update the timer notification.
        Function("showTimerNotification") { subject: String?, startEpochMs: Double, elapsedMs: Double, targetMs: Double, paused: Boolean ->
            val intent = createWidgetSyncIntent()
                .putExtra("subject", subject ?: "All")
                .putExtra("startEpochMs", startEpochMs.toLong())
                .putExtra("elapsedMs", elapsedMs.toLong())
                .putExtra("targetMs", targetMs.toLong())
                .putExtra("paused", paused)
            // The explicit component delivers this broadcast to TimerWidgetProvider only.
            getReactContext().sendBroadcast(intent)
        }

        Function("cancelTimerNotification") {
            // The cancel extra is the only difference from the show broadcast; no timing extras
            // are sent.
            getReactContext().sendBroadcast(createWidgetSyncIntent().putExtra("cancel", true))
        }

        // Render a widget preview to a PNG in the cache and return its file
        // uri, size in dp and whether it is sample data; null on failure.
        AsyncFunction("renderWidgetPreview") { kind: String ->
            try {
                // Runs on the main queue; render(Context, String) is looked up by reflection and
                // must be static, since it is invoked with a null receiver.
                val method = WidgetPreview::class.java.getMethod(
                    "render",
                    Context::class.java,
                    String::class.java,
                )
                // A null render result returns null to JS without writing any file.
                val rendered = method.invoke(null, getReactContext(), kind) ?: return@AsyncFunction null
                // getField finds only public fields, so the render result must expose bitmap and
                // sample as public fields; a wrong type throws into the catch.
                val bitmap = rendered.javaClass.getField("bitmap").get(rendered) as Bitmap
                val sample = rendered.javaClass.getField("sample").getBoolean(rendered)
                val dir = File(getReactContext().cacheDir, "widget_previews")
                dir.mkdirs()
                // One file per kind, overwritten on each render.
                val file = File(dir, "$kind.png")
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                // Pixels divided by density give dp: a 600 px wide bitmap at density 3.0 reports
                // width 200.
                val density = getReactContext().resources.displayMetrics.density
                // The ?t= timestamp makes each uri different, so a caller that caches images by
                // uri loads the new PNG.
                mapOf(
                    "uri" to "file://" + file.absolutePath + "?t=" + System.currentTimeMillis(),
                    "width" to bitmap.width / density,
                    "height" to bitmap.height / density,
                    "sample" to sample,
                )
            } catch (e: Exception) {
                Log.w("StudyTrackWidget", "renderWidgetPreview($kind) failed", e)
                null
            }
        }.runOnQueue(Queues.MAIN)

        // Number of placed widgets of one provider that have a real size.
        Function("getWidgetCount") { provider: String ->
            val name = ComponentName(getReactContext().packageName, provider)
            val manager = AppWidgetManager.getInstance(getReactContext())
            // Ids can be listed for widgets with both minimum sizes 0; those are not counted.
            val ids = manager.getAppWidgetIds(name)
            var count = 0
            for (id in ids) {
                val options = manager.getAppWidgetOptions(id)
                if (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0 ||
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) > 0
                ) {
                    count++
                }
            }
            count
        }

        // Ask the launcher to pin a widget of the given provider; false when
        // pinning isn't supported.
        Function("requestPinWidget") { provider: String ->
            val manager = AppWidgetManager.getInstance(getReactContext())
            // Both the API level (26+) and the launcher's support are required; otherwise no
            // request is made.
            val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported
            if (supported) {
                val name = ComponentName(getReactContext().packageName, provider)
                // The callback broadcast is limited to this package and carries action "pinned"
                // with the provider name as subject.
                val intent = Intent("com.example.StudyTrack.WIDGET_EVENT")
                    .setPackage(getReactContext().packageName)
                    .putExtra("action", "pinned")
                    .putExtra("subject", provider)
                // Using provider.hashCode() as the request code gives each provider its own
                // PendingIntent, so FLAG_UPDATE_CURRENT doesn't overwrite another provider's
                // extras.
                manager.requestPinAppWidget(
                    name,
                    null,
                    PendingIntent.getBroadcast(
                        getReactContext(),
                        provider.hashCode(),
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            }
            // True means the pin request was sent, not that the user placed the widget.
            supported
        }

        OnStartObserving {
            // The receiver gets the module itself; its reference is kept so the stop and destroy
            // hooks can unregister it.
            val receiver = WidgetActionReceiver(this@StudytrackWidgetModule)
            syncReceiver = receiver
            val filter = IntentFilter("com.example.StudyTrack.WIDGET_EVENT")
            filter.addAction("com.example.StudyTrack.FOCUS_SOUND_STATE")
            filter.addAction("com.example.focusapp.ALARM_STATE")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a receiver must declare its export state; RECEIVER_NOT_EXPORTED
                // limits it to broadcasts from this app and the system.
                getReactContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                getReactContext().registerReceiver(receiver, filter)
            }
        }

        // With no JS listener the preview's state events would go unheard, so the preview is
        // stopped together with the receiver.
        OnStopObserving {
            unregisterSyncReceiverSafely()
            stopPreview()
        }

        OnDestroy {
            // Also runs on destroy; after OnStopObserving the field is already null, so this only
            // clears it again.
            unregisterSyncReceiverSafely()
        }
    }

    /** Package of the activity that handles [intent], unless it is the system chooser. */
    private fun resolveActivityPackage(intent: Intent): String? {
        // With several handlers and no default, resolveActivity returns the system chooser, whose
        // package is "android"; that case and any exception give null.
        return try {
            val packageName = getReactContext().packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo
                ?.packageName
            if (packageName != null && packageName != "android") packageName else null
        } catch (e: Exception) {
            null
        }
    }

    // Intent targeted straight at FocusSoundService inside our own package.
    private fun focusIntent(action: String): Intent = Intent()
        .setComponent(
            ComponentName(
                getReactContext().packageName,
                "com.solvalix.StudyTrack.focussound.FocusSoundService",
            ),
        )
        .setAction(action)

    /**
     * Draws the icon into a 96×96 px ARGB bitmap and returns PNG bytes as base64 with NO_WRAP, so
     * the JSON has no line breaks; a null drawable or any failure gives "".
     */
    private fun drawableToBase64(d: android.graphics.drawable.Drawable?): String {
        if (d == null) return ""
        return try {
            val size = 96
            val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bmp)
            d.setBounds(0, 0, size, size)
            d.draw(canvas)
            val out = java.io.ByteArrayOutputStream()
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
            // The PNG bytes are already in out, so the bitmap is recycled before encoding.
            bmp.recycle()
            android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * isAppBlockerServiceEnabled — is the app blocker accessibility service
     * enabled in system Settings?
     */
    private fun isAppBlockerServiceEnabled(): Boolean {
        return try {
            // The setting is a colon-separated list of flattened components; unflattenFromString
            // expands short forms like "pkg/.Cls", so both forms compare equal to expected, and
            // bad entries give null, which never matches.
            val enabled = Settings.Secure.getString(
                getReactContext().contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: ""
            val expected = ComponentName(
                getReactContext().packageName,
                "com.solvalix.StudyTrack.blocker.AppBlockerService",
            )
            enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * isFocusSoundServiceRunning — is FocusSoundService currently running in
     * this app?
     */
    @Suppress("DEPRECATION")
    private fun isFocusSoundServiceRunning(): Boolean {
        return try {
            // From API 26 getRunningServices returns only the caller's own services, which is
            // enough for this check.
            val am = getReactContext().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false
            // Int.MAX_VALUE puts no limit on how many services are listed.
            val list = am.getRunningServices(Int.MAX_VALUE) ?: return false
            list.any {
                it.service.packageName == getReactContext().packageName &&
                    it.service.className ==
                    "com.solvalix.StudyTrack.focussound.FocusSoundService"
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * isNotificationHoldServiceEnabled — is `NotificationHoldService`
     * an enabled system notification listener?
     */
    private fun isNotificationHoldServiceEnabled(): Boolean {
        return try {
            // Uses the raw secure-setting key; its value has the same colon-separated component
            // format as the accessibility list.
            val enabled = Settings.Secure.getString(
                getReactContext().contentResolver, "enabled_notification_listeners",
            ) ?: ""
            val expected = ComponentName(
                getReactContext().packageName,
                "com.solvalix.StudyTrack.blocker.NotificationHoldService",
            )
            enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
        } catch (e: Exception) {
            false
        }
    }

    // Context whose resources use the persisted app language, if one is set.
    private fun localizedContext(): Context {
        val prefs = getReactContext()
            .getSharedPreferences("studytrack_locale", Context.MODE_PRIVATE)
        val tag = prefs.getString("appLanguage", "") ?: ""
        // No saved language means the React context is used as is.
        if (tag.isEmpty()) return getReactContext()
        // A copy of the current configuration is changed, so the app's own resources keep their
        // locale.
        val config = Configuration(
            getReactContext().resources.configuration
        )
        config.setLocales(LocaleList.forLanguageTags(tag))
        // A new context is built on every call; it is used only for string lookups.
        return getReactContext().createConfigurationContext(config)
    }

    /** Let WidgetDb drop stale cloud stops when any are stored. */
    private fun pruneCloudStops() {
        val prefs = getReactContext()
            .getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
        val json = prefs.getString("cloudStops", "[]")
        // A null, empty or "[]" value skips the reflection call entirely.
        if (json.isNullOrEmpty() || json == "[]") return
        try {
            // INSTANCE is the static field that holds a Kotlin object's single instance; the
            // method is invoked on it with the React context.
            val instance = WidgetDb::class.java.getField("INSTANCE").get(null)
            WidgetDb::class.java.getMethod("pruneCloudStops", Context::class.java)
                .invoke(instance, getReactContext())
        } catch (e: Exception) {
            // Failures are only logged, so refreshWidgets still sends its updates.
            Log.w("StudyTrackWidget", "pruneCloudStops failed", e)
        }
    }

    /**
     * Player behind previewAlarm; null whenever no preview exists.
     */
    private var previewPlayer: MediaPlayer? = null

    /**
     * Non-private wrapper that lets code outside this class but in the same module stop the
     * preview.
     */
    internal fun stopPreviewPlayer() = stopPreview()

    /**
     * Can be called any number of times; stop can throw when the player is not yet prepared, so
     * stop and release each have their own try, and the field is always cleared.
     */
    private fun stopPreview() {
        val player = previewPlayer
        val wasPlaying = player != null
        if (player != null) {
            try {
                player.stop()
            } catch (_: Exception) {
            }
        }
        try {
            previewPlayer?.release()
        } catch (_: Exception) {
        }
        previewPlayer = null
        // wasPlaying only means a player existed, even one still preparing, so the false event is
        // also sent for a preview that never sounded.
        if (wasPlaying) {
            try {
                sendEvent("onPreviewState", mapOf("playing" to false))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Action and explicit component shared by the show and cancel timer-notification broadcasts.
     */
    private fun createWidgetSyncIntent(): Intent =
        Intent("com.example.StudyTrack.WIDGET_SYNC_NOTIFICATION").apply {
            component = ComponentName(
                getReactContext().packageName,
                "com.solvalix.StudyTrack.widget.TimerWidgetProvider",
            )
        }

    private fun createWidgetPendingIntent(): PendingIntent {
        // schedule and cancel both build this same action, component and request code 41, which is
        // what lets cancel match the scheduled alarm.
        val intent = Intent("com.example.StudyTrack.WIDGET_TIMER_DONE")
            .apply {
                component = ComponentName(
                    getReactContext().packageName,
                    "com.solvalix.StudyTrack.widget.TimerWidgetProvider",
                )
            }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; FLAG_UPDATE_CURRENT reuses
        // the existing one for this request code.
        return PendingIntent.getBroadcast(
            getReactContext(),
            41,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun unregisterSyncReceiverSafely() {
        val receiver = syncReceiver
        if (receiver != null) {
            // unregisterReceiver throws if the receiver isn't registered; the exception is caught
            // and the field is still cleared.
            try {
                getReactContext().unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }
        syncReceiver = null
    }

    // Prune stale cloud stops, then send a soft update to every provider
    // that has widgets placed.
    private fun refreshWidgets() {
        // Pruning runs first so the providers read the pruned cloudStops.
        pruneCloudStops()
        val context = getReactContext()
        val manager = AppWidgetManager.getInstance(context)
        for (cn in WIDGET_PROVIDERS) {
            val componentName = ComponentName(context.packageName, cn)
            val ids = manager.getAppWidgetIds(componentName)
            // Providers with no placed widgets get no broadcast.
            if (ids.isEmpty()) continue
            // The update names the provider component and its widget ids, and the studytrack_soft
            // extra marks it as a soft update.
            val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                component = componentName
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                putExtra("studytrack_soft", true)
            }
            context.sendBroadcast(update)
        }
    }

    /**
     * Constants shared by the functions above: request code, provider list, skipped tool apps and
     * the focus-sound command map.
     */
    private companion object {
        // Request code of the ringtone picker.
        private const val PICKER_REQUEST = 7401

        // Widget providers that refreshWidgets sends a soft update.
        private val WIDGET_PROVIDERS = listOf(
            "com.solvalix.StudyTrack.widget.TimerWidgetProvider",
            "com.solvalix.StudyTrack.widget.CompactTimerWidgetProvider",
            "com.solvalix.StudyTrack.widget.DailyGoalWidgetProvider",
            "com.solvalix.StudyTrack.widget.InsightsWidgetProvider",
            "com.solvalix.StudyTrack.widget.QuoteWidgetProvider",
            "com.solvalix.StudyTrack.widget.WeeklyBarWidgetProvider",
            "com.solvalix.StudyTrack.widget.TimelineWidgetProvider",
            "com.solvalix.StudyTrack.widget.MonthlyHeatmapWidgetProvider",
            "com.solvalix.StudyTrack.widget.MonthlyTotalsWidgetProvider",
        )

        // Tool apps getLaunchableApps leaves out: settings, clock, calculator.
        private val PINNED_TOOL_APPS = setOf(
            "com.android.settings",
            "com.android.deskclock",
            "com.google.android.deskclock",
            "com.android.calculator2",
            "com.google.android.calculator",
        )

        // JavaScript command → FocusSoundService action.
        private val FOCUS_SOUND_COMMANDS = mapOf(
            "pause" to "com.example.StudyTrack.FOCUS_SOUND_PAUSE",
            "resume" to "com.example.StudyTrack.FOCUS_SOUND_RESUME",
            "stop" to "com.example.StudyTrack.FOCUS_SOUND_STOP",
        )
    }
}
