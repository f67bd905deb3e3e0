package com.solvalix.StudyTrack

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetProvider
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.accessibility.AccessibilityEvent
import app.brarolix.StudytrackWidgetModule
import cloudserver.CloudTimerServer
import com.google.firebase.messaging.RemoteMessage
import com.solvalix.StudyTrack.blocker.AppBlockerService
import com.solvalix.StudyTrack.blocker.NotificationHoldService
import com.solvalix.StudyTrack.widget.PushService
import com.solvalix.StudyTrack.widget.WidgetContract
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHost
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

/**
 * The start: Android's host part, played by Robolectric. It starts the application, places one
 * of each widget, creates the Expo module as the JavaScript app does, starts the cloud timer
 * server stand-in (key "demo-key", paired through the cloudBaseUrl setting), then runs the steps
 * of the JSON script named by -Dstart.script (see src/test/resources/start/sample.json):
 *   {"call": fn, "args": [...]}        module function; prints its result (or its error) and every event
 *   {"activityResult": [req, res, {"uri": …}]}  result for the current activity (ringtone picker)
 *   {"tap": provider, "view": id}      fires the click of a view of the placed widget
 *   {"sql": statement, "args": [...]}   writes the app's database as the JavaScript side does
 *   {"push": {data}}                   a data push delivered to PushService ("server": the server's timer state)
 *   {"window": package}                a window-change event to the accessibility service
 *   {"notification": package}          a posted notification to the notification listener
 *   {"advance": ms}                    moves the device clock on, runs what was due, fires due alarms, runs pending jobs
 *   {"sleep": ms}                      waits for real (System.currentTimeMillis moves); alarms and jobs as above
 *   {"install": {"package", "label", "home"}}  installs an app with a launcher (and, if home, a home) activity
 *   {"notifications": true}            prints the posted notifications: id, title, text, action titles
 *   {"action": title, "id": n}         presses a notification's action by its title (of notification n, if given)
 *   {"press": id}                      clicks a view, by its id name, in the activity the start last started
 *   {"dialog": "confirm" | "cancel"}   presses the shown dialog's positive or negative button
 *   {"server": true | {command}}       the cloud server's timer state (after a command from elsewhere)
 *   {"screens": label}                 every placed widget's view to target/screens/<label>-<provider>.png
 * The launcher accepts a pin request: it places the new widget and sends the pin callback. A
 * renderWidgetPreview result is copied to target/screens/preview-<kind>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(ctx)
    private val widgets = LinkedHashMap<String, Int>()
    private var nextNotification = 1
    private val services = HashMap<String, ServiceController<Service>>()
    private var pending: HostPromise? = null
    private var activity: Activity? = null
    private lateinit var db: SQLiteDatabase

    @Test
    fun start() {
        // Robolectric prints every broadcast's receivers to stderr; the start's reader wants its own lines.
        val err = System.err
        System.setErr(object : java.io.PrintStream(err, true) {
            override fun format(format: String, vararg args: Any?) =
                if (format.startsWith("Intent = ")) this else super.format(format, *args)
        })
        val script = JSONArray(File(System.getProperty("start.script")!!).readText())
        val server = CloudTimerServer()
        val base = server.start()
        server.register("demo-key")
        WidgetContract.put(ctx, "cloudBaseUrl" to base)
        println("cloud server at $base (key demo-key)")
        // The app's database, as the JavaScript side creates it (its rows come from "sql" steps).
        db = SQLiteDatabase.openOrCreateDatabase(ctx.filesDir.resolve("SQLite").apply { mkdirs() }.resolve("StudyTrack.db"), null)
        javaClass.classLoader!!.getResource("studytrack_schema.sql")!!.readText()
            .split(';').filter { it.contains("CREATE") }.forEach { db.execSQL(it) }
        // The device's media: every sound plays for a minute, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        placeWidgets()
        val host = ModuleHost(StudytrackWidgetModule())
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        host.setContext(ctx, activity)
        host.eventListener = { name, body -> println("  event $name $body") }
        host.startObserving()
        try {
            for (i in 0 until script.length()) step(host, server, script.getJSONObject(i))
        } finally {
            host.stopObserving()
            server.stop()
        }
    }

    private fun placeWidgets() {
        // Android delivers an explicit broadcast to its component alone; Robolectric also hands it
        // to every receiver whose filter matches the action. Widget providers keep only the
        // component match, so an update for one provider's ids reaches that provider alone.
        val app = ctx as Application
        for (w in shadowOf(app).registeredReceivers.toList()) {
            if (w.broadcastReceiver !is AppWidgetProvider) continue
            app.unregisterReceiver(w.broadcastReceiver)
            app.registerReceiver(w.broadcastReceiver, IntentFilter(), Context.RECEIVER_EXPORTED)
        }
        val shadow = shadowOf(manager)
        var id = 1
        for (name in PROVIDERS) {
            val cn = ComponentName(ctx.packageName, "com.solvalix.StudyTrack.widget.$name")
            shadow.bindAppWidgetId(id, cn)
            size(id, cn)
            widgets[name] = id
            id++
        }
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager::class.java, "nextWidgetId", id)
        shadow.setRequestPinAppWidgetSupported(true)
        idle()
        println("placed ${widgets.keys.joinToString()}")
    }

    /** Gives a widget its size on the home screen and asks its provider to draw it. */
    private fun size(id: Int, cn: ComponentName) {
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180)
        })
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    /** The launcher places each widget that a pin request bound. */
    private fun placePinned() {
        for (name in PROVIDERS) {
            val cn = ComponentName(ctx.packageName, "com.solvalix.StudyTrack.widget.$name")
            for (id in manager.getAppWidgetIds(cn).filter { it !in widgets.values }) {
                size(id, cn)
                widgets["$name-$id"] = id
                println("  launcher placed $name-$id")
            }
        }
    }

    private fun step(host: ModuleHost, server: CloudTimerServer, s: JSONObject) {
        println("> $s")
        when {
            s.has("call") -> {
                val name = s.getString("call")
                val args = s.optJSONArray("args")?.let { a -> (0 until a.length()).map { a.get(it) } } ?: emptyList()
                if (host.definition.functions.getValue(name).async) {
                    val p = host.callAsync(name, args)
                    idle()
                    printPromise(p)
                    ((p.value as? Map<*, *>)?.get("uri") as? String)?.let { uri ->
                        val to = File("target/screens/preview-${args[0]}.png")
                        File(android.net.Uri.parse(uri).path!!).copyTo(to.apply { parentFile!!.mkdirs() }, true)
                        println("  wrote $to")
                    }
                } else {
                    val result = try { host.call(name, args) } catch (e: Exception) { "error $e" }
                    placePinned()
                    idle()
                    println("  -> $result")
                }
            }
            s.has("activityResult") -> {
                val a = s.getJSONArray("activityResult")
                val data = a.optJSONObject(2)?.let { d ->
                    Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                        android.net.Uri.parse(d.getString("uri")))
                }
                host.activityResult(a.getInt(0), a.getInt(1), data)
                idle()
                pending?.let { printPromise(it) }
            }
            s.has("tap") -> {
                val id = widgets.getValue(s.getString("tap"))
                val root = shadowOf(manager).getViewFor(id)
                val viewId = ctx.resources.getIdentifier(s.getString("view"), "id", ctx.packageName)
                val view = root.findViewById<View>(viewId)
                println("  clicked: " + (view?.performClick() ?: "no such view"))
                idle()
            }
            s.has("sql") -> {
                val a = s.optJSONArray("args") ?: JSONArray()
                db.execSQL(s.getString("sql"), Array(a.length()) { a.get(it) })
            }
            s.has("push") -> {
                val data = s.optJSONObject("push")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
                    ?: server.pushData("demo-key")
                val before = ExpoFirebaseMessagingService.received.size
                Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(data))
                idle()
                println("  push $data" + if (ExpoFirebaseMessagingService.received.size > before) " -> notifications handler" else "")
            }
            s.has("window") -> {
                val service = Robolectric.buildService(AppBlockerService::class.java).create().get()
                service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                    packageName = s.getString("window")
                })
                idle()
            }
            s.has("notification") -> {
                val pkg = s.getString("notification")
                val n = Notification.Builder(ctx, "default").setContentTitle("message").build()
                val sbn = StatusBarNotification(pkg, pkg, nextNotification++, null, Process.myUid(), 0, n,
                    Process.myUserHandle(), null, System.currentTimeMillis())
                val service = Robolectric.buildService(NotificationHoldService::class.java).create().get()
                service.onNotificationPosted(sbn)
                idle()
            }
            s.has("advance") -> {
                val ms = s.getLong("advance")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
                fireDueAlarms()
            }
            s.has("sleep") -> {
                Thread.sleep(s.getLong("sleep"))
                fireDueAlarms()
            }
            s.has("server") -> {
                s.optJSONObject("server")?.let { println("  server answers ${server.command("demo-key", it)}") }
                println("  server: ${server.state("demo-key")}")
            }
            s.has("screens") -> screens(s.getString("screens"))
            s.has("install") -> {
                val o = s.getJSONObject("install")
                val pkg = o.getString("package")
                val main = ComponentName(pkg, "$pkg.MainActivity")
                val pm = shadowOf(ctx.packageManager)
                pm.installPackage(PackageInfo().apply { packageName = pkg })
                pm.addActivityIfNotPresent(main).nonLocalizedLabel = o.getString("label")
                pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    addCategory(Intent.CATEGORY_DEFAULT)
                    if (o.optBoolean("home")) addCategory(Intent.CATEGORY_HOME)
                })
            }
            s.has("notifications") -> for (n in ctx.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
                val e = n.notification.extras
                println("  notification ${n.id}: ${e.getCharSequence(Notification.EXTRA_TITLE)} | " +
                    "${e.getCharSequence(Notification.EXTRA_TEXT)} | actions ${n.notification.actions.orEmpty().map { it.title }}")
            }
            s.has("action") -> {
                val id = if (s.has("id")) s.getInt("id") else null
                val action = ctx.getSystemService(NotificationManager::class.java)!!.activeNotifications
                    .filter { id == null || it.id == id }
                    .flatMap { it.notification.actions.orEmpty().toList() }
                    .firstOrNull { it.title.toString() == s.getString("action") }
                println("  pressed: " + (action?.actionIntent?.send()?.let { true } ?: "no such action"))
                idle()
            }
            s.has("press") -> {
                val view = activity?.findViewById<View>(ctx.resources.getIdentifier(s.getString("press"), "id", ctx.packageName))
                println("  clicked: " + (view?.performClick() ?: "no such view"))
                idle()
            }
            s.has("dialog") -> {
                val button = if (s.getString("dialog") == "confirm") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
                val view = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(button)
                println("  dialog: " + (view?.performClick() ?: "none shown"))
                idle()
            }
        }
        println("  widget keys: isRunning=${WidgetContract.str(ctx, "isRunning", "")} " +
            "paused=${WidgetContract.str(ctx, "paused", "")} subject=${WidgetContract.str(ctx, "subject", "")} " +
            "pendingStops=${WidgetContract.str(ctx, "pendingStops", "[]")} " +
            "heldNotifications=${ctx.getSharedPreferences("studytrack_blocker", 0).getString("heldKeys", "[]")}")
    }

    private fun fireDueAlarms() {
        val am = ctx.getSystemService(AlarmManager::class.java)
        for (alarm in shadowOf(am).scheduledAlarms) {
            val now = when (alarm.type) {
                AlarmManager.ELAPSED_REALTIME, AlarmManager.ELAPSED_REALTIME_WAKEUP -> SystemClock.elapsedRealtime()
                else -> System.currentTimeMillis()
            }
            if (alarm.triggerAtTime <= now) {
                am?.cancel(alarm.operation!!)
                println("  alarm fired: ${shadowOf(alarm.operation).savedIntent}")
                alarm.operation?.send()
            }
        }
        idle()
        runJobs()
    }

    /** Runs each pending job as JobScheduler does once its network is there; a job asking for it is booked again. */
    @Suppress("UNCHECKED_CAST")
    private fun runJobs() {
        val js = ctx.getSystemService(JobScheduler::class.java)!!
        for (job in js.allPendingJobs) {
            js.cancel(job.id)
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false,
                job.isExpedited, false, null, null, null)
            val shadow = Shadow.extract<ShadowJobService>(service)
            if (service.onStartJob(params)) {
                val until = System.currentTimeMillis() + 60_000
                while (!shadow.isJobFinished && System.currentTimeMillis() < until) Thread.sleep(10)
            }
            val again = shadow.isRescheduleNeeded
            if (again && js.getPendingJob(job.id) == null) js.schedule(job)
            println("  job ${job.id} ran: ${job.service.className.substringAfterLast('.')}" + if (again) ", booked again" else "")
            idle()
        }
    }

    private fun screens(label: String) {
        val dir = File("target/screens").apply { mkdirs() }
        val density = ctx.resources.displayMetrics.density
        for ((name, id) in widgets) {
            val view = shadowOf(manager).getViewFor(id) ?: continue
            val w = (320 * density).toInt()
            val h = (180 * density).toInt()
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, w, h)
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(dir, "$label-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  wrote $file")
        }
    }

    private fun printPromise(p: HostPromise) {
        pending = p.takeUnless { it.settled }
        println("  -> " + when {
            !p.settled -> "pending"
            p.rejected -> "rejected ${p.code}: ${p.message}"
            else -> "${p.value}"
        })
    }

    /** Runs the main looper, and plays Android's part for the services and activities started. */
    @Suppress("UNCHECKED_CAST")
    private fun idle() {
        val app = shadowOf(ctx as Application)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let {
                println("  activity started: ${it.component?.className ?: it.action}")
                val cls = it.component?.takeIf { c -> c.packageName == ctx.packageName }?.className
                if (cls != null) activity = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, it).setup().get()
            }
            val started = app.nextStartedService
            if (started != null) {
                val name = started.component!!.className
                val c = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, started).create()
                }
                println("  service started: ${name.substringAfterLast('.')} ${started.action ?: ""}")
                c.withIntent(started).startCommand(0, 1)
                continue
            }
            val stopped = app.nextStoppedService ?: break
            services.remove(stopped.component!!.className)?.destroy()
        }
        activity?.takeIf { it.isFinishing }?.let { println("  activity finished: ${it.javaClass.simpleName}"); activity = null }
        services.entries.removeIf { (name, c) ->
            shadowOf(c.get()).isStoppedBySelf.also { if (it) { c.destroy(); println("  service stopped: ${name.substringAfterLast('.')}") } }
        }
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setServices(services.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(ctx.packageName, name) }
        })
    }

    private companion object {
        val PROVIDERS = listOf(
            "TimerWidgetProvider", "CompactTimerWidgetProvider", "DailyGoalWidgetProvider",
            "InsightsWidgetProvider", "QuoteWidgetProvider", "WeeklyBarWidgetProvider",
            "TimelineWidgetProvider", "MonthlyHeatmapWidgetProvider", "MonthlyTotalsWidgetProvider",
        )
    }
}
