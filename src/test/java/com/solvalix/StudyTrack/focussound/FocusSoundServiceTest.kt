/*
 * Runs the focus sound service through one full cycle under Robolectric. The cycle is a play
 * command for a registered fake media file, a transient duck from another app, a timer pause and
 * resume made by tapping the timer widget, and the Stop action from the service's own
 * notification. Widget taps go out as broadcasts to TimerWidgetProvider; the service start that
 * follows is pulled from the started-services queue and replayed into the same service controller.
 * After each step the main looper is idled, and the service's latest state broadcast is read back.
 */
package com.solvalix.StudyTrack.focussound

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import com.solvalix.StudyTrack.widget.TimerWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

/** The focus sound plays, follows a timer pause and resume, stops from its notification and broadcasts its state. */
@RunWith(RobolectricTestRunner::class)
class FocusSoundServiceTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // lets the fades finish
    /**
     * Takes the most recent state broadcast, so each check sees the state after the last step.
     */
    private fun state() = shadowOf(ctx).broadcastIntents.last { it.action == "com.example.StudyTrack.FOCUS_SOUND_STATE" }
    private fun tapWidget(action: String) {
        ctx.sendBroadcast(Intent(action).setComponent(ComponentName(ctx, TimerWidgetProvider::class.java)))
        idle()
    }
    /** The command the widget sent to the service. */
    private fun sentCommand(): Intent {
        var i: Intent
        // The provider may start other services too, so earlier entries are skipped until one
        // targets FocusSoundService. If none is left, the !! throws.
        do { i = shadowOf(ctx).nextStartedService!! } while (i.component?.className != FocusSoundService::class.java.name)
        return i
    }

    @Test
    fun playsPausesWithTheTimerResumesAndStopsFromItsNotification() {
        val uri = "file:///sounds/rain.ogg"
        // Registers the file with ShadowMediaPlayer as 60 s long with no preparation delay, so
        // setting the data source and preparing succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(uri)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val play = Intent(ctx, FocusSoundService::class.java).setAction("com.example.StudyTrack.FOCUS_SOUND_PLAY")
            .putExtra("uri", uri).putExtra("soundId", "rain").putExtra("soundName", "Rain")
        // Uses startId 1. Later commands reuse this controller with ids 2 to 4, so the same
        // service instance and player are kept throughout.
        val controller = Robolectric.buildService(FocusSoundService::class.java, play).create().startCommand(0, 1)
        idle()
        // The player and the focus listener are private fields, read by reflection.
        val player = ReflectionHelpers.getField<MediaPlayer>(controller.get(), "player")
        assertTrue(player.isPlaying && player.isLooping)
        assertTrue(FocusSoundService.isActive)
        assertTrue(state().getBooleanExtra("playing", false))
        assertEquals("rain", state().getStringExtra("soundId"))

        // Another app ducks the sound; the focus granted again on resume plays it at full volume.
        ReflectionHelpers.getField<AudioManager.OnAudioFocusChangeListener>(controller.get(), "focusListener")
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        tapWidget("com.example.StudyTrack.WIDGET_START")
        tapWidget("com.example.StudyTrack.WIDGET_PAUSE")
        // Robolectric does not run started services by itself, so the command the widget produced
        // is delivered to the service by hand.
        controller.withIntent(sentCommand()).startCommand(0, 2)
        idle()
        assertFalse(player.isPlaying)
        assertFalse(state().getBooleanExtra("playing", true))

        tapWidget("com.example.StudyTrack.WIDGET_RESUME")
        controller.withIntent(sentCommand()).startCommand(0, 3)
        idle()
        assertTrue(player.isPlaying)
        // A left volume of 1 shows the duck from before the pause no longer applies after the
        // resume.
        assertEquals(1f, shadowOf(player).leftVolume, 0f)
        assertTrue(state().getBooleanExtra("playing", false))

        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(90211)
        // The last notification action is Stop. Its saved intent is passed straight into the
        // service.
        val stop = n.actions.last()
        assertEquals("Stop", stop.title.toString())
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 4)
        // END is the MediaPlayer state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(FocusSoundService.isActive)
        assertFalse(state().getBooleanExtra("active", true))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
