/*
 * Weekly bar chart widget that plugs into ChartWidgetProvider through overridden constants and a
 * render method. The render method loads the week's data, draws the bars at the given pixel size,
 * uses the week range as the title, and shows the summed hours as an hours-and-minutes label in
 * the accent color.
 */
package com.solvalix.StudyTrack.widget

import i18n.LocaleHelper
import com.solvalix.StudyTrack.R.string as StringRes

import android.content.Context
import kotlin.math.roundToInt

class WeeklyBarWidgetProvider : ChartWidgetProvider() {

    override val requestCodeBase: Int = 50
    override val analyticsType: String = "weekly"
    override val lockedLabelRes: Int = StringRes.weeklyLocked
    override val deepLinkUri: String = "studytrack://stats?tab=weekly"

    // Ghanton ko poore minutes mein round karke "h:m" label banata hai.
    private fun formatHm(context: Context, hours: Float): String {
        // For example, 7.5 hours becomes 450 minutes, which is then passed as 7 and 30.
        val totalMin = (hours * 60).roundToInt()
        return LocaleHelper.getString(context, StringRes.hoursMinutesFormat, totalMin / 60, totalMin % 60)
    }

    override fun render(
        context: Context,
        wPx: Int,
        hPx: Int,
        theme: WidgetContract.WidgetTheme,
        appWidgetId: Int
    ): ChartWidgetProvider.ChartRender {
        val data = WidgetDb.weekly(context)
        // Sums in Double and then converts back to Float for formatHm.
        val total = data.days.sumOf { it.hours.toDouble() }.toFloat()
        return ChartWidgetProvider.ChartRender(
            bitmap = WidgetCharts.drawWeeklyBars(context, wPx, hPx, data, theme),
            title = WidgetDb.weekRangeLabel(context),
            totalLabel = formatHm(context, total),
            totalColor = theme.accent
        )
    }
}
