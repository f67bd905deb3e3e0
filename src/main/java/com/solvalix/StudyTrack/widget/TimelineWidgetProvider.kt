package com.solvalix.StudyTrack.widget

import i18n.LocaleHelper
import com.solvalix.StudyTrack.R.string as StringRes

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Daily timeline widget.
 *
 * Ek minute ka AlarmManager tick hai jo saare timeline widgets ko
 * re-render karta hai, taaki card bina app khole wall-clock ke saath sync rahe.
 *
 * Premium gate: premium na ho toh tick cancel ho jaata hai aur dobara
 * schedule nahi hota.
 */
class TimelineWidgetProvider : ChartWidgetProvider() {

    /**
     * The tick PendingIntent uses requestCodeBase + 3 (213).
     */
    override val requestCodeBase: Int = 210
    override val analyticsType: String = "timeline"
    override val lockedLabelRes: Int = StringRes.timelineLocked
    override val deepLinkUri: String = "studytrack://stats?tab=daily"

    override fun render(
        context: Context,
        wPx: Int,
        hPx: Int,
        theme: WidgetContract.WidgetTheme,
        appWidgetId: Int
    ): ChartWidgetProvider.ChartRender {
        val data = WidgetDb.todayTimeline(context)
        val now = System.currentTimeMillis()
        return ChartWidgetProvider.ChartRender(
            bitmap = WidgetCharts.drawTimeline(context, wPx, hPx, data, now, theme),
            title = LocaleHelper.getString(context, StringRes.timelineTitle),
            totalLabel = WidgetCharts.monthTotalLabel(context, data.totalSec),
            totalColor = theme.accent
        )
    }

    private fun scheduleNextTick(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = tickPendingIntent(context)
        // Har tick pe agla tick dobara schedule hota hai; onUpdate bhi
        // isi ko call karta hai.
        if (!WidgetContract.bool(context, "isPremium", false)) {
            // Non-premium user: nayi tick mat enqueue karo, aur jo pehle
            // schedule thi use bhi cancel karo.
            am.cancel(pi)
            return
        }
        // Next whole minute.
        val next = (System.currentTimeMillis() / 60_000L + 1L) * 60_000L
        // set is one-shot, so each tick has to schedule the next one. RTC does not wake the
        // device, so a tick due while asleep is delivered on the next wake.
        am.set(AlarmManager.RTC, next, pi)
    }

    /**
     * Request code, intent and flags match every time, so cancel() here matches the alarm set in
     * scheduleNextTick.
     */
    private fun tickPendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCodeBase + 3,
            Intent(context, TimelineWidgetProvider::class.java)
                .setAction(ACTION_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Aakhri widget hatne par apna tick alarm cancel karo.
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(tickPendingIntent(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the tick action is handled here. Standard widget broadcasts go to the base class.
        if (intent.action != ACTION_TICK) {
            super.onReceive(context, intent)
            return
        }
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, TimelineWidgetProvider::class.java))
        // With no widgets left, return without rescheduling, which ends the tick chain.
        if (ids.isEmpty()) return
        ids.forEach { id -> refresh(context, id) }
        scheduleNextTick(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        super.onUpdate(context, manager, ids)
        // A normal update restarts the tick chain, and after the premium check it may cancel it
        // instead.
        scheduleNextTick(context)
    }

    private companion object {
        const val ACTION_TICK =
            "com.solvalix.StudyTrack.WIDGET_TIMELINE_TICK"
    }
}
