/*
 * Drives StudytrackWidgetModule's app-level functions through ModuleHost under Robolectric. These
 * cover the launcher app list, app blocker state, settings screens, app language, reload and
 * widget events. Each test seeds the shadow package manager, Settings.Secure or BlockerPrefs,
 * calls a module function by name, and checks the return value or the activities and broadcasts
 * the context recorded. ReactHostContext gives reloadApp an application context that exposes
 * getReactHost, backed by FakeReactHost, so the test can read the reload reason.
 */
package app.brarolix

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import app.blocker.BlockerPrefs
import com.solvalix.StudyTrack.widget.QuoteWidgetProvider
import i18n.LocaleHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Records the reason of the last reload call. It stays null until reload runs.
 */
class FakeReactHost {
    var reloadedFor: String? = null

    fun reload(reason: String) {
        reloadedFor = reason
    }
}

/**
 * getApplicationContext returns this wrapper itself, so code that goes from the context to its
 * application context still reaches the same host.
 */
class ReactHostContext(base: Context) : ContextWrapper(base) {
    val host = FakeReactHost()

    fun getReactHost() = host

    override fun getApplicationContext() = this
}

@RunWith(RobolectricTestRunner::class)
class ModuleAppTest : ModuleTestBase() {
    /**
     * Registers a resolve result for the MAIN/LAUNCHER intent whose activity belongs to pkg and
     * whose label is label.
     */
    private fun launchable(pkg: String, label: String) = shadowOf(ctx.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                name = "$pkg.Main"
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
            nonLocalizedLabel = label
        },
    )

    @Test
    fun launchableAppsLeaveOutToolsSelfAndKeyboardSortedByLabel() {
        // Expected outcome: Settings, the app's own package and the default input method's package
        // (org.keys, set below) are left out. The rest is ordered by label without regard to case,
        // so "atlas" comes before "Notes".
        launchable("org.notes", "Notes")
        launchable("org.atlas", "atlas")
        launchable("com.android.settings", "Settings")
        launchable("org.keys", "Keys")
        launchable(ctx.packageName, "StudyTrack")
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "org.keys/.Ime")
        // The app list comes back as a JSON array string of objects with "package" and "label".
        val apps = JSONArray(host.callAsync("getLaunchableApps").value as String)
        assertEquals(listOf("org.atlas", "org.notes"), (0 until apps.length()).map { apps.getJSONObject(it).getString("package") })
        assertEquals("atlas", apps.getJSONObject(0).getString("label"))
    }

    @Test
    fun blockerStateReflectsSettingsAttemptsAndServices() {
        // Enables the blocker with a JSON list of package names. The state read back returns that
        // list as the same string.
        call("setAppBlocker", true, """["org.games"]""")
        call("setSilenceNotifications", true)
        BlockerPrefs.instance.incrementBlockedAttempts(ctx)
        // Listing AppBlockerService's flattened component among the enabled accessibility services
        // is what makes serviceEnabled read true.
        Settings.Secure.putString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(ctx.packageName, "com.solvalix.StudyTrack.blocker.AppBlockerService").flattenToString(),
        )
        // attempts is compared as 1.0, so the count comes back as a Double.
        // notificationAccessEnabled stays false because no listener access was granted.
        val expected = mapOf(
            "enabled" to true, "serviceEnabled" to true, "apps" to """["org.games"]""", "attempts" to 1.0,
            "silenceNotifications" to true, "notificationAccessEnabled" to false,
        )
        assertEquals(expected, call("getAppBlockerState"))
    }

    @Test
    fun settingsScreensOpen() {
        call("openAccessibilitySettings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
        call("openNotificationAccessSettings")
        val detail = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, detail.action)
        // The detail screen is opened for the NotificationHoldService component, passed as a
        // flattened name in the extra.
        assertTrue(detail.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME)!!.endsWith("NotificationHoldService"))
    }

    @Test
    fun appLanguageAppliesAndRebuildsWidgetsOnlyOnChange() {
        // A placed quote widget gives the language change a provider to send a soft update to.
        bind(1, QuoteWidgetProvider::class.java)
        call("setAppLanguage", "de")
        assertEquals("de", LocaleHelper.currentLocale(ctx).language)
        assertEquals(listOf(QuoteWidgetProvider::class.java.name), softUpdates())
        // Setting the same language again sends no further update, so the count stays at one.
        call("setAppLanguage", "de")
        assertEquals(1, softUpdates().size)
    }

    @Test
    fun reloadAppReloadsTheReactHost() {
        val app = ReactHostContext(ctx)
        // Swapping in the wrapper lets reloadApp find getReactHost through the application
        // context.
        host.setContext(app)
        call("reloadApp")
        // The reload runs as posted main-looper work, so the looper must be idled before the
        // reason is set.
        idle()
        assertEquals("layout direction changed", app.host.reloadedFor)
    }

    @Test
    fun widgetEventsReachJsWhileObserving() {
        // Widget events reach the host only between startObserving and stopObserving.
        host.startObserving()
        call("pomodoro", "start", """{"subject":"Math"}""")
        idle()
        val start = events("onWidgetAction").first { it["action"] == "start" }
        // A start issued from JS reports origin "app" and pomoCause "cycle" along with the
        // subject.
        assertEquals(listOf("Math", "app", "cycle"), listOf(start["subject"], start["origin"], start["pomoCause"]))
        host.stopObserving()
        val seen = host.events.size
        // A widget event broadcast after stopObserving must add no events to the host.
        ctx.sendBroadcast(Intent("com.example.StudyTrack.WIDGET_EVENT").setPackage(ctx.packageName))
        idle()
        assertEquals(seen, host.events.size)
    }
}
