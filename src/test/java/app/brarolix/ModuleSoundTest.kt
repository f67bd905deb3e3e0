/*
 * Exercises the module's sound functions: alarm ringing, alarm preview, alarm sound picking and
 * focus sound playback. Module calls start AlarmService or FocusSoundService by intent. The tests
 * take each started intent from the shadow context and run the service by hand through
 * Robolectric's service controller, then idle the main looper so state events reach the host.
 * Event lists are compared after distinctConsecutive, so repeated events carrying the same state
 * don't change the expected sequence.
 */
package app.brarolix

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import com.solvalix.StudyTrack.alarm.AlarmService
import com.solvalix.StudyTrack.focussound.FocusSoundService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ModuleSoundTest : ModuleTestBase() {
    @Before
    fun anySoundPlaysOneSecond() {
        // Every MediaPlayer source reports a 1_000 ms duration, so a preview finishes within the
        // two seconds of looper time the preview test advances.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
    }

    /**
     * Returns and removes the next service intent the context recorded, or null when nothing was
     * started.
     */
    private fun nextService() = shadowOf(ctx).nextStartedService

    /**
     * Makes ActivityManager list FocusSoundService as running, so the module treats the focus
     * service as active.
     */
    private fun focusServiceRunning() = shadowOf(ctx.getSystemService(ActivityManager::class.java)).setServices(
        listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(ctx, FocusSoundService::class.java) }),
    )

    @Test
    fun startAlarmRingsAndStopAlarmStops() {
        host.startObserving()
        call("startAlarm", "content://media/internal/audio/media/3", "Math")
        // Starts AlarmService with the intent startAlarm sent, using start id 1.
        val service = Robolectric.buildService(AlarmService::class.java, nextService()).create().startCommand(0, 1)
        idle()
        call("stopAlarm")
        // The same service instance handles stopAlarm's intent with start id 2, so the stop
        // reaches the service that is ringing.
        service.withIntent(nextService()).startCommand(0, 2)
        idle()
        assertEquals(listOf(true, false), events("onAlarmState").map { it["ringing"] }.distinctConsecutive())
    }

    @Test
    fun previewAlarmReportsPlayingThenDone() {
        call("previewAlarm", "content://media/internal/audio/media/3")
        // Advancing two seconds runs past the one-second sound, so the done state is emitted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(true, false), events("onPreviewState").map { it["playing"] })
    }

    @Test
    fun pickAlarmSoundResolvesPickedUriAndTitle() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Giving the host an activity lets pickAlarmSound start the picker for a result.
        host.setContext(ctx, activity)
        val promise = host.callAsync("pickAlarmSound", listOf(null))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
        val uri = Uri.parse("content://media/internal/audio/media/7")
        // The result must carry the requestCode of the started picker request for the promise to
        // be matched to it.
        host.activityResult(
            request.requestCode, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri),
        )
        val picked = promise.value as Map<*, *>
        assertEquals(uri.toString(), picked["uri"])
        // Besides the picked uri, a title is resolved for the sound and must not be blank.
        assertFalse((picked["title"] as String).isBlank())
    }

    @Test
    fun pickAlarmSoundResolvesNullOnCancel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.setContext(ctx, activity)
        // Even with an existing sound passed in, cancelling resolves the promise with null rather
        // than rejecting it.
        val promise = host.callAsync("pickAlarmSound", listOf("content://media/internal/audio/media/7"))
        host.activityResult(shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        assertTrue(promise.settled && !promise.rejected)
        assertNull(promise.value)
    }

    @Test
    fun pickAlarmSoundRejectsWithoutActivity() {
        // With no activity set, the promise is rejected with code "no_activity".
        assertEquals("no_activity", host.callAsync("pickAlarmSound", listOf(null)).code)
    }

    @Test
    fun focusSoundPlaysPausesResumesAndStops() {
        host.startObserving()
        call("playFocusSound", "content://sounds/rain", "rain", "Rain")
        val service = Robolectric.buildService(FocusSoundService::class.java, nextService()).create().startCommand(0, 1)
        idle()
        // The service is reported as running only after it has started, so getFocusSoundState can
        // report it as active.
        focusServiceRunning()
        for (command in listOf("pause", "resume", "stop")) {
            // The state is checked just before "stop", after pause and resume, so it should read
            // active and playing.
            if (command == "stop") {
                assertEquals(mapOf("active" to true, "playing" to true, "soundId" to "rain"), call("getFocusSoundState"))
            }
            call("sendFocusSoundCommand", command)
            service.withIntent(nextService()).startCommand(0, 2)
            idle()
        }
        val states = events("onFocusSoundState").map { it["active"] to it["playing"] }
        // Play, pause, resume and stop give four distinct states, ending inactive.
        assertEquals(listOf(true to true, true to false, true to true, false to false), states.distinctConsecutive())
        assertEquals("rain", events("onFocusSoundState").first()["soundId"])
    }

    @Test
    fun unknownFocusSoundCommandIsIgnored() {
        focusServiceRunning()
        call("sendFocusSoundCommand", "louder")
        // An unknown command starts no service, although the focus service is reported as running.
        assertNull(nextService())
    }
}
