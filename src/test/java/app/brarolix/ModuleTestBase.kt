/*
 * Shared setup for the module tests. Before each test a fresh ModuleHost wraps a new
 * StudytrackWidgetModule bound to the Robolectric application. Helpers call functions by name, run
 * queued main-looper work, filter emitted events and list widget providers that got a soft update
 * broadcast.
 */
package app.brarolix

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import expo.modules.kotlin.ModuleHost
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs StudytrackWidgetModule through the Expo host stand-in, as the JS app does. */
abstract class ModuleTestBase {
    val ctx: Application = RuntimeEnvironment.getApplication()
    lateinit var host: ModuleHost

    @Before
    fun setUpHost() {
        host = ModuleHost(StudytrackWidgetModule())
        host.setContext(ctx)
    }

    /**
     * The varargs become the positional argument list, in the order the module function declares
     * them.
     */
    fun call(name: String, vararg args: Any?): Any? = host.call(name, args.toList())

    /**
     * Runs every task queued on the main looper. Calls whose effects are posted need this before
     * their results are checked.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Host events are (name, payload) pairs. This returns the payloads for one name, in the order
     * they were emitted.
     */
    fun events(name: String) = host.events.filter { it.first == name }.map { it.second }

    /**
     * Drops each item equal to the one before it, for example [true, true, false] becomes [true,
     * false].
     */
    fun <T> List<T>.distinctConsecutive() = filterIndexed { i, v -> i == 0 || this[i - 1] != v }

    /**
     * Binds the id to the provider, so the widget manager reports a placed widget for it.
     */
    fun bind(id: Int, provider: Class<*>) =
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(id, ComponentName(ctx, provider))

    /** Providers that got a soft update broadcast. */
    fun softUpdates() = shadowOf(ctx).broadcastIntents
        .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.getBooleanExtra("studytrack_soft", false) }
        .map { it.component!!.className }
}
