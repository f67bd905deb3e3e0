package com.solvalix.StudyTrack.widget

import com.solvalix.StudyTrack.R

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews

/**
 * Daily goal widget: today's study time against today's goal as a ring, with
 * the streak below. Study-free weekdays show the rest-day ring. Tap opens the app.
 */
class DailyGoalWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val RC_OPEN = 70
        /** Card padding in dp on each side (widget_daily_goal.xml). */
        private const val PADDING_DP = 8

        /** Renders every id in [appWidgetIds] with [provider]; DailyGoalWidgetUpdater runs it. */
        @JvmStatic
        fun renderEach(
            appWidgetIds: IntArray,
            provider: DailyGoalWidgetProvider,
            context: Context,
            appWidgetManager: AppWidgetManager,
        ) {
            for (id in appWidgetIds) provider.renderTo(context, appWidgetManager, id)
        }
    }

    /** The goal card for a widget of [widthDp]×[heightDp] dp. */
    internal fun buildViews(context: Context, widthDp: Int, heightDp: Int): RemoteViews {
        val theme = WidgetContract.renderTheme(context)
        val data = WidgetDb.daily(context)
        val isRest = !WidgetDb.isStudyDay(data.studyDays, WidgetDb.todayStudyCal(context))
        // Share of today's goal; a goal of zero or less shows an empty ring.
        val ratio = if (data.goalHours > 0f) data.todaySec / (data.goalHours * 3600f) else 0f
        val density = context.resources.displayMetrics.density
        val v = RemoteViews(context.packageName, R.layout.widget_daily_goal)
        v.setImageViewBitmap(
            R.id.goalRing,
            WidgetCharts.drawGoalRing(
                context,
                ((widthDp - 2 * PADDING_DP) * density).toInt(),
                ((heightDp - 2 * PADDING_DP) * density).toInt(),
                ratio, data.todaySec, data.goalHours, data.streak, theme, isRest,
            ),
        )
        WidgetContract.tintCardBg(v, R.id.goalRoot, theme)
        v.setOnClickPendingIntent(R.id.goalRoot, WidgetContract.launchAppPendingIntent(context, RC_OPEN))
        return v
    }

    private fun renderTo(context: Context, manager: AppWidgetManager, id: Int) {
        val options = manager.getAppWidgetOptions(id)
        WidgetContract.pushUpdate(
            manager, id,
            buildViews(context, WidgetContract.portraitWidthDp(options, 160), WidgetContract.portraitHeightDp(options, 160)),
        )
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        WidgetContract.recordAdds(context, "goal", DailyGoalWidgetProvider::class.java)
        DailyGoalWidgetUpdater(ids, this, context, manager).run()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        renderTo(context, manager, appWidgetId)
    }
}
