/*
 * Gives each chart widget instance its own displayed month, stored under a per-instance key where
 * a blank value means the current month. decorate enables the previous and next arrows only inside
 * the range from the first session month to now. Each enabled arrow sends a step broadcast to the
 * same concrete provider. onReceive shifts the month, checks the bounds again, then stores or
 * clears the key and refreshes that one instance. onDeleted drops the keys of removed instances.
 * All bound checks compare month keys with String ordering.
 */
package com.solvalix.StudyTrack.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.solvalix.StudyTrack.R.id as IdRes
import i18n.LocaleHelper
import com.solvalix.StudyTrack.R.string as StringRes

/**
 * Month-navigated variant of [ChartWidgetProvider]: ‹ › arrows step **this
 * widget instance's** displayed month, bounded between the user's first session
 * month and now.
 */
abstract class MonthNavWidgetProvider : ChartWidgetProvider() {

    override val chromeDp: Int = 56

    protected fun monthFor(context: Context, appWidgetId: Int): String =
        WidgetContract.str(context, WidgetContract.monthKeyFor(appWidgetId), "")
            .ifBlank { WidgetDb.currentMonthKey(context) }

    /**
     * Distinct per instance and direction, so FLAG_UPDATE_CURRENT never overwrites another
     * widget's arrow. Example: id 5 gives 900010 for previous and 900011 for next.
     */
    private fun arrowRequestCode(appWidgetId: Int, delta: Int) =
        900000 + appWidgetId * 2 + if (delta < 0) 0 else 1

    private fun bindArrow(context: Context, v: RemoteViews, viewId: Int,
                          appWidgetId: Int, delta: Int, enabled: Boolean,
                          theme: WidgetContract.WidgetTheme) {
        // Enabled arrows draw solid; arrows at a boundary are dimmed and lose their click.
        v.setInt(viewId, "setColorFilter",
            WidgetContract.colorInt(if (enabled) theme.text else theme.textSecondary))
        v.setInt(viewId, "setImageAlpha", if (enabled) 255 else 60)
        if (!enabled) {
            // A null intent clears any click bound by an earlier render of the same RemoteViews
            // target.
            v.setOnClickPendingIntent(viewId, null)
            return
        }
        // javaClass is the runtime subclass, so the step broadcast is delivered back to the same
        // provider type that drew the arrow.
        val step = Intent(context, javaClass)
            .setAction("com.example.StudyTrack.WIDGET_MONTH_STEP")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .putExtra("monthDelta", delta)
        v.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(
            context, arrowRequestCode(appWidgetId, delta), step,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    override fun decorate(context: Context, v: RemoteViews, appWidgetId: Int,
                          theme: WidgetContract.WidgetTheme) {
        val month = monthFor(context, appWidgetId)
        val now = WidgetDb.currentMonthKey(context)
        val oldest = WidgetDb.firstSessionMonth(context)
        // With no first session month, the previous arrow stays disabled.
        bindArrow(context, v, IdRes.prevArrow, appWidgetId, -1,
            oldest != null && month > oldest, theme)
        bindArrow(context, v, IdRes.nextArrow, appWidgetId, 1, month < now, theme)
        v.setContentDescription(IdRes.prevArrow, LocaleHelper.getString(context, StringRes.previousMonthDescription))
        v.setContentDescription(IdRes.nextArrow, LocaleHelper.getString(context, StringRes.nextMonthDescription))
    }

    /** The shared arrow mutation: step this instance's month, clamp at both
     *  boundaries, repaint only this widget. */
    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the standard update, delete and options callbacks are still dispatched
        // for system actions.
        super.onReceive(context, intent)
        if (intent.action != "com.example.StudyTrack.WIDGET_MONTH_STEP") return
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        if (appWidgetId == 0) return
        val delta = intent.getIntExtra("monthDelta", 0)
        if (delta == 0) return
        val now = WidgetDb.currentMonthKey(context)
        val oldest = WidgetDb.firstSessionMonth(context)
        val next = WidgetDb.shiftMonth(context, monthFor(context, appWidgetId), delta)
        // Bounds are enforced here too, so a stored month never goes past now or before the first
        // session month.
        if (next > now || (oldest != null && next < oldest)) return
        // Clearing the key makes monthFor fall back to the current month, so the widget then
        // follows the month as it rolls over.
        if (next == now) WidgetContract.remove(context, WidgetContract.monthKeyFor(appWidgetId))
        else WidgetContract.put(context, WidgetContract.monthKeyFor(appWidgetId) to next)
        refresh(context, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drop the per-instance month keys of the removed widgets.
        WidgetContract.remove(context, *appWidgetIds.map { WidgetContract.monthKeyFor(it) }.toTypedArray())
    }
}
