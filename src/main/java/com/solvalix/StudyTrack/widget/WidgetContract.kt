package com.solvalix.StudyTrack.widget

import i18n.LocaleHelper

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import com.solvalix.StudyTrack.R

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * The keys shared by the app (the module's setState) and the widgets, in the
 * "studytrack_widget" preferences. Every value is stored as a String.
 */
object WidgetContract {
    private const val PREFS = "studytrack_widget"

    /** Idle-face timer presets in minutes; 0 is the free-running (untimed) timer. */
    val TIMER_PRESETS_MIN = listOf(0, 15, 25, 45, 60, 90)

    /** Widget colours as hex strings, as the app stores them. */
    data class WidgetTheme(
        val text: String,
        val textSecondary: String,
        val accent: String,
        val surface: String,
        val border: String,
        val bg: String,
    )

    /** Colours used while the app has stored no theme. */
    private val DEFAULT_THEME = WidgetTheme(
        text = "#1F2430",
        textSecondary = "#6B7280",
        accent = "#5a80f5",
        surface = "#EEF1F8",
        border = "#E3E6EE",
        bg = "#FFFFFF",
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun str(context: Context, key: String, def: String): String = prefs(context).getString(key, def) ?: def

    fun long(context: Context, key: String, def: Long): Long = str(context, key, "").toLongOrNull() ?: def

    /** [long] under a name Java can call. */
    fun long_(context: Context, key: String, def: Long): Long = long(context, key, def)

    /** Only the string "true" is true; a missing key gives [def]. */
    fun bool(context: Context, key: String, def: Boolean): Boolean =
        prefs(context).getString(key, null)?.let { it == "true" } ?: def

    /** Stores each value's toString(). */
    fun put(context: Context, vararg pairs: Pair<String, Any>) {
        val e = prefs(context).edit()
        for ((k, v) in pairs) e.putString(k, v.toString())
        e.apply()
    }

    fun remove(context: Context, vararg keys: String) {
        val e = prefs(context).edit()
        for (k in keys) e.remove(k)
        e.apply()
    }

    /** Parses a hex colour; an unreadable one falls back to the default accent. */
    fun colorInt(hex: String): Int =
        try {
            Color.parseColor(hex)
        } catch (e: Exception) {
            Color.parseColor("#5a80f5")
        }

    /** The stored theme (keys themeText, themeTextSecondary, …), each missing colour taken from the default. */
    fun renderTheme(context: Context): WidgetTheme =
        WidgetTheme(
            text = str(context, "themeText", "").ifEmpty { DEFAULT_THEME.text },
            textSecondary = str(context, "themeTextSecondary", "").ifEmpty { DEFAULT_THEME.textSecondary },
            accent = str(context, "themeAccent", "").ifEmpty { DEFAULT_THEME.accent },
            surface = str(context, "themeSurface", "").ifEmpty { DEFAULT_THEME.surface },
            border = str(context, "themeBorder", "").ifEmpty { DEFAULT_THEME.border },
            bg = str(context, "themeBg", "").ifEmpty { DEFAULT_THEME.bg },
        )

    /**
     * Backgrounds can only be tinted from RemoteViews on API 31+. Below that the layouts keep their
     * own colours, text included, so text always stays readable on its background.
     */
    fun themedEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    fun tintCardBg(v: RemoteViews, viewId: Int, theme: WidgetTheme) = tintViewBg(v, viewId, theme.bg)

    /** Tints the background drawable of [viewId] with [hex]. */
    fun tintViewBg(v: RemoteViews, viewId: Int, hex: String) {
        if (!themedEnabled()) return
        RemoteViewsColorSetter.setColorStates(v, viewId, "setBackgroundTintList", ColorStateList.valueOf(colorInt(hex)))
    }

    /** Display name of a subject; "All" is the app's catch-all subject. */
    fun subjectLabel(context: Context, subject: String): String =
        if (subject == "All") LocaleHelper.getString(context, R.string.widget_subject_all) else subject

    /** Key of the month a month-navigated widget instance shows. */
    fun monthKeyFor(appWidgetId: Int): String = "month_$appWidgetId"

    /** Key of the last render key pushed to a widget instance. */
    fun lastRenderKey(appWidgetId: Int): String = "lastRender_$appWidgetId"

    /** Whether the update came from the app's refresh ("studytrack_soft"). */
    fun isSoftUpdate(intent: Intent): Boolean = intent.getBooleanExtra("studytrack_soft", false)

    fun pushUpdate(manager: AppWidgetManager, appWidgetId: Int, views: RemoteViews) {
        manager.updateAppWidget(appWidgetId, views)
    }

    /** Pushes [views] unless [key] equals the key of the last push; [force] always pushes. */
    fun pushIfChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        key: String,
        views: RemoteViews,
        force: Boolean,
    ) {
        if (!force && str(context, lastRenderKey(appWidgetId), "") == key) return
        pushUpdate(manager, appWidgetId, views)
        put(context, lastRenderKey(appWidgetId) to key)
    }

    /**
     * Premium gate: without "isPremium" the widget gets the locked card showing [lockedLabelRes],
     * whose tap opens the app to upgrade. Returns true when locked.
     */
    fun gateLocked(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        lockedLabelRes: Int,
        requestCode: Int,
    ): Boolean {
        if (bool(context, "isPremium", false)) return false
        val theme = renderTheme(context)
        val v = RemoteViews(context.packageName, R.layout.widget_locked)
        v.setTextViewText(R.id.locked_label, LocaleHelper.getString(context, lockedLabelRes))
        tintCardBg(v, R.id.locked_root, theme)
        if (themedEnabled()) v.setTextColor(R.id.locked_label, colorInt(theme.text))
        v.setOnClickPendingIntent(R.id.locked_root, launchAppPendingIntent(context, requestCode))
        pushUpdate(manager, appWidgetId, v)
        return true
    }

    /** Queues a "widget_added" event when more instances of [provider] are placed than last counted. */
    fun recordAdds(context: Context, type: String, provider: Class<*>) {
        val placed = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, provider)).size.toLong()
        val key = "widgetCount_$type"
        val known = long(context, key, 0L)
        if (placed > known) queueEvent(context, "widget_added", "type" to type, "count" to placed - known)
        if (placed != known) put(context, key to placed)
    }

    /** Appends {name, at, …props} to "pendingEvents", which the app drains. */
    fun queueEvent(context: Context, name: String, vararg props: Pair<String, Any>) {
        synchronized(this) {
            val events = try { JSONArray(str(context, "pendingEvents", "[]")) } catch (e: Exception) { JSONArray() }
            val o = JSONObject().put("name", name).put("at", System.currentTimeMillis())
            for ((k, v) in props) o.put(k, v)
            events.put(o)
            put(context, "pendingEvents" to events.toString())
        }
    }

    /** Sends an update to every widget provider of the app that has widgets placed. */
    fun updateAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val providers = listOf(
            TimerWidgetProvider::class.java,
            CompactTimerWidgetProvider::class.java,
            DailyGoalWidgetProvider::class.java,
            WeeklyBarWidgetProvider::class.java,
            TimelineWidgetProvider::class.java,
            MonthlyHeatmapWidgetProvider::class.java,
            MonthlyTotalsWidgetProvider::class.java,
            InsightsWidgetProvider::class.java,
            QuoteWidgetProvider::class.java,
        )
        for (cls in providers) {
            val cn = ComponentName(context, cls)
            val ids = manager.getAppWidgetIds(cn)
            if (ids.isEmpty()) continue
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(cn)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        }
    }

    /** First day of the week, 0 = Sunday … 6 = Saturday; Monday unless the app stored one. */
    fun weekStartsOn(context: Context): Int = long(context, "weekStartsOn", 1L).toInt()

    /** Minutes after midnight at which a study day starts. */
    fun dayStartMinutes(context: Context): Int = long(context, "dayStartMinutes", 0L).toInt()

    /** Width in portrait: the launcher reports it as the minimum width. */
    fun portraitWidthDp(options: Bundle, def: Int): Int =
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0).takeIf { it > 0 } ?: def

    /** Height in portrait: the launcher reports it as the maximum height. */
    fun portraitHeightDp(options: Bundle, def: Int): Int =
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0).takeIf { it > 0 } ?: def

    /** Opens the app's launcher activity (or the studytrack:// link when it has none). */
    fun launchAppPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return PendingIntent.getActivity(
            context,
            requestCode,
            launch ?: Intent(Intent.ACTION_VIEW, Uri.parse("studytrack://")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Opens [uri] (an app deep link) in this app. */
    fun openUriPendingIntent(context: Context, uri: String, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            requestCode,
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setPackage(context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}

/**
 * goAsync() for handlers that may finish from more than one path: the returned call finishes the
 * broadcast on its first call only. Outside onReceive goAsync() gives no pending result, and the
 * call does nothing.
 */
fun BroadcastReceiver.goAsyncOnce(): () -> Unit {
    val pending: BroadcastReceiver.PendingResult? = goAsync()
    val flag = AtomicBoolean(false)
    return { finishPendingOnce(flag, this, pending) }
}

/** Finishes [pendingResult] of [receiver] unless [flag] shows it was already finished. */
fun finishPendingOnce(flag: AtomicBoolean, receiver: BroadcastReceiver, pendingResult: BroadcastReceiver.PendingResult?): Any {
    if (flag.compareAndSet(false, true)) pendingResult?.finish()
    return Unit
}
