/*
 * Paints the small timer card from the shared widget preferences. renderAll repaints every placed
 * instance, while onUpdate and onAppWidgetOptionsChanged repaint only the given ids, and each
 * passes the instance's portrait size (110 dp when unreported) to buildViews. WidgetPreview calls
 * buildViews as well. buildViews chooses a running, break or idle face from the stored "view"
 * value and the Pomodoro state, borrows clock binding and time formatting from a
 * TimerWidgetProvider instance, then sets the label, theme colours and a tap that launches the
 * app.
 */
package com.solvalix.StudyTrack.widget

import com.solvalix.StudyTrack.R
import i18n.LocaleHelper

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

/**
 * Compact timer widget: the timer widget's state (subject or break status over
 * the clock) on a small card without buttons. TimerWidgetProvider repaints it
 * with its own widgets; a tap opens the app.
 */
class CompactTimerWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val RC_OPEN = 80

        /** Repaints every placed compact widget from the stored timer state. */
        fun renderAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            for (id in manager.getAppWidgetIds(ComponentName(context, CompactTimerWidgetProvider::class.java))) {
                renderTo(context, manager, id)
            }
        }

        private fun renderTo(context: Context, manager: AppWidgetManager, id: Int) {
            // Width is the reported minimum and height the reported maximum; a missing or zero
            // value falls back to 110 dp.
            val options = manager.getAppWidgetOptions(id)
            WidgetContract.pushUpdate(
                manager, id,
                buildViews(context, WidgetContract.portraitWidthDp(options, 110), WidgetContract.portraitHeightDp(options, 110)),
            )
        }

        /** The compact face for a widget of [widthDp]×[heightDp] dp. */
        internal fun buildViews(context: Context, widthDp: Int, heightDp: Int): RemoteViews {
            // The instance only lends its clock-binding and formatting helpers.
            val timer = TimerWidgetProvider()
            val v = RemoteViews(context.packageName, R.layout.widget_compact_timer)
            // "00:00:00" has to fit the width. Example at 110×110 dp: min(35.2, 16.9) = 16.9 sp.
            val timerSp = minOf(0.32f * heightDp, (widthDp - 16) * 0.18f).coerceIn(14f, 48f)
            // With nothing stored the view is "idle", which lands in the else branch.
            val view = WidgetContract.str(context, "view", "idle")
            val pomo = Pomodoro.load(context)
            var label = WidgetContract.subjectLabel(context, WidgetContract.str(context, "subject", "All"))
            when {
                view == "running" ->
                    timer.bindRunningClock(context, v, R.id.compactChrono, R.id.compactText, timerSp)
                (view == "break" || view == "ready") && pomo != null && !pomo.isFocus -> {
                    label = LocaleHelper.getString(
                        context,
                        when (pomo.phase) {
                            "ready" -> R.string.pomo_next_focus
                            "long" -> R.string.pomo_long_break
                            else -> R.string.pomo_short_break
                        },
                    )
                    timer.bindBreakClock(context, pomo, v, R.id.compactChrono, R.id.compactText, timerSp)
                }
                else -> {
                    // Idle and summary faces: the configured length, or today's total when none is set.
                    val target = if (Pomodoro.widgetMode(context)) Pomodoro.widgetConfig(context).focusMs
                        else WidgetContract.long(context, "targetMs", 0L)
                    v.setViewVisibility(R.id.compactChrono, View.GONE)
                    v.setViewVisibility(R.id.compactText, View.VISIBLE)
                    // Today's total is in seconds, so it is scaled to ms. Example: no target and
                    // 1,500 s today gives formatHms(1,500,000).
                    v.setTextViewText(
                        R.id.compactText,
                        timer.formatHms(if (target > 0L) target else WidgetDb.todayTotalSec(context) * 1000),
                    )
                    // Only this static face sets the size here; the running and break faces
                    // receive timerSp through their bind calls.
                    v.setTextViewTextSize(R.id.compactText, TypedValue.COMPLEX_UNIT_SP, timerSp)
                }
            }
            v.setTextViewText(R.id.compactSubject, label)
            val theme = WidgetContract.renderTheme(context)
            // tintCardBg does nothing below API 31, so older releases keep the layout's own
            // background.
            WidgetContract.tintCardBg(v, R.id.compactRoot, theme)
            // Text colours follow the theme only when theming is enabled.
            if (WidgetContract.themedEnabled()) {
                v.setTextColor(R.id.compactSubject, WidgetContract.colorInt(theme.textSecondary))
                v.setTextColor(R.id.compactChrono, WidgetContract.colorInt(theme.text))
                v.setTextColor(R.id.compactText, WidgetContract.colorInt(theme.text))
            }
            // Request code 80 keeps this launch PendingIntent apart from the other widgets' launch
            // intents, such as the goal widget's 70.
            v.setOnClickPendingIntent(R.id.compactRoot, WidgetContract.launchAppPendingIntent(context, RC_OPEN))
            return v
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // The placed count is compared with the last stored count before rendering, so only newly
        // added instances queue a widget_added event.
        WidgetContract.recordAdds(context, "compact", CompactTimerWidgetProvider::class.java)
        for (id in ids) renderTo(context, manager, id)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize reports new options, so the card is rebuilt at the new size.
        renderTo(context, manager, appWidgetId)
    }
}
