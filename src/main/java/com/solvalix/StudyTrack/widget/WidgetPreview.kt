package com.solvalix.StudyTrack.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import kotlin.math.roundToInt

/**
 * Draws one widget kind as the launcher would show it, for the app's widget
 * previews. The module calls [render] by reflection and reads the public
 * fields of the result.
 */
object WidgetPreview {

    /** A drawn preview; [sample] tells whether WidgetDb's sample data was used. */
    class Rendered(@JvmField val bitmap: Bitmap, @JvmField val sample: Boolean)

    /** Preview size in dp (width to height) of each kind. */
    private val SIZES_DP = mapOf(
        "timer" to (250 to 110),
        "compact" to (110 to 110),
        "goal" to (160 to 160),
        "weekly" to (250 to 180),
        "timeline" to (250 to 180),
        "monthly" to (250 to 250),
        "monthly_totals" to (250 to 250),
        "insights" to (250 to 180),
        "quote" to (250 to 110),
    )

    /** Kinds behind the premium gate. */
    private val PREMIUM_KINDS = setOf("weekly", "timeline", "monthly", "monthly_totals", "insights")

    /**
     * Draws widget [kind]; null for an unknown kind. Sample data is used while the
     * DB has no sessions yet, and for premium kinds without premium, so a locked
     * chart never shows the user's own numbers.
     */
    @JvmStatic
    fun render(context: Context, kind: String): Rendered? {
        val (widthDp, heightDp) = SIZES_DP[kind] ?: return null
        val sample = WidgetDb.firstSessionMonth(context) == null ||
            (kind in PREMIUM_KINDS && !WidgetContract.bool(context, "isPremium", false))
        val views = if (sample) WidgetDb.withSampleData(context) { build(context, kind, widthDp, heightDp) }
            else build(context, kind, widthDp, heightDp)
        return Rendered(draw(context, views, widthDp, heightDp), sample)
    }

    /** The kind's own card, as its provider builds it for a placed widget (id 0). */
    private fun build(context: Context, kind: String, widthDp: Int, heightDp: Int): RemoteViews = when (kind) {
        "timer" -> TimerWidgetProvider().buildViews(context, widthDp, heightDp)
        "compact" -> CompactTimerWidgetProvider.buildViews(context, widthDp, heightDp)
        "goal" -> DailyGoalWidgetProvider().buildViews(context, widthDp, heightDp)
        "weekly" -> WeeklyBarWidgetProvider().buildViews(context, 0, widthDp, heightDp)
        "timeline" -> TimelineWidgetProvider().buildViews(context, 0, widthDp, heightDp)
        "monthly" -> MonthlyHeatmapWidgetProvider().buildViews(context, 0, widthDp, heightDp)
        "monthly_totals" -> MonthlyTotalsWidgetProvider().buildViews(context, 0, widthDp, heightDp)
        "insights" -> InsightsWidgetProvider().buildViews(context, heightDp)
        else -> QuoteWidgetProvider().buildViews(context, 0)
    }

    /** Inflates [views] at the widget's size in px and draws it into a bitmap. */
    private fun draw(context: Context, views: RemoteViews, widthDp: Int, heightDp: Int): Bitmap {
        val density = context.resources.displayMetrics.density
        val w = (widthDp * density).roundToInt()
        val h = (heightDp * density).roundToInt()
        val view = views.apply(context, FrameLayout(context))
        view.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return bmp
    }
}
