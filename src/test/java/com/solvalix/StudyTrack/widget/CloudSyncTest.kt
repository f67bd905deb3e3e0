/*
 * Exercises the widget's cloud timer sync against an in-process CloudTimerServer whose clock runs
 * 30 s ahead. Widget actions become commands in the cloudQueue pref, which a send service, a
 * scheduled job or a direct drain call posts to the server. The tests then read both the queue
 * length and the server's state for the device. pair() must run first: it starts the server,
 * registers the device key and stores the key and base URL the sender reads. down() stops the
 * server after each test.
 */
package com.solvalix.StudyTrack.widget

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import cloudserver.CloudTimerServer
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Widget timer actions queued and sent to the cloud timer server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val server = CloudTimerServer(clockSkewMs = 30_000L)   // the server's clock runs 30 s ahead

    @Before
    fun pair() {
        // start() returns the base URL the sender posts to.
        WidgetContract.put(ctx, "cloudKey" to "dev-1", "cloudBaseUrl" to server.start())
        server.register("dev-1")
    }

    @After
    fun down() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun queued() = JSONArray(WidgetContract.str(ctx, "cloudQueue", "[]")).length()
    private fun status() = server.state("dev-1")!!.getString("status")
    /**
     * Polls for up to 10 s, idling the main looper between checks so callbacks posted from the
     * sender's worker can run. The test fails on timeout.
     */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { assertTrue("timed out", System.currentTimeMillis() < end); idle(); Thread.sleep(10) }
    }

    /** A widget tap: broadcast to the provider, then run the send service it starts. */
    private fun tap(action: String) {
        ctx.sendBroadcast(Intent(action).setComponent(ComponentName(ctx, TimerWidgetProvider::class.java)))
        idle()
        var started: Intent
        // The provider may start other services, so entries are skipped until the send service
        // turns up.
        do { started = shadowOf(ctx).nextStartedService!! } while (started.component?.className != CloudTimerSendService::class.java.name)
        val service = Robolectric.buildService(CloudTimerSendService::class.java, started).create().startCommand(0, 1).get()
        // The send runs off the main thread, so the test waits for the service to stop itself.
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    private fun runJob(): CloudTimerJobService {
        // The drain job is expected under id 7301 and must name CloudTimerJobService.
        val job = shadowOf(ctx.getSystemService(JobScheduler::class.java)).getPendingJob(7301)!!
        assertEquals(CloudTimerJobService::class.java.name, job.service.className)
        val service = Robolectric.buildService(CloudTimerJobService::class.java).create().get()
        val params = JobParameters(null, null, 7301, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // Returning true from onStartJob means the work goes on asynchronously until jobFinished
        // is called, which waitUntil watches for.
        assertTrue(service.onStartJob(params))
        waitUntil { shadowOf(service).isJobFinished }
        return service
    }

    @Test
    fun startAndStopTapsReachTheServer() {
        shadowOf(AppWidgetManager.getInstance(ctx)).bindAppWidgetId(3, ComponentName(ctx, TimerWidgetProvider::class.java))
        tap("com.example.StudyTrack.WIDGET_START")
        assertEquals(0, queued())
        assertEquals("running", status())
        val sessionStart = server.state("dev-1")!!.getLong("sessionStart")
        // The local run id (the tap time) is renamed to the server's session start.
        assertEquals(sessionStart, WidgetContract.long(ctx, "cloudRun", 0L))
        assertNotEquals(sessionStart, WidgetContract.long(ctx, "cloudRunLocal", 0L))

        tap("com.example.StudyTrack.WIDGET_STOP")
        assertEquals(0, queued())
        assertEquals("idle", status())
        assertEquals(sessionStart, server.state("dev-1")!!.getLong("stoppedRun"))
    }

    @Test
    fun serverDownKeepsCommandsQueuedUntilTheJobDrainsThem() {
        // The port is kept so the server can come back on the same URL still stored in prefs.
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        val now = System.currentTimeMillis()
        CloudTimerSender.onWidgetAction(ctx, "start", "Math", now, 0L, 0L)
        CloudTimerSender.onWidgetAction(ctx, "pause", "Math", now + 1, 0L, 0L)
        val done = CountDownLatch(1)
        // sendNow reports through a callback, and the latch waits for it. Both commands stay
        // queued because no server answers.
        CloudTimerSender.sendNow(ctx) { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(2, queued())

        server.start(port)
        val job = runJob()
        // A fully drained queue finishes the job with no reschedule. The server ends at paused,
        // after the start and then the pause.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertEquals(0, queued())
        assertEquals("paused", status())
    }

    @Test
    fun unknownKeyIsRefusedAndForgotten() {
        // A key the server does not know is refused. drain returns false here but true in the 503
        // case, so its result tells whether commands remain for another try.
        WidgetContract.put(ctx, "cloudKey" to "revoked")
        CloudTimerSender.onWidgetAction(ctx, "start", "Math", System.currentTimeMillis(), 0L, 0L)
        assertFalse(CloudTimerSender.drain(ctx, 2_000))
        assertFalse(CloudTimerSender.hasKey(ctx))
        assertEquals(0, queued())
    }

    @Test
    fun clockOffsetComesFromHealth() {
        // Takes the server time from its health check and stores the offset together with the
        // round trip it was measured over.
        CloudTimerSender.syncClockIfStale(ctx)
        val offset = CloudTimerSender.clockOffset(ctx)!!
        val rtt = WidgetContract.long(ctx, "cloudOffsetRtt", -1L)
        // The measured offset may differ from the 30 s skew by at most the round trip plus 1 ms.
        assertTrue("offset $offset rtt $rtt", rtt >= 0 && kotlin.math.abs(offset - 30_000L) <= rtt + 1)
        // Commands are then stamped in server time.
        val local = System.currentTimeMillis()
        CloudTimerSender.onWidgetAction(ctx, "start", "Math", local, 0L, 0L)
        // A command's at field is the local time plus the offset, about 30 s ahead here.
        assertEquals(local + offset, CloudTimerSender.peek(ctx)!!.getLong("at"))
    }

    @Test
    fun expiredAndRejectedCommandsAreDropped() {
        val now = System.currentTimeMillis()
        // A start older than MAX_AGE_MS is dropped before sending, so only the later start sets
        // the subject.
        CloudTimerSender.onWidgetAction(ctx, "start", "Old", now - CloudTimerSender.MAX_AGE_MS - 60_000L, 0L, 0L)
        CloudTimerSender.onWidgetAction(ctx, "resume", "Math", now, 0L, 0L)   // 409: nothing is paused
        CloudTimerSender.onWidgetAction(ctx, "start", "Math", now, 0L, 1_500_000L)
        assertFalse(CloudTimerSender.drain(ctx, 2_000))
        assertEquals(0, queued())
        val state = server.state("dev-1")!!
        assertEquals("Math", state.getString("subject"))   // the day-old start never reached the server
        assertEquals(1_500_000L, state.getLong("targetMs"))
        // v counts accepted changes. Only the last start counts, since the resume is refused with
        // 409 and the old start never goes out.
        assertEquals(1L, state.getLong("v"))                // one accepted change
    }

    @Test
    fun busyOrFailingServerKeepsTheCommandForRetry() {
        var hits = 0
        // Port 0 lets the OS pick a free port, and every request gets 503 with no body.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> hits++; ex.sendResponseHeaders(503, -1); ex.close() }
            start()
        }
        try {
            WidgetContract.put(ctx, "cloudBaseUrl" to "http://127.0.0.1:${failing.address.port}")
            CloudTimerSender.onWidgetAction(ctx, "start", "Math", System.currentTimeMillis(), 0L, 0L)
            // Each drain makes one attempt: a single hit, with the command still queued for the
            // next try.
            assertTrue(CloudTimerSender.drain(ctx, 2_000))
            assertEquals(1, hits)
            assertEquals(1, queued())
        } finally { failing.stop(0) }
    }
}
