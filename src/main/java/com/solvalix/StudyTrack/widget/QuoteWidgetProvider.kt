/*
 * Fills the thirty text slots of the quote widget with quotes picked for that widget id, cycling
 * the picked list, then applies theme colors, card tint and a tap that opens the app. build
 * returns the views together with a render key, and renderTo passes both to
 * WidgetContract.pushIfChanged with a force flag. onReceive stores the soft-update flag before the
 * base class dispatches, so onUpdate forces a render unless the broadcast was soft. A size change
 * always forces a render, and deletion clears each removed id's stored render key.
 */
package com.solvalix.StudyTrack.widget

import com.solvalix.StudyTrack.R.layout as LayoutIds
import i18n.LocaleHelper
import com.solvalix.StudyTrack.R.string as StringRes
import com.solvalix.StudyTrack.R.id as ViewIds

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

/**
 * Quote widget — `QuotePicker` se quotes le kar har slot mein ek quote
 * bharta hai; list khaali ho toh ek fallback quote saare slots mein repeat hota hai.
 */
class QuoteWidgetProvider : AppWidgetProvider() {
    private companion object {
        /**
         * The list size sets how many quotes pickRun is asked for, and each id here gets exactly
         * one text.
         */
        val SLOTS = listOf(
            ViewIds.quoteSlot1, ViewIds.quoteSlot2, ViewIds.quoteSlot3, ViewIds.quoteSlot4, ViewIds.quoteSlot5,
            ViewIds.quoteSlot6, ViewIds.quoteSlot7, ViewIds.quoteSlot8, ViewIds.quoteSlot9, ViewIds.quoteSlot10,
            ViewIds.quoteSlot11, ViewIds.quoteSlot12, ViewIds.quoteSlot13, ViewIds.quoteSlot14, ViewIds.quoteSlot15,
            ViewIds.quoteSlot16, ViewIds.quoteSlot17, ViewIds.quoteSlot18, ViewIds.quoteSlot19, ViewIds.quoteSlot20,
            ViewIds.quoteSlot21, ViewIds.quoteSlot22, ViewIds.quoteSlot23, ViewIds.quoteSlot24, ViewIds.quoteSlot25,
            ViewIds.quoteSlot26, ViewIds.quoteSlot27, ViewIds.quoteSlot28, ViewIds.quoteSlot29, ViewIds.quoteSlot30
        )
    }

    /**
     * Must be set in onReceive before super.onReceive runs, because the base class then calls
     * onUpdate, which reads it during the same broadcast.
     */
    private var soft = false

    // Render key theme colors aur quotes se banti hai, taaki pushIfChanged
    // sirf badlav hone par hi views push kare.
    private fun build(context: Context, id: Int): Pair<RemoteViews, String> {
        val theme = WidgetContract.renderTheme(context)
        val rv = RemoteViews(context.packageName, LayoutIds.quote)
        // The fallback makes active hold at least one entry, so the modulo below never divides by
        // zero.
        val active = QuotePicker.pickRun(context, id, SLOTS.size)
            .ifEmpty { listOf(LocaleHelper.getString(context, StringRes.quoteFallback)) }
        val themed = WidgetContract.themedEnabled()

        SLOTS.forEachIndexed { i, viewId ->
            rv.setTextViewText(viewId, active[i % active.size])
            // When theming is off, slots keep the layout's own text color.
            if (themed) rv.setTextColor(viewId, WidgetContract.colorInt(theme.text))
        }

        rv.setTextColor(ViewIds.accentText, WidgetContract.colorInt(theme.accent))
        WidgetContract.tintCardBg(rv, ViewIds.cardRoot, theme)
        val openLauncher = WidgetContract.launchAppPendingIntent(context, 230)
        rv.setOnClickPendingIntent(ViewIds.cardRoot, openLauncher)

        // Produces text|accent|bg|, followed by the quotes joined with a control-character
        // separator. A change to any theme color or to any quote yields a different key.
        val renderKey = listOf(theme.text, theme.accent, theme.bg).joinToString("|") +
            "|" + active.joinToString("\u0001")
        return rv to renderKey
    }

    private fun renderTo(context: Context, manager: AppWidgetManager, id: Int, force: Boolean = false) {
        val (rv, key) = build(context, id)
        WidgetContract.pushIfChanged(context, manager, id, key, rv, force)
    }

    /**
     * Returns only the views and skips the key, so nothing is pushed or compared here.
     */
    fun buildViews(context: Context, appWidgetId: Int): RemoteViews = build(context, appWidgetId).first

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle
    ) {
        // Size change pe hamesha force render karo.
        renderTo(context, manager, id, force = true)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Maps every deleted id to its last-render-key name and removes all of them in one call.
        WidgetContract.remove(context, *appWidgetIds.map { WidgetContract.lastRenderKey(it) }.toTypedArray())
    }

    override fun onReceive(context: Context, intent: Intent) {
        soft = WidgetContract.isSoftUpdate(intent)
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Runs on every onUpdate, before any widget is rendered.
        WidgetContract.recordAdds(context, "quote", QuoteWidgetProvider::class.java)
        for (appWidgetId in ids) {
            // Soft update pe sirf key badalne par push; warna force render.
            renderTo(context, manager, appWidgetId, force = !soft)
        }
    }
}
