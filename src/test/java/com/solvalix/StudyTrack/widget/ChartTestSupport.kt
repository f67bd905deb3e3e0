package com.solvalix.StudyTrack.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Shared set-up of the chart/goal/quote tests: the app DB from the schema file, and placed widgets. */
object ChartTestSupport {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Creates files/SQLite/StudyTrack.db from studytrack_schema.sql and runs [sql] (with [args] per row). */
    fun db(vararg rows: Pair<String, Array<Any?>>) {
        val f = File(ctx.filesDir, "SQLite/StudyTrack.db").apply { parentFile!!.mkdirs() }
        val schema = javaClass.classLoader!!.getResource("studytrack_schema.sql")!!.readText()
            .lines().map { it.substringBefore("--") }.joinToString("\n")
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            schema.split(';').filter { it.isNotBlank() }.forEach { db.execSQL(it) }
            rows.forEach { (sql, args) -> db.execSQL(sql, args) }
        }
    }

    fun session(date: String, sec: Long, start: Long? = null, subject: String = "Math") =
        "INSERT INTO sessions (subject, date, start_time, end_time, duration) VALUES (?, ?, ?, NULL, ?)" to
            arrayOf<Any?>(subject, date, start, sec)

    fun today(): String = WidgetDb.keyOf(WidgetDb.todayStudyCal(ctx))

    /** Binds [id] to [provider], delivers onUpdate and returns the applied view. */
    fun place(id: Int, provider: AppWidgetProvider): View {
        val mgr = AppWidgetManager.getInstance(ctx)
        shadowOf(mgr).bindAppWidgetId(id, ComponentName(ctx, provider.javaClass))
        provider.onUpdate(ctx, mgr, intArrayOf(id))
        return view(id)
    }

    fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)
}
