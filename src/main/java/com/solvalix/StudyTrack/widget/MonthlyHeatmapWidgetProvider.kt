package com.solvalix.StudyTrack.widget

import android.content.Context
import android.graphics.Bitmap
import com.solvalix.StudyTrack.R.layout as LayoutRes
import i18n.LocaleHelper
import com.solvalix.StudyTrack.R.plurals as PluralsRes
import com.solvalix.StudyTrack.R.string as StringRes

/**
 * Monthly heatmap calendar widget: the navigated month drawn as a heatmap of
 * study hours per day, with the month label and the number of days studied.
 * Tap opens Stats > Monthly.
 */
class MonthlyHeatmapWidgetProvider : MonthNavWidgetProvider() {
    override val lockedLabelRes = StringRes.heatmapLockedLabel
    override val analyticsType = "monthly"
    override val layoutId = LayoutRes.heatmapCard
    override val deepLinkUri = "studytrack://stats?tab=monthly"
    override val requestCodeBase = 60

    override fun render(context: Context, wPx: Int, hPx: Int,
                        theme: WidgetContract.WidgetTheme, appWidgetId: Int): ChartRender {
        val monthKey = monthFor(context, appWidgetId)
        val data = WidgetDb.monthly(context, monthKey)
        // Only days with a positive hour count are counted as studied.
        val daysStudied = data.days.count { it.hours > 0f }
        val bitmap: Bitmap = WidgetCharts.drawMonthlyHeatmap(
            context, wPx, hPx, data, theme, WidgetContract.weekStartsOn(context))
        val label = WidgetDb.monthLabel(context, monthKey)
        // The count is passed both as the plural quantity and as the format argument. The
        // localized context makes the plural rules follow the app locale.
        val daysLabel = LocaleHelper.localizedContext(context).resources.getQuantityString(
            PluralsRes.daysStudied, daysStudied, daysStudied)
        return ChartRender(bitmap, label, daysLabel, theme.accent)
    }
}
