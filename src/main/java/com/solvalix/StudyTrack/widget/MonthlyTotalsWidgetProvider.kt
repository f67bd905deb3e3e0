/*
 * Renders the navigated month as a per-day totals chart, with the month label as the title and the
 * month's summed study time as the subtitle, on top of the shared month navigation.
 */
package com.solvalix.StudyTrack.widget

import android.content.Context
import com.solvalix.StudyTrack.R.layout as LayoutRes
import com.solvalix.StudyTrack.R.string as StringRes

/**
 * Monthly totals widget: the navigated month drawn with per-day totals, and
 * the month's total study time as the subtitle. Tap opens Stats > Monthly.
 */
class MonthlyTotalsWidgetProvider : MonthNavWidgetProvider() {
    override val lockedLabelRes = StringRes.totalsLockedLabel
    override val analyticsType = "monthly_totals"
    override val layoutId = LayoutRes.totalsCard
    override val deepLinkUri = "studytrack://stats?tab=monthly&calendar=totals"
    override val requestCodeBase = 90

    override fun render(context: Context, wPx: Int, hPx: Int,
                        theme: WidgetContract.WidgetTheme, appWidgetId: Int): ChartRender {
        val monthKey = monthFor(context, appWidgetId)
        val data = WidgetDb.monthly(context, monthKey)
        // Each day's fractional hours are converted to seconds and truncated before summing, so
        // 1.5 hours contributes 5400 and any sub-second remainder is lost per day.
        val monthSeconds = data.days.map { day -> (day.hours * 3600f).toLong() }.sum()
        val metrics = context.resources.displayMetrics
        // The display density is passed in along with the pixel size.
        val bitmap = WidgetCharts.drawMonthlyTotals(
            context, wPx, hPx, data, theme, WidgetContract.weekStartsOn(context), metrics.density)
        return ChartRender(bitmap, WidgetDb.monthLabel(context, monthKey),
            WidgetCharts.monthTotalLabel(context, monthSeconds), theme.accent)
    }
}
