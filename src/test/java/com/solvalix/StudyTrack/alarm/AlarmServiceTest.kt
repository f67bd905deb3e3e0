/*
 * Drives AlarmService through one ring-and-stop cycle. It registers media info for the default
 * alarm sound so that the shadow player can prepare, and adds the launcher activity that the
 * full-screen intent opens. It starts the service through its static start helper and builds the
 * service from the intent that helper sent. After idling the main looper it checks the private
 * player, the latest state broadcast and the foreground notification. It then replays the
 * notification's one action as a second start command, and expects the player released, ringing
 * false and the service stopped by itself.
 */
package com.solvalix.StudyTrack.alarm

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** The alarm rings the default alarm sound full screen until its stop action, and reports ringing. */
@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Reads the newest ALARM_STATE broadcast aimed at this package; last throws if none was sent,
     * and a missing extra counts as not ringing.
     */
    private fun ringing() = shadowOf(ctx).broadcastIntents
        .last { it.action == "com.example.focusapp.ALARM_STATE" && it.`package` == ctx.packageName }
        .getBooleanExtra("ringing", false)

    @Test
    fun ringsUntilStoppedAndReportsRinging() {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // A 30-second entry for this exact data source, so that the shadow player has media to
        // prepare and loop.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, sound), ShadowMediaPlayer.MediaInfo(30_000, 0))
        // The app's launcher screen, which the full-screen intent opens.
        val launcher = ComponentName(ctx.packageName, "${ctx.packageName}.MainActivity")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        AlarmService.start(ctx, "", "Math", true)   // a countdown ended on the widget
        // nextStartedService takes the intent that start queued; start ids 1 and then 2 act as two
        // successive starts of the same instance.
        val controller = Robolectric.buildService(AlarmService::class.java, shadowOf(ctx).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val service = controller.get()
        // Read by reflection, so this breaks if the private field is renamed.
        val player = ReflectionHelpers.getField<MediaPlayer>(service, "player")
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(sound, shadowOf(player).sourceUri)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        assertTrue(ringing())
        val n: Notification = shadowOf(service).lastForegroundNotification
        assertEquals("Math", n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.fullScreenIntent)

        // The notification's stop action.
        controller.withIntent(shadowOf(n.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        // END is the MediaPlayer state after release, so stopping must release the player, not
        // just pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(ringing())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
