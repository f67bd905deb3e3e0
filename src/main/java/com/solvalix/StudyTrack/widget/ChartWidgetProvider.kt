package com.solvalix.StudyTrack.widget

import com.solvalix.StudyTrack.R

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.RemoteViews
import kotlin.math.roundToInt

/**
 * Base of the premium chart widgets (weekly bars, timeline, the two month cards).
 * Each placed widget is rendered by [refresh]: the premium gate first, then the
 * subclass's chart bitmap into the card with its title and total; a tap on the
 * card opens [deepLinkUri].
 */
abstract class ChartWidgetProvider : AppWidgetProvider() {

    /** One rendered chart: the bitmap and the card's header texts. */
    data class ChartRender(
        val bitmap: Bitmap,
        val title: String,
        val totalLabel: String,
        /** Hex colour of the total label. */
        val totalColor: String,
    )

    /** Request code of the card's open tap; requestCodeBase + 1 is the locked card's upgrade tap. */
    abstract val requestCodeBase: Int

    /** Widget kind passed to recordAdds. */
    abstract val analyticsType: String

    /** Text of the locked card shown without premium. */
    abstract val lockedLabelRes: Int

    /** App link opened by a tap on the card. */
    abstract val deepLinkUri: String

    /** Card layout; it holds chartRoot, chartTitle, chartTotal and chartImage. */
    open val layoutId: Int = R.layout.widget_chart

    /** Height in dp the card's header takes; the chart gets the rest. */
    open val chromeDp: Int = 32

    /** Draws the chart at [wPx]×[hPx] px for one widget instance. */
    abstract fun render(
        context: Context,
        wPx: Int,
        hPx: Int,
        theme: WidgetContract.WidgetTheme,
        appWidgetId: Int,
    ): ChartRender

    /** Extra bindings on the finished card (the month arrows); nothing by default. */
    open fun decorate(context: Context, v: RemoteViews, appWidgetId: Int, theme: WidgetContract.WidgetTheme) {}

    /** The chart card for a widget of [widthDp]×[heightDp] dp, without the gate. */
    internal fun buildViews(context: Context, appWidgetId: Int, widthDp: Int, heightDp: Int): RemoteViews {
        val theme = WidgetContract.renderTheme(context)
        val density = context.resources.displayMetrics.density
        // The card's padding (12 dp a side) and header are taken off before the chart is sized.
        val wPx = ((widthDp - 2 * PADDING_DP) * density).roundToInt()
        val hPx = ((heightDp - 2 * PADDING_DP - chromeDp) * density).roundToInt()
        val chart = render(context, wPx, hPx, theme, appWidgetId)
        val v = RemoteViews(context.packageName, layoutId)
        v.setImageViewBitmap(R.id.chartImage, chart.bitmap)
        v.setTextViewText(R.id.chartTitle, chart.title)
        v.setTextViewText(R.id.chartTotal, chart.totalLabel)
        v.setTextColor(R.id.chartTotal, WidgetContract.colorInt(chart.totalColor))
        // The title keeps the layout's colour unless theming is enabled.
        if (WidgetContract.themedEnabled()) v.setTextColor(R.id.chartTitle, WidgetContract.colorInt(theme.text))
        WidgetContract.tintCardBg(v, R.id.chartRoot, theme)
        v.setOnClickPendingIntent(
            R.id.chartRoot,
            WidgetContract.openUriPendingIntent(context, deepLinkUri, requestCodeBase),
        )
        decorate(context, v, appWidgetId, theme)
        return v
    }

    /** Renders one placed widget: the locked card without premium, else the chart card. */
    fun refresh(context: Context, appWidgetId: Int) {
        val manager = AppWidgetManager.getInstance(context)
        if (WidgetContract.gateLocked(context, manager, appWidgetId, lockedLabelRes, requestCodeBase + 1)) return
        val options = manager.getAppWidgetOptions(appWidgetId)
        WidgetContract.pushUpdate(
            manager, appWidgetId,
            buildViews(
                context, appWidgetId,
                WidgetContract.portraitWidthDp(options, 250), WidgetContract.portraitHeightDp(options, 180),
            ),
        )
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Records the add before any instance is drawn.
        WidgetContract.recordAdds(context, analyticsType, javaClass)
        for (id in ids) refresh(context, id)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize redraws the chart at the new size.
        refresh(context, appWidgetId)
    }

    private companion object {
        const val PADDING_DP = 12
    }
}
