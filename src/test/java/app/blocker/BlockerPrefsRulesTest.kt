/*
 * Checks BlockerPrefs against values written straight into shared preferences under Robolectric.
 * Session fields go in through WidgetContract.put, and blocker settings go into the
 * "studytrack_blocker" file. The getters are then read back. Within a test each blocker() or
 * session() call overwrites only the keys it names, so later checks build on earlier writes and
 * the order of calls matters.
 */
package app.blocker

import android.app.Application
import android.content.Context
import com.solvalix.StudyTrack.widget.WidgetContract
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BlockerPrefs' rules: session time, when to block, held notification keys. */
@RunWith(RobolectricTestRunner::class)
class BlockerPrefsRulesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * The shared BlockerPrefs instance. Every call gets ctx passed in, so all reads go to the same
     * Robolectric application preferences.
     */
    private val prefs = BlockerPrefs.instance

    /**
     * Every value is stored as a string, even flags like "true", so these tests cover how
     * BlockerPrefs parses text. apply() updates the in-memory copy at once, so the next read in
     * the same test already sees it.
     */
    private fun blocker(vararg pairs: Pair<String, String>) {
        val e = ctx.getSharedPreferences("studytrack_blocker", Context.MODE_PRIVATE).edit()
        pairs.forEach { e.putString(it.first, it.second) }
        e.apply()
    }

    /**
     * startEpochMs is set to now minus startAgoMs, or to 0 when startAgoMs is not positive. For
     * example, startAgoMs 60_000 with baseMs 30_000 describes a session 90_000 ms in.
     */
    private fun session(startAgoMs: Long, baseMs: Long, targetMs: Long, paused: Boolean = false) =
        WidgetContract.put(
            ctx, "isRunning" to "true", "paused" to paused.toString(), "baseElapsedMs" to baseMs,
            "startEpochMs" to (if (startAgoMs > 0) System.currentTimeMillis() - startAgoMs else 0L), "targetMs" to targetMs,
        )

    @Test
    fun elapsedAndRemainingTime() {
        session(startAgoMs = 60_000, baseMs = 30_000, targetMs = 120_000)
        // The 2_000 ms tolerance covers the clock moving between put and read. Elapsed is 30_000 +
        // 60_000 = 90_000, and remaining is 120_000 − 90_000 = 30_000.
        assertEquals(90_000.0, prefs.getElapsedMs(ctx).toDouble(), 2_000.0)
        assertEquals(30_000.0, prefs.getRemainingMs(ctx).toDouble(), 2_000.0)
        // Paused: only the stored base counts.
        session(startAgoMs = 60_000, baseMs = 30_000, targetMs = 120_000, paused = true)
        // While paused the values are exact, because the wall clock no longer enters: remaining is
        // 120_000 − 30_000 = 90_000.
        assertEquals(30_000L, prefs.getElapsedMs(ctx))
        assertEquals(90_000L, prefs.getRemainingMs(ctx))
        // Past the target: nothing left (not -1), and blocking is over.
        session(startAgoMs = 200_000, baseMs = 0, targetMs = 120_000)
        assertEquals(0L, prefs.getRemainingMs(ctx))
        assertFalse(prefs.isBlockingActive(ctx))
        // No target: -1, and blocking lasts while the session runs.
        session(startAgoMs = 200_000, baseMs = 0, targetMs = 0)
        assertEquals(-1L, prefs.getRemainingMs(ctx))
        assertTrue(prefs.isBlockingActive(ctx))
    }

    @Test
    fun shouldBlockNeedsSilenceListedEnabledAppAndActiveSession() {
        // The blank " " entry in blockedApps is dropped, as the set check below shows.
        blocker("enabled" to "true", "blockedApps" to "[\"some.app\", \" \"]", "silenceNotifications" to "true")
        session(startAgoMs = 60_000, baseMs = 0, targetMs = 0)
        assertTrue(prefs.shouldBlock(ctx, "some.app"))
        assertFalse(prefs.shouldBlock(ctx, "other.app"))
        assertEquals(setOf("some.app"), prefs.getBlockedApps(ctx))
        // Only the literal string "true" enables silencing, so "yes" turns blocking off.
        blocker("silenceNotifications" to "yes")
        assertFalse(prefs.shouldBlock(ctx, "some.app"))
        blocker("silenceNotifications" to "true", "enabled" to "false")
        assertFalse(prefs.shouldBlock(ctx, "some.app"))
        blocker("enabled" to "true")
        // Blocking is enabled and the app is listed, but a paused session still stops shouldBlock.
        session(startAgoMs = 60_000, baseMs = 0, targetMs = 0, paused = true)
        assertFalse(prefs.shouldBlock(ctx, "some.app"))
    }

    @Test
    fun heldKeysStayWithoutDuplicates() {
        prefs.holdKey(ctx, "k1")
        prefs.holdKey(ctx, "k2")
        // Holding "k1" a second time adds nothing: the stored JSON array keeps two entries.
        prefs.holdKey(ctx, "k1")
        val stored = JSONArray(ctx.getSharedPreferences("studytrack_blocker", Context.MODE_PRIVATE).getString("heldKeys", "[]"))
        assertEquals(2, stored.length())
        prefs.releaseKey(ctx, "k1")
        // Releasing a key that was never held leaves the other keys as they are.
        prefs.releaseKey(ctx, "unknown")
        assertEquals(setOf("k2"), prefs.getHeldKeys(ctx))
        prefs.clearHeldKeys(ctx)
        assertTrue(prefs.getHeldKeys(ctx).isEmpty())
    }
}
