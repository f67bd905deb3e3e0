/*
 * Builds a four-tile weekly insights card from a stored JSON string, or from generated sample data
 * in sample mode. Both system callbacks go through renderTo, which stops early when the gate
 * reports locked and otherwise pushes the views built by buildViews. buildViews parses the JSON
 * once and marks it stale when its week key differs from the current week. It sizes all text from
 * the widget height and fills each tile through the shared tile helper. It then applies the theme,
 * dims every value when stale and attaches the deep link.
 */
package com.solvalix.StudyTrack.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject
import com.solvalix.StudyTrack.R.drawable as DrawableRes
import com.solvalix.StudyTrack.R.id as IdRes
import com.solvalix.StudyTrack.R.layout as LayoutRes
import i18n.LocaleHelper
import com.solvalix.StudyTrack.R.string as StringRes

/**
 * Weekly insights widget: a 2x2 grid of tiles read from the stored `insights`
 * JSON (or sample data in sample mode):
 *  1. Week vs last — `weekDeltaPct`, up/down arrow + percent in green/red.
 *  2. Best Hour — `bestHour`.
 *  3. Top Subject — `topSubject`, tinted with the subject's color.
 *  4. Typical Session — `typicalSec`.
 * Tap opens Stats > Advanced.
 */
class InsightsWidgetProvider : AppWidgetProvider() {

    private companion object {
        const val RC_OPEN = 240
        const val RC_UPGRADE = 241
        const val UP = "#22C55E"
        const val DOWN = "#EF4444"
    }

    /** Day key of the first day of the current study week (user's week start). */
    private fun currentWeekStartKey(context: Context): String {
        val weekStart = WidgetDb.todayStudyCal(context)
        val first = WidgetContract.weekStartsOn(context)
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so dow-1 is a 0-based index compared against first;
        // the +7 keeps the modulo non-negative. Example: first=1, today Wednesday (dow 4) gives
        // (4-1-1+7)%7 = 2, so the calendar steps back two days.
        weekStart.add(Calendar.DATE, -((weekStart.get(Calendar.DAY_OF_WEEK) - 1 - first + 7) % 7))
        return WidgetDb.keyOf(weekStart)
    }

    /** Locale-aware 12h/24h hour label for the Best Hour tile ("7PM" / "19"). */
    private fun hourLabel(context: Context, hour: Int): String {
        val locale = LocaleHelper.currentLocale(context)
        val skeleton = if (DateFormat.is24HourFormat(context)) "Hm" else "ha"
        // getBestDateTimePattern turns the skeleton into the locale's own ordering and separators,
        // so the label follows both the locale and the device 12/24-hour setting.
        val fmt = SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
        return fmt.format(Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
        }.time)
    }

    /**
     * n is 1-based and must be 1..4; any other value throws IndexOutOfBoundsException, as do the
     * three lookups below.
     */
    private fun iconId(n: Int): Int =
        listOf(IdRes.insightIcon1, IdRes.insightIcon2, IdRes.insightIcon3, IdRes.insightIcon4)[n - 1]

    private fun labelId(n: Int): Int =
        listOf(IdRes.insightLabel1, IdRes.insightLabel2, IdRes.insightLabel3, IdRes.insightLabel4)[n - 1]

    private fun tileId(n: Int): Int =
        listOf(IdRes.insightTile1, IdRes.insightTile2, IdRes.insightTile3, IdRes.insightTile4)[n - 1]

    private fun valueId(n: Int): Int =
        listOf(IdRes.insightValue1, IdRes.insightValue2, IdRes.insightValue3, IdRes.insightValue4)[n - 1]

    private fun renderTo(context: Context, manager: AppWidgetManager, id: Int) {
        // When the gate reports locked, nothing more is pushed from here.
        if (WidgetContract.gateLocked(context, manager, id, StringRes.insightsLockedLabel, RC_UPGRADE)) return
        val options = manager.getAppWidgetOptions(id)
        // The portrait height read from the widget options drives the font sizing in buildViews,
        // so a resize re-renders through onAppWidgetOptionsChanged.
        WidgetContract.pushUpdate(manager, id, buildViews(context, WidgetContract.portraitHeightDp(options, 180)))
    }

    /**
     * weekStart is set to the current week key, so sample data is never treated as stale.
     */
    private fun sampleInsights(context: Context): JSONObject =
        JSONObject()
            .put("weekStart", currentWeekStartKey(context))
            .put("weekDeltaPct", 18)
            .put("bestHour", 19)
            .put("topSubject", WidgetDb.sampleSubjects(context).first().first)
            .put("typicalSec", 2100)

    /**
     * Sets only the icon, its tint and the value text and color; each caller sets the tile's label
     * separately.
     */
    private fun tile(v: RemoteViews, n: Int, icon: Int, iconColor: Int, value: String, valueColor: Int) {
        v.setImageViewResource(iconId(n), icon)
        v.setInt(iconId(n), "setColorFilter", iconColor)
        v.setTextViewText(valueId(n), value)
        v.setTextColor(valueId(n), valueColor)
    }

    fun buildViews(context: Context, heightDp: Int): RemoteViews {
        val lc = LocaleHelper.localizedContext(context)
        val theme = WidgetContract.renderTheme(context)
        val v = RemoteViews(context.packageName, LayoutRes.insightsCard)
        var subjectColor = ""
        // When the key is missing, the empty-string default makes the JSONObject constructor
        // throw, so json becomes null, every tile falls back to its empty value and the card
        // counts as stale.
        val json: JSONObject? = if (WidgetDb.isSampleMode) {
            sampleInsights(context)
        } else {
            try {
                JSONObject(WidgetContract.str(context, "insights", ""))
            } catch (e: Exception) {
                null
            }
        }
        val textColor = WidgetContract.colorInt(theme.text)
        val secondary = WidgetContract.colorInt(theme.textSecondary)
        val accent = WidgetContract.colorInt(theme.accent)
        // Insights stored for another week are shown dimmed
        val stale = json == null || json.optString("weekStart") != currentWeekStartKey(context)
        // Example: heightDp 180 gives cell 65, valueSp 19.5 and labelSp 8.45, which is clamped up
        // to 11. At heightDp 100 the cell of 25 is raised to 30, so valueSp becomes 15 after
        // clamping.
        val cell = ((heightDp - 50) / 2f).coerceAtLeast(30f)
        val valueSp = (0.3f * cell).coerceIn(15f, 26f)
        val labelSp = (cell * 0.13f).coerceIn(11f, 13f)
        v.setTextViewText(IdRes.insightsTitle, lc.getString(StringRes.insightsTitle))
        v.setTextViewText(
            IdRes.insightsSubtitle,
            if (stale) lc.getString(StringRes.insightsStaleSubtitle) else WidgetDb.weekRangeLabel(context)
        )

        // Null when the key is absent or explicitly null; either way tile 1 shows the no-delta
        // text in the accent color.
        val weekDelta = json
            ?.takeIf { it.has("weekDeltaPct") && !it.isNull("weekDeltaPct") }
            ?.getDouble("weekDeltaPct")
        if (weekDelta == null) {
            tile(v, 1, DrawableRes.trendUp, accent, lc.getString(StringRes.insightsNoDeltaValue), textColor)
        } else {
            // Zero counts as up. Example: -7.6 renders as U+2212 minus plus "8%" in red, and 0
            // renders as "+0%" in green.
            val up = weekDelta >= 0.0
            val color = if (up) UP else DOWN
            tile(
                v, 1, if (up) DrawableRes.trendUp else DrawableRes.trendDown, WidgetContract.colorInt(color),
                (if (up) "+" else "\u2212") + abs(weekDelta).roundToInt() + "%", WidgetContract.colorInt(color)
            )
            // Faint (0x26 alpha) tile background in the delta's color
            WidgetContract.tintViewBg(v, IdRes.insightTile1, "#26" + color.removePrefix("#"))
        }
        v.setTextViewText(IdRes.insightLabel1, lc.getString(StringRes.insightsWeekVsLastLabel))

        // optInt yields -1 when the key is absent; only values 0..23 are formatted, and everything
        // else shows an em dash.
        val bestHour = json?.optInt("bestHour", -1) ?: -1
        tile(
            v, 2, DrawableRes.bestHourIcon, accent,
            if (bestHour >= 0 && bestHour < 24) hourLabel(context, bestHour) else "\u2014", textColor
        )
        v.setTextViewText(IdRes.insightLabel2, lc.getString(StringRes.insightsBestHourLabel))

        val topSubject = json?.optString("topSubject", "") ?: ""
        // The color lookup is keyed by the subject string; a parse failure is swallowed and leaves
        // subjectColor empty, so the icon falls back to the accent.
        try {
            subjectColor = JSONObject(WidgetContract.str(context, "subjectColors", "{}")).optString(topSubject, "")
        } catch (e: Exception) {
        }
        tile(
            v, 3, DrawableRes.subjectIcon,
            if (subjectColor.isNotEmpty()) WidgetContract.colorInt(subjectColor) else accent,
            if (topSubject.isEmpty()) "\u2014" else WidgetContract.subjectLabel(context, topSubject), textColor
        )
        v.setTextViewText(IdRes.insightLabel3, lc.getString(StringRes.insightsTopSubjectLabel))

        // 0 or absent shows an em dash; sample mode supplies 2100 seconds.
        val typicalSec = json?.optLong("typicalSec", 0L) ?: 0L
        tile(
            v, 4, DrawableRes.sessionIcon, accent,
            if (typicalSec > 0L) WidgetCharts.monthTotalLabel(context, typicalSec) else "\u2014", textColor
        )
        v.setTextViewText(IdRes.insightLabel4, lc.getString(StringRes.insightsTypicalSessionLabel))

        WidgetContract.tintCardBg(v, IdRes.insightsRoot, theme)
        for (n in 1..4) {
            // Tile 1 keeps the translucent delta tint set above and gets the surface background
            // only when there is no delta.
            if (n != 1 || weekDelta == null) WidgetContract.tintViewBg(v, tileId(n), theme.surface)
            v.setTextViewTextSize(valueId(n), TypedValue.COMPLEX_UNIT_SP, valueSp)
            v.setTextViewTextSize(labelId(n), TypedValue.COMPLEX_UNIT_SP, labelSp)
            // Label, title and subtitle colors are applied only when themedEnabled is true.
            if (WidgetContract.themedEnabled()) v.setTextColor(labelId(n), secondary)
        }
        if (WidgetContract.themedEnabled()) {
            v.setTextColor(IdRes.insightsTitle, textColor)
            v.setTextColor(IdRes.insightsSubtitle, secondary)
        }
        if (stale) {
            // Secondary text color at half alpha
            val dim = (secondary and 0xffffff) or 0x80000000.toInt()
            for (n in 1..4) v.setTextColor(valueId(n), dim)
        }
        // The whole card is one click target; RC_OPEN keeps this intent distinct from the upgrade
        // intent that uses RC_UPGRADE.
        v.setOnClickPendingIntent(
            IdRes.insightsRoot,
            WidgetContract.openUriPendingIntent(context, "studytrack://stats?tab=advanced", RC_OPEN)
        )
        return v
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle
    ) {
        // Re-renders so the text sizes follow the new height.
        renderTo(context, manager, id)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Registers the added instances under the "insights" key before each instance is rendered.
        WidgetContract.recordAdds(context, "insights", InsightsWidgetProvider::class.java)
        for (id in ids) renderTo(context, manager, id)
    }
}
