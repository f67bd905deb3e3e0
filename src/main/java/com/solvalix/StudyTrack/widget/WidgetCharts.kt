/*
 * Renders each home-screen widget chart into its own ARGB bitmap: a weekly contribution heatmap,
 * weekly bars, two month calendars, a day timeline, a subject donut with legend and a goal ring.
 * Every public draw method clamps its size to at least 1×1 px, allocates the bitmap, draws onto a
 * Canvas and returns it, or returns a blank or message bitmap when there is no data. Theme colors
 * come in as hex strings and go through parse or colorA, so a bad theme string falls back to one
 * fixed color instead of throwing. Shared helpers handle fill levels, duration text, ellipsizing
 * and text contrast. contributionCols and drawContributionGrid share contribLayout, so callers can
 * size their data to the column count before drawing.
 */
package com.solvalix.StudyTrack.widget

import i18n.LocaleHelper
import com.solvalix.StudyTrack.R.plurals as PluralsRes
import com.solvalix.StudyTrack.R.string as StringRes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.view.View

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Stateless holder of drawing functions; each call builds its own Paints and Calendars, so calls
 * share no mutable state.
 */
object WidgetCharts {
    // Theme colors arrive as hex strings; this keeps the RGB of [hex] under a new alpha.
    private fun colorA(hex: String, alpha: Int): Int {
        val c = parse(hex)
        return (alpha shl 24) or (c and 0x00FFFFFF)
    }

    /**
     * Any parse failure, such as an empty or malformed theme string, yields the fixed fallback
     * color rather than an exception, so one bad theme field never aborts a whole bitmap.
     */
    private fun parse(hex: String): Int = try {
        Color.parseColor(hex)
    } catch (e: Exception) {
        Color.parseColor("#5a80f5")
    }

    /**
     * Result of contribLayout in pixels: cell is the square cell side, cols the week-column count,
     * band the month-label strip height above the grid, and dayCol the weekday-label column width
     * (0 when that column is dropped).
     */
    private class ContribLayout(val cell: Float, val cols: Int, val band: Float, val dayCol: Float)

    /** Contribution grid column count for the given size (row day labels when room allows). */
    fun contributionCols(ctx: Context, wPx: Int, hPx: Int, startsOn: Int, theme: WidgetContract.WidgetTheme): Int =
        contribLayout(ctx, wPx.coerceAtLeast(1), hPx.coerceAtLeast(1), startsOn, contribLabelPaint(ctx, theme)).cols

    /**
     * One Paint serves both measuring in contribLayout and drawing, so label widths used for
     * layout match the drawn text; its size is 11dp.
     */
    private fun contribLabelPaint(ctx: Context, theme: WidgetContract.WidgetTheme) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = parse(theme.textSecondary)
        textSize = 11f * ctx.resources.displayMetrics.density
        isFakeBoldText = true
    }

    /** Block = 7 square cells + a top band for month names; the weekday label column is
     *  dropped when keeping it would shrink cells below 12dp. */
    private fun contribLayout(ctx: Context, wPx: Int, hPx: Int, startsOn: Int, labelPaint: Paint): ContribLayout {
        val d = ctx.resources.displayMetrics.density
        val band = labelPaint.textSize + 6f * d
        val cell = ((hPx - band) / 7f).coerceIn(1f, 22f * d)
        // Width of the widest narrow weekday name plus 6dp of spacing, so every label fits the
        // leading column.
        val dayCol = WidgetDb.narrowWeekdayNames(ctx, startsOn).maxOf { labelPaint.measureText(it) } + 6f * d
        // Tries one reserve width: the column count is clamped to 13..26 weeks, and the cell never
        // grows beyond the height-based cell, so cells stay square and fit both directions.
        fun fit(reserve: Float): Pair<Int, Float> {
            val availW = wPx - reserve
            val cols = (availW / cell).toInt().coerceIn(13, 26)
            return cols to min(availW / cols, cell)
        }
        val (cols, blockCell) = fit(dayCol)
        // The 12dp floor is density-based, so the choice between keeping and dropping the label
        // column is made in physical size, not raw pixels.
        if (blockCell >= 12f * d) return ContribLayout(blockCell, cols, band, dayCol)
        // Second attempt reserves nothing; it is taken even if cells are still under 12dp, since
        // nothing more can be freed.
        val (wideCols, wideCell) = fit(0f)
        return ContribLayout(wideCell, wideCols, band, 0f)
    }

    /** Contribution-style heatmap of study time: one column per week, month names above,
     *  weekday labels on the leading side, today outlined. */
    fun drawContributionGrid(
        ctx: Context, wPx: Int, hPx: Int,
        totals: Map<String, Long>, firstDay: Calendar, cols: Int,
        todayKey: String, studyDays: String, startsOn: Int,
        theme: WidgetContract.WidgetTheme,
    ): Bitmap {
        // Both sizes are raised to at least 1 so createBitmap never gets a zero dimension.
        val w = wPx.coerceAtLeast(1)
        val h = hPx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val labels = contribLabelPaint(ctx, theme)
        // Same layout as contributionCols, but the caller's cols is what gets drawn; the next
        // lines reconcile the two.
        val layout = contribLayout(ctx, w, h, startsOn, labels)
        // Prefer the layout's square cell, but shrink it so the requested columns fit.
        val availW = w - layout.dayCol
        val cell = min(layout.cell, availW / cols.toFloat())
        val gridW = layout.dayCol + cols * cell
        // Centers the 7-row block plus the month band vertically; with the layout's own cell this
        // leaves no slack, with a shrunk cell the block moves down.
        val top0 = layout.band + (h - (layout.band + 7 * cell)) / 2f
        // The grid is centered horizontally; weekday labels sit in the leading column.
        val labelX = (w - gridW) / 2f
        val left0 = labelX + layout.dayCol
        val pad = cell * 0.10f
        val r = cell * 0.22f

        // Only rows 1, 3 and 5 are labeled, leaving alternate rows free so the narrow labels don't
        // crowd each other.
        if (layout.dayCol > 0f) {
            val wdNames = WidgetDb.narrowWeekdayNames(ctx, startsOn)
            listOf(1, 3, 5).forEach { row ->
                canvas.drawText(wdNames[row], labelX, top0 + row * cell + cell / 2f + labels.textSize * 0.35f, labels)
            }
        }

        // totals are seconds per day key; converting the busiest day to hours gives the scale that
        // totalsLevel compares each day against. An empty map gives 0, which makes every level 0.
        val maxHours = (totals.values.maxOrNull() ?: 0L) / 3600f
        val emptyP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorA(theme.border, 0x40) }
        val offDayStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = (cell * 0.06f).coerceAtLeast(1f); color = colorA(theme.textSecondary, 0x40)
        }
        val cellP = Paint(Paint.ANTI_ALIAS_FLAG)
        val nowP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = pad.coerceAtLeast(1.5f); color = parse(theme.text)
        }
        // Month names follow the app's locale, while day keys use Locale.US so their digits and
        // form stay fixed for map lookups and comparisons.
        val monthFmt = SimpleDateFormat("MMM", LocaleHelper.currentLocale(ctx))
        val keyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val monthY = top0 - 6f * ctx.resources.displayMetrics.density
        // Working copy of firstDay; it is advanced one day per cell, so the caller's Calendar is
        // left unchanged. Row r of column c is firstDay plus 7c + r days.
        val cal = firstDay.clone() as Calendar
        // nextLabelX starts at the lowest float so the first month name is never blocked by a
        // previous one.
        var lastMonth = -1; var nextLabelX = -Float.MAX_VALUE

        // A month name is stamped on the first column whose first day falls in a new month,
        // unless it would overlap the previous name or run past the right edge.
        for (col in 0 until cols) {
            val x = left0 + col * cell
            val colMonth = cal.get(Calendar.MONTH)
            if (colMonth != lastMonth) {
                val label = monthFmt.format(cal.time)
                val labelW = labels.measureText(label)
                val gap = pad
                // Example: a label ending at x = 120 with cell 20 sets nextLabelX = 130; a new
                // month starting at x = 125 then gets no label, though lastMonth still moves on so
                // the same month isn't retried next column.
                if (x >= nextLabelX && x + gap + labelW <= w) {
                    canvas.drawText(label, x + gap, monthY, labels)
                    nextLabelX = x + gap + labelW + cell * 0.5f
                }
                lastMonth = colMonth
            }
            for (row in 0 until 7) {
                val key = keyFmt.format(cal.time)
                // Days after today stay blank.
                if (key <= todayKey) {
                    val rect = RectF(x + pad, top0 + row * cell + pad, x + cell - pad, top0 + (row + 1) * cell - pad)
                    val seconds = totals[key] ?: 0L
                    // Seconds are turned into hours to match maxHours; days under MIN_HOURS give
                    // level 0 and fall through to the off-day or empty look.
                    val level = totalsLevel(seconds / 3600f, maxHours)
                    if (level > 0) {
                        cellP.color = totalsFill(theme, level)
                        canvas.drawRoundRect(rect, r, r, cellP)
                    } else if (!WidgetDb.isStudyDay(studyDays, cal)) {
                        canvas.drawRoundRect(rect, r, r, offDayStroke)
                    } else {
                        canvas.drawRoundRect(rect, r, r, emptyP)
                    }
                    // The today outline is drawn after the fill so it sits on top of whichever
                    // state the cell has.
                    if (key == todayKey) canvas.drawRoundRect(rect, r, r, nowP)
                }
                // Advancing even for future days keeps every following cell on its correct date.
                cal.add(Calendar.DAY_OF_MONTH, 1)
            }
        }
        return bmp
    }

    /**
     * Draws a single message centered in the bitmap; the 0.35 × text size shift puts the text's
     * visual middle near the center line instead of its baseline.
     */
    private fun centerText(c: Canvas, w: Int, h: Int, msg: String, theme: WidgetContract.WidgetTheme) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.textSecondary); textSize = h * 0.09f; textAlign = Paint.Align.CENTER
        }
        c.drawText(msg, w / 2f, h / 2f + p.textSize * 0.35f, p)
    }

    /**
     * Bar heights are scaled to the week's busiest day, so the tallest bar always fills the plot;
     * the layout splits the width into seven equal slots, one per entry of data.days.
     */
    fun drawWeeklyBars(ctx: Context, wPx: Int, hPx: Int, data: WidgetDb.WeeklyData, theme: WidgetContract.WidgetTheme): Bitmap {
        val res = LocaleHelper.localizedContext(ctx)
        val (w, h) = wPx.coerceAtLeast(1) to hPx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val days = data.days
        // An empty list or a week where every day is zero or less shows the no-data message
        // instead of bars, which also keeps the division by max below away from zero.
        val max = days.maxOfOrNull { it.hours } ?: 0f
        if (max <= 0f) {
            centerText(canvas, w, h, res.getString(StringRes.NO_WEEK_DATA), theme)
            return bmp
        }
        // First day with the top value gets the star; later ties do not.
        val peakIndex = days.indexOfFirst { it.hours == max }

        val marginEdge = w * 0.02f            // edge margins so the bars don't run the full width
        val cellW = (w - marginEdge * 2) / 7f
        val barW = cellW * 0.5f
        // Bars fill the height between the top label room and the weekday footer.
        val bottomY = h - h * 0.14f
        val topY = h * 0.18f
        val plotH = bottomY - topY

        val labelP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parse(theme.textSecondary); textSize = h * 0.05f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
        val starP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parse(theme.accent); textSize = h * 0.06f; textAlign = Paint.Align.CENTER }
        val initialP = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = h * 0.055f; textAlign = Paint.Align.CENTER }
        days.forEachIndexed { i, d ->
            val cx = marginEdge + cellW * i + cellW / 2f
            // Example: with max 4h and plotH 100 px, a 1h day gets a 25 px bar.
            val barH = (d.hours / max) * plotH
            val top = bottomY - barH
            val isToday = i == data.todayIndex

            // Today's bar is solid; the other days are faint fills with an outline.
            val radius = barW * 0.35f
            val r = RectF(cx - barW / 2f, top, cx + barW / 2f, bottomY)
            // A new Paint per bar keeps the fill and outline styles from leaking between days.
            canvas.drawRoundRect(r, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isToday) parse(theme.accent) else colorA(theme.accent, 0x50)
            })
            if (!isToday) {
                canvas.drawRoundRect(r, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = h * 0.004f; color = colorA(theme.accent, 0x60)
                })
            }

            // Zero-hour days get no label and can't get a star, since the peak is always above
            // zero here.
            if (d.hours > 0f) {
                // The fraction is split into whole hours and minutes: 2.5h gives 2 and 30; minutes
                // are truncated, so 1.999h gives 1 and 59.
                canvas.drawText(res.getString(StringRes.HOURS_MINUTES, d.hours.toInt(), ((d.hours - d.hours.toInt()) * 60).toInt()), cx, top - h * 0.025f, labelP)
                if (i == peakIndex) canvas.drawText("★", cx, top - h * 0.025f - starP.textSize, starP)
            }

            initialP.color = parse(if (isToday) theme.text else theme.textSecondary)
            initialP.isFakeBoldText = isToday
            // Baseline sits at 96.5% of the height, inside the footer band below bottomY.
            canvas.drawText(d.label, cx, h - h * 0.14f * 0.25f, initialP)
        }
        return bmp
    }

    /** Days with less study time than this (one minute) count as empty. */
    private const val MIN_HOURS = 1f / 60f
    private const val AMBER = "#F59E0B"   // best-day star color

    /** 4-level opacity ladder relative to the month's peak day: 1 ≤ 25% … 4 > 75%.
     *  Anything below MIN_HOURS, or a non-positive peak, is level 0. */
    private fun totalsLevel(hours: Float, max: Float): Int {
        if (hours < MIN_HOURS || max <= 0f) return 0
        val f = hours / max
        return when { f <= 0.25f -> 1; f <= 0.5f -> 2; f <= 0.75f -> 3; else -> 4 }
    }

    /** Inner fill of a month-heatmap day: faint border tone on days without study, otherwise
     *  accent at an opacity stepped by goal progress. */
    private fun intensity(theme: WidgetContract.WidgetTheme, frac: Float, hours: Float): Int = when {
        hours <= 0f -> colorA(theme.border, 0x15)
        frac < 0.25f -> colorA(theme.accent, 0x20)
        frac < 0.5f -> colorA(theme.accent, 0x50)
        frac < 1f -> colorA(theme.accent, 0x90)
        else -> colorA(theme.accent, 0xFF)
    }

    /**
     * Maps totalsLevel 1..4 to rising accent opacity; any other value, including 0, would give
     * full opacity, so callers only pass levels above zero.
     */
    private fun totalsFill(theme: WidgetContract.WidgetTheme, level: Int): Int = colorA(theme.accent, when (level) {
        1 -> 0x73
        2 -> 0xA1
        3 -> 0xCF
        else -> 0xFF
    })

    /**
     * Month calendar of day rings: each ring shows progress toward that day's goal (2h when
     * no goal is set), the inner disc is tinted by the same progress, and the best day gets a ★.
     */
    fun drawMonthlyHeatmap(
        ctx: Context, wPx: Int, hPx: Int, data: WidgetDb.MonthlyData,
        theme: WidgetContract.WidgetTheme, startsOn: Int,
    ): Bitmap {
        val (w, h) = wPx.coerceAtLeast(1) to hPx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // An empty month returns a blank bitmap, which also keeps days[0] and maxOf below from
        // failing.
        if (data.days.isEmpty()) return bmp

        val days = data.days
        val headerH = h * 0.12f
        val grid = w * 0.02f   // even margin so the square cells sit a touch in from each edge
        // Leading blank cells before day 1: e.g. dayOfWeek 1 with startsOn 2 gives (1 − 2 + 7) % 7
        // = 6, so day 1 sits in the last column. The +7 keeps the result non-negative.
        val off = (WidgetDb.dayOfWeek(days[0].date) - startsOn + 7) % 7
        // Example: offset 6 plus 31 days needs ceil(37 / 7) = 6 rows.
        val rows = ceil((off + days.size) / 7f).toInt().coerceAtLeast(1)
        // Square cells sized to fit both width and height.
        val cell = minOf((w - grid * 2) / 7f, (h - headerH - grid) / rows)
        val left = (w - cell * 7) / 2f
        // Weekday names (rotated to the start day) in the top gutter
        val headerP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.textSecondary); textSize = h * 0.05f; textAlign = Paint.Align.CENTER; isFakeBoldText = true
        }
        val weekdayNames = WidgetDb.narrowWeekdayNames(ctx, startsOn)
        for (i in 0 until 7) {
            canvas.drawText(weekdayNames[i], left + cell * i + cell / 2f, headerH * 0.75f, headerP)
        }
        val peak = days.maxOf { it.hours }
        // No star when the whole month is empty, because -1 never matches an index.
        val peakIndex = if (peak > 0f) days.indexOfFirst { it.hours == peak } else -1

        // The ring Paints are created once and only their stroke width changes per cell, since it
        // depends on the cell size.
        val ringStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = colorA(theme.border, 0x30) }
        val ringFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = parse(theme.accent); strokeCap = Paint.Cap.ROUND }
        val bgP = Paint(Paint.ANTI_ALIAS_FLAG)
        val numP = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
        val starP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(AMBER); textAlign = Paint.Align.CENTER }
        data.days.forEachIndexed { i, d ->
            val dayNumber = i + 1
            val cxIdx = (i + off) % 7
            val rowIdx = (i + off) / 7
            val cx = left + cell * cxIdx + cell / 2f
            val cy = headerH + rowIdx * cell + cell / 2f
            // A zero or negative goal falls back to 2h. Example: goal 3h and 1.5h studied give
            // frac 0.5, a half ring and the 0x90 inner tint.
            val goal = data.goalFor(d.date).takeIf { it > 0f } ?: 2f
            val frac = (d.hours / goal).coerceIn(0f, 1f)
            // Starts as now, so if parsing fails the study-day check is made against the current
            // date.
            val dow = Calendar.getInstance()
            try {
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d.date)
                dow.time = date!!
            } catch (e: Exception) {
                // An unparsable date falls back to the current day.
            }
            val isStudyDay = WidgetDb.isStudyDay(data.studyDays, dow)
            val outerR = cell * 0.44f
            val stroke = (cell * 0.045f).coerceAtLeast(1.5f)
            ringStroke.strokeWidth = stroke
            // The faint full circle is the track; the accent arc drawn over it shows progress.
            canvas.drawCircle(cx, cy, outerR, ringStroke)
            if (frac > 0f) {
                ringFill.strokeWidth = stroke
                // Starts at -90° (twelve o'clock) and sweeps clockwise by the progress share;
                // round caps make short arcs read as dots.
                canvas.drawArc(RectF(cx - outerR, cy - outerR, cx + outerR, cy + outerR), -90f, 360f * frac, false, ringFill)
            }
            // Inner disc sits inside the ring with a gap of one stroke plus 4% of the cell.
            val innerR = outerR - stroke - cell * 0.04f
            // Non-study days with no time get a muted disc; any studied day, scheduled or not,
            // uses the goal-based intensity.
            bgP.color = if (!isStudyDay && d.hours <= 0f) colorA(theme.textSecondary, 0x1A) else intensity(theme, frac, d.hours)
            canvas.drawCircle(cx, cy, innerR, bgP)
            // Days off without study stay muted so they do not compete with studied days.
            val fg = if (!isStudyDay && d.hours <= 0f) theme.textSecondary else theme.text
            numP.textSize = cell * 0.3f
            numP.color = parse(fg)
            canvas.drawText("$dayNumber", cx, cy + numP.textSize * 0.35f, numP)
            if (i == peakIndex) {
                starP.textSize = cell * 0.22f
                canvas.drawText("★", cx, cy - innerR * 0.45f, starP)
            }
        }
        return bmp
    }

    /**
     * Month summary of square cells: each studied day is filled at one of 4 opacity levels of
     * the month's peak day and, when cells are large enough, carries its day number and total.
     * The best day takes a ★. The bitmap height is trimmed to the rows actually drawn.
     */
    fun drawMonthlyTotals(
        ctx: Context, wPx: Int, hPx: Int, data: WidgetDb.MonthlyData,
        theme: WidgetContract.WidgetTheme, startsOn: Int, density: Float,
    ): Bitmap {
        val res = LocaleHelper.localizedContext(ctx)
        val (w, h) = wPx.coerceAtLeast(1) to hPx.coerceAtLeast(1)
        // Empty months get a blank bitmap at the full requested size; only non-empty months are
        // trimmed.
        if (data.days.isEmpty()) return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val days = data.days
        val headerH = h * 0.12f
        val grid = w * 0.02f   // even margin so the square cells sit a touch in from each edge
        val off = (WidgetDb.dayOfWeek(days[0].date) - startsOn + 7) % 7
        val rows = ceil((off + days.size) / 7f).toInt().coerceAtLeast(1)
        // Square cells sized to both edges; the bitmap drops trailing vertical dead space.
        val cell = minOf((w - grid * 2) / 7f, (h - headerH - grid) / rows)
        val left = (w - cell * 7) / 2f
        // Example: 5 rows of 40 px with header 36 and margin 8 give 244 px, so a 300 px request
        // yields a 244 px bitmap; the result never exceeds h.
        val renderH = min(h, ceil(rows * cell + headerH + grid).toInt().coerceAtLeast(1))
        val bmp = Bitmap.createBitmap(w, renderH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Weekday names (rotated to the start day) in the top gutter
        val headerP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Header text size still uses the requested h, not renderH, so trimming doesn't change
            // header size.
            color = parse(theme.textSecondary); textSize = h * 0.05f; textAlign = Paint.Align.CENTER; isFakeBoldText = true
        }
        val totalsWeekdayNames = WidgetDb.narrowWeekdayNames(ctx, startsOn)
        for (i in 0 until 7) {
            canvas.drawText(totalsWeekdayNames[i], left + cell * i + cell / 2f, headerH * 0.75f, headerP)
        }
        val peak = days.maxOf { it.hours }
        // The star needs a peak of at least MIN_HOURS, matching the threshold below which cells
        // stay unfilled.
        val peakIndex = if (peak >= MIN_HOURS) days.indexOfFirst { it.hours == peak } else -1
        // Uses the caller's density; under 26dp there is room only for the day number.
        val bigNums = cell >= 26f * density   // numbers+hours inside only when cells allow

        val cubeP = Paint(Paint.ANTI_ALIAS_FLAG)
        val dayP = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
        val hoursP = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
        val starP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(AMBER); textAlign = Paint.Align.CENTER }
        days.forEachIndexed { i, d ->
            val dayNumber = i + 1
            val col = (i + off) % 7
            val row = (i + off) / 7
            val cx = col * cell + left
            val cy = row * cell + headerH
            val half = cell / 2f
            val midX = cx + half
            // Levels are relative to this month's peak, so the busiest day is always level 4.
            val lvl = totalsLevel(d.hours, peak)
            val fg = if (lvl > 0) {
                val fillColor = totalsFill(theme, lvl)
                cubeP.color = fillColor
                val m = cell * 0.06f; val r = cell * 0.18f
                canvas.drawRoundRect(RectF(cx + m, cy + m, cx + cell - m, cy + cell - m), r, r, cubeP)
                // White or dark text, whichever contrasts more with the fill as seen over the background.
                inkOn(flattenOn(fillColor, theme.bg))
            } else {
                parse(theme.textSecondary)
            }
            dayP.color = fg
            if (bigNums && lvl > 0) {
                dayP.textSize = cell * 0.26f
                canvas.drawText("$dayNumber", midX, cy + cell * 0.42f, dayP)
                // Alpha is set after the color because setting the color also sets alpha; the
                // other order would undo the 0xE6 fade.
                hoursP.color = fg; hoursP.alpha = 0xE6; hoursP.textSize = cell * 0.20f
                // Hours are turned back into whole seconds for hmShort, so fractions of a second
                // are dropped.
                canvas.drawText(hmShort(res, (d.hours * 3600f).toLong()), midX, cy + cell * 0.72f, hoursP)
            } else {
                dayP.textSize = cell * 0.30f
                canvas.drawText("$dayNumber", midX, cy + half + dayP.textSize * 0.35f, dayP)
            }
            if (i == peakIndex) {
                starP.textSize = cell * 0.2f
                // The star sits near the top-right of the cell, clear of the centered number and
                // total.
                canvas.drawText("★", cx + cell * 0.82f, cy + cell * 0.24f, starP)
            }
        }
        return bmp
    }

    /** Short month total label, formatted like the cell totals. */
    fun monthTotalLabel(ctx: Context, seconds: Long): String = hmShort(LocaleHelper.localizedContext(ctx), seconds)

    /**
     * Timeline strip: time axis along X and one row per subject along Y, blocks as rounded bars
     * on a neutral track, with a "now" marker when the current time is inside the window.
     * Subjects that do not fit are merged into one "+N" row.
     */
    fun drawTimeline(
        ctx: Context, wPx: Int, hPx: Int, data: WidgetDb.Timeline, nowMs: Long,
        theme: WidgetContract.WidgetTheme,
    ): Bitmap {
        // A localized Context is used for strings, so labels follow the app locale rather than the
        // system one.
        val res = LocaleHelper.localizedContext(ctx)
        val d = ctx.resources.displayMetrics.density
        val w = wPx.coerceAtLeast(1); val h = hPx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        when {
            // No blocks or no subjects: only a centered message is drawn.
            data.blocks.isEmpty() || data.subjects.isEmpty() -> {
                val emptyP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = parse(theme.textSecondary); textSize = 13f * d; textAlign = Paint.Align.CENTER; isFakeBoldText = true
                }
                canvas.drawText(res.getString(StringRes.NO_SESSIONS_TODAY), w / 2f, h / 2f + emptyP.textSize * 0.35f, emptyP)
            }
            else -> {
                // Window from the hour of the first block to the hour after the latest block (or
                // now), kept inside the day and at least 4 hours wide.
                val dayEnd = data.dayStartMs + 24 * 3_600_000L
                // latestEnd scans every block, while t0 below takes the first block's start as
                // given.
                val latestEnd = data.blocks.maxOf { it.endMs }
                var t0 = maxOf(floorHour(data.blocks.first().startMs), data.dayStartMs)
                // nowMs is capped at the day's end, and 1 ms is taken off before flooring so an
                // end exactly on the hour isn't pushed a further hour: an end at 11:00 gives t1 =
                // 11:00, an end at 11:10 gives 12:00.
                var t1 = minOf(floorHour(max(latestEnd, nowMs.coerceAtMost(dayEnd)) - 1) + 3_600_000L, dayEnd)
                val minWindow = 4 * 3_600_000L
                // Widening moves the start back first, then the end forward if the start hits the
                // day's start. Example: 9:00–12:00 is 3h, so t0 becomes 8:00.
                if (t1 - t0 < minWindow) t0 = maxOf(t1 - minWindow, data.dayStartMs)
                if (t1 - t0 < minWindow) t1 = minOf(t0 + minWindow, dayEnd)
                // The 1h floor guards the divisions in xOf and pxPerHour against a zero-width
                // window.
                val span = (t1 - t0).coerceAtLeast(3_600_000L).toFloat()

                val tickP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = parse(theme.textSecondary); textSize = 11f * d; isFakeBoldText = true; textAlign = Paint.Align.CENTER
                }
                val axisH = tickP.textSize + 8f * d
                // Leaves 8dp above for the now dot and the axis band below for hour labels; never
                // under 1 px.
                val plotH = (h - 8f * d - axisH).coerceAtLeast(1f)
                // Cap the visible row count by density, then merge whatever is left into one
                // labeled "+N" remainder row.
                val maxRows = (plotH / (20f * d)).toInt().coerceAtLeast(1)
                data class Row(val keys: Set<String>, val name: String, val seconds: Long, val color: String)
                // With one row allowed and several subjects, take(0) shows none and every subject
                // lands in the remainder row.
                val allFit = data.subjects.size <= maxRows
                val rows: List<Row> = if (allFit) {
                    data.subjects.map { Row(setOf(it.key), it.name, it.seconds, it.color) }
                } else {
                    val shown = data.subjects.take(maxRows - 1)
                    val rest = data.subjects.drop(maxRows - 1)
                    shown.map { Row(setOf(it.key), it.name, it.seconds, it.color) } +
                        Row(rest.map { it.key }.toSet(), res.getString(StringRes.MORE_COUNT, rest.size), rest.sumOf { it.seconds }, theme.textSecondary)
                }
                // Rows share the plot height but are capped at 40dp, so few subjects don't get
                // oversized bars.
                val rowH = (plotH / rows.size).coerceAtMost(40f * d)
                // At 30dp or more the total goes on its own line under the name; otherwise it
                // follows the name inline.
                val twoLines = rowH >= 30f * d
                // Centers rows plus the top gap and axis band vertically when the 40dp cap leaves
                // spare height.
                val top = (h - (rows.size * rowH + 8f * d + axisH)) / 2f + 8f * d
                val bottom = top + rows.size * rowH

                val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = parse(theme.text); textSize = 12f * d; isFakeBoldText = true
                }
                val durP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parse(theme.textSecondary); textSize = 11f * d }
                // The label column has one width for all rows, measured from the widest row and
                // kept between 28% and 38% of the card; the rest of the width is the plot.
                val dotR = 3.5f * d; val gap = 6f * d
                val edge = 2f * d
                // Must match the text drawn later: two-line rows take the wider of name and total,
                // inline rows take their sum with a separating space.
                fun rowLabelW(r: Row): Float {
                    val dur = hmShort(res, r.seconds)
                    val nm = nameP.measureText(r.name)
                    return if (twoLines) maxOf(nm, durP.measureText(dur))
                    else nm + durP.measureText(" $dur")   // inline mode stamps the time after the title
                }
                var labelW = rowLabelW(rows.first())
                for (i in 1 until rows.size) labelW = max(labelW, rowLabelW(rows[i]))
                val plotGap = 10f * d; val card = w.toFloat()
                // Example: a 400 px card keeps the label column between 112 and 152 px whatever
                // the measured text, so long names get ellipsized rather than squeezing the plot.
                val labelRight = (edge + dotR * 2f + gap + labelW + plotGap).coerceIn(card * 0.28f, card * 0.38f)
                val plotLeft: Float; val plotRight: Float
                // In right-to-left locales the label column moves to the right edge and the plot
                // to the left.
                val isRtl = TextUtils.getLayoutDirectionFromLocale(LocaleHelper.currentLocale(res)) ==
                    View.LAYOUT_DIRECTION_RTL
                if (isRtl) {
                    plotLeft = edge
                    plotRight = card - labelRight
                } else {
                    plotLeft = labelRight; plotRight = card - edge
                }

                // Hour ticks: the label step is the smallest of 1/2/3/4/6/12 hours that leaves
                // room for the widest label; gridlines are drawn only where a label fits.
                val is24h = android.text.format.DateFormat.is24HourFormat(ctx)
                val fmtLocale = LocaleHelper.currentLocale(ctx)
                val skeleton = if (is24h) "HH" else "ha"
                // Picks a locale-appropriate hour-only pattern for the 12- or 24-hour setting; no
                // minutes are shown.
                val axisFmt = SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(fmtLocale, skeleton), fmtLocale)
                val ticks = ArrayList<Long>()
                var hourCursor = t0
                // One candidate tick per hour from t0 to t1 inclusive; t0 is on an hour except
                // when the day's start is not.
                while (hourCursor <= t1) { ticks.add(hourCursor); hourCursor += 3_600_000L }
                // Widest label over all candidate ticks, so the chosen step suits every label.
                val maxTickLabelW = ticks.drop(1).fold(tickP.measureText(axisFmt.format(Date(ticks.first())))) { acc, tk -> max(acc, tickP.measureText(axisFmt.format(Date(tk)))) }
                val pxPerHour = (plotRight - plotLeft) / (span / 3_600_000L)
                // Needs 1.5 label widths per step. Example: 60 px per hour and 30 px labels give
                // step 1; at 20 px per hour, step 3. If even 12h fails, 12 is still used.
                val stepHours = listOf(1, 2, 3, 4, 6, 12).firstOrNull { it * pxPerHour >= maxTickLabelW * 1.5f } ?: 12
                val gridP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorA(theme.border, 0x50); strokeWidth = d }
                val tickY = bottom + 4f * d + tickP.textSize
                var prevTickRight = -Float.MAX_VALUE
                ticks.forEach { tk ->
                    val cal = Calendar.getInstance().apply { timeInMillis = tk }
                    // Ticks are picked by hour of day, so a 3h step labels 0, 3, 6 … rather than
                    // counting from t0.
                    if (cal.get(Calendar.HOUR_OF_DAY) % stepHours != 0) return@forEach
                    val x = xOf(plotLeft, plotRight, tk, t0, span)
                    val label = axisFmt.format(Date(tk))
                    val half = tickP.measureText(label) / 2f
                    // Labels near the ends are pushed inward to stay inside the plot; the gridline
                    // still stays at the true x.
                    val labelX = x.coerceIn(plotLeft + half, plotRight - half)
                    // A label that would come within 4dp of the previous one is skipped with its
                    // gridline.
                    if (labelX - half < prevTickRight + 4f * d) return@forEach
                    // Gridline spans the rows; the label sits below it.
                    canvas.drawLine(x, top, x, bottom, gridP)
                    canvas.drawText(label, labelX, tickY, tickP)
                    prevTickRight = labelX + half
                }

                val trackP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorA(theme.border, 0x26) }
                val blockP = Paint(Paint.ANTI_ALIAS_FLAG)
                val dotP = Paint(Paint.ANTI_ALIAS_FLAG)
                // Bars take 60% of the row height; their corner radius is capped at half that.
                val trackR = min(6f * d, 0.3f * rowH)
                val barHalf = 0.6f * rowH / 2f
                val blockRadius = min(4f * d, barHalf)
                rows.forEachIndexed { i, row ->
                    val rTop = top + i * rowH; val cy = rTop + rowH / 2f
                    // Each row's full-width track is inset by 2dp top and bottom so adjacent rows
                    // stay apart.
                    canvas.drawRoundRect(RectF(plotLeft, rTop + edge, plotRight, rTop + rowH - edge), trackR, trackR, trackP)
                    blockP.color = parse(row.color)
                    // Only blocks overlapping [t0, t1) are drawn; xOf pins parts outside the
                    // window to the plot edges.
                    data.blocks.filter { it.subject in row.keys && it.endMs > t0 && it.startMs < t1 }.forEach { b ->
                        val x1 = xOf(plotLeft, plotRight, b.startMs, t0, span)
                        val x2 = xOf(plotLeft, plotRight, b.endMs, t0, span)
                        // At least 5dp wide so even a very short block stays visible.
                        val minWidth = 5f * d
                        // A block narrower than the minimum grows leftward from its end, but never
                        // past plotLeft.
                        val left = minOf(x1, x2 - minWidth).coerceAtLeast(plotLeft)
                        // The right edge is pushed out when the left edge was clamped, so the
                        // minimum width still holds.
                        val right = x2.coerceAtLeast(left + minWidth)
                        canvas.drawRoundRect(RectF(left, cy - barHalf, right, cy + barHalf), blockRadius, blockRadius, blockP)
                    }
                    dotP.color = parse(row.color)
                    // Label column: color dot, name and total (below the name, or inline after it).
                    val totalStr = hmShort(res, row.seconds)
                    // Width left for the name after the edge inset, dot, gap and plot gap.
                    val nameBudget = labelRight - edge - dotR * 2f - gap - plotGap
                    val dotCx = if (isRtl) card - edge - dotR else edge + dotR
                    val textX = if (isRtl) dotCx - dotR - gap else dotCx + dotR + gap
                    nameP.textAlign = if (isRtl) Paint.Align.RIGHT else Paint.Align.LEFT
                    durP.textAlign = nameP.textAlign
                    if (twoLines) {
                        val nameY = cy - d * 1.5f
                        canvas.drawCircle(dotCx, nameY - nameP.textSize * 0.35f, dotR, dotP)
                        canvas.drawText(ellipsize(row.name, nameBudget, nameP), textX, nameY, nameP)
                        canvas.drawText(totalStr, textX, nameY + durP.textSize + edge, durP)
                    } else {
                        val by = cy + nameP.textSize * 0.35f
                        canvas.drawCircle(dotCx, cy, dotR, dotP)
                        val sep = if (isRtl) "$totalStr " else " $totalStr"
                        // The inline total is measured first and reserved, so only the name is
                        // ellipsized and the time always stays whole.
                        val name = ellipsize(row.name, nameBudget - durP.measureText(sep), nameP)
                        val nameW = nameP.measureText(name)
                        canvas.drawText(name, textX, by, nameP)
                        // In RTL the separator text is right-aligned and placed left of the name;
                        // in LTR it starts after the name.
                        canvas.drawText(sep, if (isRtl) textX - nameW else textX + nameW, by, durP)
                    }
                }
                // "Now" marker: accent line with a dot above it, only inside the visible window.
                if (t0 <= nowMs && nowMs <= t1) {
                    val nowX = xOf(plotLeft, plotRight, nowMs, t0, span)
                    val nowP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = parse(theme.accent); strokeWidth = edge }
                    canvas.drawLine(nowX, top, nowX, bottom, nowP)
                    // The dot uses the same Paint as the line; its default fill style makes it a
                    // solid disc.
                    canvas.drawCircle(nowX, top - 4f * d, 3f * d, nowP)
                }
            }
        }
        return bmp
    }

    /**
     * Floors to the start of the hour in the default time zone, so windows and ticks follow local
     * clock hours.
     */
    private fun floorHour(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun xOf(left: Float, right: Float, ms: Long, start: Long, span: Float): Float {
        // Times outside the window are clamped to the plot edges, so no mark is drawn outside the
        // plot.
        val ratio = ((ms - start) / span).coerceIn(0f, 1f)
        return left + ratio * (right - left)
    }

    /** Hours and minutes, e.g. for the donut center and the goal ring. */
    private fun hm(res: Context, seconds: Long): String =
        res.getString(StringRes.HOURS_MINUTES, (seconds / 3600).toInt(), (seconds % 3600 / 60).toInt())

    /** Like [hm], but minutes only when under an hour. */
    private fun hmShort(res: Context, s: Long): String {
        val hours = (s / 3600).toInt()
        val minutes = (s % 3600 / 60).toInt()
        return if (hours > 0) {
            res.getString(StringRes.HOURS_MINUTES, hours, minutes)
        } else {
            res.getString(StringRes.MINUTES, minutes)
        }
    }

    /**
     * Drops one character at a time until text plus "…" fits; a budget of 0 or less returns an
     * empty string, and if no prefix fits, "…" is returned alone even when it is wider than maxW.
     */
    private fun ellipsize(text: String, maxW: Float, p: Paint): String {
        if (maxW <= 0f) return ""
        if (p.measureText(text) <= maxW) return text
        var s = text
        while (s.isNotEmpty() && p.measureText("$s…") > maxW) s = s.dropLast(1)
        return if (s.isEmpty()) "…" else "$s…"
    }

    /** Today's subject donut with a legend beside it (wide) or below it (tall); shows an
     *  empty ring with a message when nothing was studied. */
    fun drawDailyDonut(
        ctx: Context, wPx: Int, hPx: Int, slices: List<WidgetDb.SubjectSlice>, totalSec: Long,
        theme: WidgetContract.WidgetTheme,
    ): Bitmap {
        val res = LocaleHelper.localizedContext(ctx)
        val w = wPx.coerceAtLeast(1)
        val h = hPx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Both a positive total and at least one slice are needed; otherwise the empty ring and
        // message are drawn.
        if (totalSec > 0L && slices.isNotEmpty()) {
            val margin = min(w, h) * 0.06f
            val ringD: Float; val ringCx: Float; val ringCy: Float
            val legendX: Float; val legendTop: Float; val legendW: Float; val legendBottom: Float
            // Wide example: 400×200 gives margin 12, ringD = min(176, 200) = 176, ringCx = 100,
            // legendX = 200, legendW = 188.
            if (w >= h) {
                // Wide: ring on the left, legend to its right.
                ringD = min(h - 2f * margin, 0.5f * w)
                val half = ringD / 2f
                ringCx = margin + half
                legendX = half + ringCx + margin
                legendW = w - legendX - margin
                legendBottom = h - margin
                ringCy = h / 2f
                legendTop = margin
            } else {
                // Tall: ring on top, legend below it.
                legendW = w - 2f * margin
                // Tall layout caps the ring at 56% of the height so the legend below keeps room.
                ringD = min(legendW, 0.56f * h)
                val half = ringD / 2f
                ringCy = margin + half
                ringCx = w / 2f
                legendBottom = h - margin
                legendTop = half + ringCy + margin
                legendX = margin
            }
            // The radius is 92% of half the ring box, leaving room for half the stroke so the ring
            // isn't clipped.
            drawDonutInto(res, canvas, ringCx, ringCy, ringD / 2f * 0.92f, slices, totalSec, theme)
            // The legend is skipped when it would be under 16% of the width or 12% of the height,
            // leaving the donut alone.
            if (legendW > w * 0.16f) {
                val legendH = legendBottom - legendTop
                if (legendH > h * 0.12f) {
                    drawLegend(res, canvas, slices, totalSec, legendX, legendTop, legendW, legendH, theme)
                }
            }
            return bmp
        }
        val hF = h.toFloat()
        val textSize = 0.09f * hF
        val footer = textSize * 2f
        val wF = w.toFloat()
        val ringArea = hF - footer
        // Empty state: the ring is sized to the smaller of width and the area above the footer
        // text.
        val ringR = min(0.28f * wF, 0.36f * ringArea)
        val cx = wF / 2f
        val ringP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 0.2f * ringR; color = parse(theme.surface)
        }
        canvas.drawCircle(cx, ringArea / 2f, ringR, ringP)
        val textP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.textSecondary); textAlign = Paint.Align.CENTER; isFakeBoldText = true
            this.textSize = textSize
        }
        canvas.drawText(res.getString(StringRes.NO_SESSIONS_TODAY), cx, hF - footer / 2f + textSize * 0.35f, textP)
        return bmp
    }

    /**
     * Subject donut: each segment's sweep is its share of the day's total, drawn in the
     * subject color with round caps and a gap between segments; the total time sits in the hole.
     */
    private fun drawDonutInto(
        res: Context, canvas: Canvas, cx: Float, cy: Float, r: Float,
        segments: List<WidgetDb.SubjectSlice>, total: Long,
        theme: WidgetContract.WidgetTheme,
    ) {
        val stroke = r * 0.22f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        // Gap in degrees between segments, wide enough to clear the round caps.
        val gap = if (segments.size > 1) (4f * r / 81f + stroke) / r * 57.295776f else 0f
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
        }
        var start = -90f
        segments.forEach { s ->
            val sweep = s.seconds.toFloat() / total * 360f
            p.color = parse(s.color)
            // Half the gap is taken from each side of every segment; sweeps smaller than the gap
            // are kept at 0.01° so the round cap still shows as a dot.
            canvas.drawArc(oval, start + gap / 2f, (sweep - gap).coerceAtLeast(0.01f), false, p)
            start += sweep
        }
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.text); textAlign = Paint.Align.CENTER; isFakeBoldText = true
            textSize = r * 0.34f
        }.let { canvas.drawText(hm(res, total), cx, cy + it.textSize * 0.1f, it) }
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.textSecondary); textAlign = Paint.Align.CENTER; isFakeBoldText = true
            textSize = r * 0.18f
        }.let { canvas.drawText(res.getString(StringRes.TODAY), cx, cy + r * 0.46f, it) }
    }

    /**
     * Donut legend (dot · name · %), vertically centered in its area. When not every slice
     * fits, the last row becomes a "+N" line for the remaining subjects.
     */
    private fun drawLegend(
        res: Context, canvas: Canvas,
        segments: List<WidgetDb.SubjectSlice>, total: Long,
        x: Float, y: Float, w: Float, h: Float,
        theme: WidgetContract.WidgetTheme,
    ) {
        // Text size is 13..28 px. Example: h 200 and w 188 give min(40, 33.8) = 28 px, rows of
        // 47.6 px and room for 4 rows.
        val textSize = min(h / 5f, w * 0.18f).coerceIn(13f, 28f)
        val rowH = textSize * 1.7f
        val fit = max(1, (h / rowH).toInt())
        val showAll = segments.size <= fit
        // When slices overflow, one row is given up to the "+N" line. Example: 6 slices and 4 rows
        // show 3 plus "+3"; at least one slice always shows.
        val shown = if (showAll) segments.size else max(1, fit - 1)
        val contentH = (shown + if (showAll) 0 else 1) * rowH
        // The row block is centered vertically; if the content is taller than the area it starts
        // at the top.
        val firstY = y + max(0f, (h - contentH) / 2f)
        val dotR = textSize * 0.42f
        val pad = textSize * 0.5f
        val rtl = TextUtils.getLayoutDirectionFromLocale(LocaleHelper.currentLocale(res)) == View.LAYOUT_DIRECTION_RTL
        val nameAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        val percentAlign = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
        // Dot and name start at the leading edge and the percentage sits at the trailing edge; dir
        // flips the offsets for RTL.
        val dotX = if (rtl) x + w else x
        val textX = if (rtl) x else x + w
        val dir = if (rtl) -1f else 1f
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.text); this.textSize = textSize; isFakeBoldText = true; textAlign = nameAlign
        }
        val pctPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.textSecondary); this.textSize = textSize; isFakeBoldText = true; textAlign = percentAlign
        }
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val nameOffset = dotR * 2f + pad
        for (i in 0 until shown) {
            val s = segments[i]
            val centerY = firstY + i * rowH + rowH / 2f
            dotPaint.color = parse(s.color)
            canvas.drawCircle(dir * dotR + dotX, centerY, dotR, dotPaint)
            // Each share is rounded on its own, so the shown percentages may not add up to exactly
            // 100.
            val pct = "${(s.seconds * 100f / total).roundToInt()}%"
            val pctW = pctPaint.measureText(pct)
            val tY = centerY + textSize * 0.35f
            canvas.drawText(pct, textX, tY, pctPaint)
            canvas.drawText(
                ellipsize(s.name, w - nameOffset - pctW - pad, namePaint),
                dotX + dir * nameOffset, tY, namePaint,
            )
        }
        if (!showAll) {
            val morePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = parse(theme.textSecondary); this.textSize = 0.92f * textSize; textAlign = nameAlign
            }
            canvas.drawText(
                res.getString(StringRes.MORE_COUNT, segments.size - shown),
                dotX + dir * (dotR * 2f + pad), firstY + rowH * shown + rowH / 2f + textSize * 0.35f, morePaint,
            )
        }
    }

    /** Daily goal ring with percentage, studied/goal time and the streak below; rest days
     *  show a muted full ring instead of progress. */
    fun drawGoalRing(
        ctx: Context, wPx: Int, hPx: Int, ratio: Float, todaySec: Long, goalHours: Float,
        streak: Int, theme: WidgetContract.WidgetTheme, isRest: Boolean = false,
    ): Bitmap {
        val res = LocaleHelper.localizedContext(ctx)
        val w = wPx.coerceAtLeast(1)
        val h = hPx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val hF = h.toFloat()
        val footer = 0.16f * hF
        val wF = w.toFloat()
        val cx = wF / 2f
        val ringArea = hF - footer
        val cy = ringArea / 2f
        // Radius is 82% of half the smaller of width and ring area, so the ring and its stroke
        // stay inside the area above the footer.
        val radius = min(wF, ringArea) / 2f * 0.82f
        val stroke = 0.17f * radius
        val trackP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = stroke; color = colorA(theme.border, 102)
        }
        canvas.drawCircle(cx, cy, radius, trackP)
        // Rest days ignore ratio and draw a muted full ring over the track.
        if (isRest) {
            val restP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = stroke; color = colorA(theme.textSecondary, 89)
            }
            canvas.drawCircle(cx, cy, radius, restP)
        } else if (ratio > 0f) {
            val arcP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = stroke; color = parse(theme.accent); strokeCap = Paint.Cap.ROUND
            }
            // Progress starts at twelve o'clock and is clamped to one full turn, so a ratio over 1
            // shows a closed ring and 100%.
            canvas.drawArc(RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90f,
                ratio.coerceIn(0f, 1f) * 360f, false, arcP)
        }
        val centerP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.text); textAlign = Paint.Align.CENTER; isFakeBoldText = true
            textSize = 0.52f * radius
        }
        if (isRest) {
            centerP.textSize = 0.34f * radius
            centerP.color = parse(theme.textSecondary)
        }
        canvas.drawText(
            if (isRest) res.getString(StringRes.REST_DAY) else "${(ratio.coerceIn(0f, 1f) * 100).toInt()}%",
            cx, cy + centerP.textSize * 0.36f, centerP,
        )
        val subP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = parse(theme.textSecondary); textAlign = Paint.Align.CENTER; isFakeBoldText = true
            textSize = 0.22f * radius
        }
        val goalText = res.getString(
            StringRes.GOAL_HOURS,
            if (goalHours % 1f == 0f) goalHours.toInt().toString() else goalHours.toString(),
        )
        canvas.drawText(
            if (isRest) res.getString(StringRes.REST_STUDIED, hm(res, todaySec)) else hm(res, todaySec) + " / " + goalText,
            cx, cy + radius * 0.5f, subP,
        )
        val streakP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(AMBER); textAlign = Paint.Align.CENTER; isFakeBoldText = true
            textSize = footer * 0.5f
        }
        // The plural form is chosen by the streak count, which is also passed as the format
        // argument.
        canvas.drawText(res.resources.getQuantityString(PluralsRes.STREAK_DAYS, streak, streak), cx,
            hF - footer * 0.32f, streakP)
        return bmp
    }

    /** The opaque color an alpha fill shows over the background [bgHex]. */
    private fun flattenOn(fg: Int, bgHex: String): Int {
        // Compositing example: fg alpha 0x73 (about 0.45) with fg channel 200 over bg channel 0
        // gives about 90.
        val a = Color.alpha(fg) / 255f
        // A fully opaque fill needs no blending; the alpha byte is forced to 0xFF.
        if (a >= 1f) return fg or 0xFF000000.toInt()
        val bg = parse(bgHex)
        fun mix(fgChannel: Int, bgChannel: Int): Int =
            (bgChannel + (fgChannel - bgChannel) * a).roundToInt().coerceIn(0, 255)
        return Color.rgb(
            mix(Color.red(fg), Color.red(bg)), mix(Color.green(fg), Color.green(bg)), mix(Color.blue(fg), Color.blue(bg)),
        )
    }

    /**
     * Picks the ink with the higher contrast ratio against bgColor; a tie goes to white.
     */
    private fun inkOn(bgColor: Int): Int {
        val dark = Color.parseColor("#202020")
        return if (contrastRatio(Color.WHITE, bgColor) >= contrastRatio(dark, bgColor)) Color.WHITE else dark
    }

    private fun contrastRatio(l: Int, d: Int): Float {
        val ll = relativeLuminance(l); val dl = relativeLuminance(d)
        // Ratio of the lighter to the darker luminance, each offset by 0.05; the order of the
        // arguments doesn't matter and the result runs from 1 to 21.
        return (max(ll, dl) + 0.05f) / (min(ll, dl) + 0.05f)
    }

    private fun relativeLuminance(color: Int): Float {
        fun ch(v: Int): Float {
            val c = v / 255f
            // Converts an sRGB channel to linear light, linear below the small threshold and a 2.4
            // power curve above it.
            return if (c <= 0.03928f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
        }
        // Weights the linear channels by how bright each looks, green most and blue least, giving
        // 0 for black and 1 for white.
        return .2126f * ch(Color.red(color)) + .7152f * ch(Color.green(color)) + .0722f * ch(Color.blue(color))
    }

}
