package com.solvalix.StudyTrack.widget

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues widget timer actions and drains them to `POST /api/timer/device-command`.
 *
 * Two paths drain the same queue:
 *  - [sendNow], tried right after a tap on a background thread.
 *  - The [JobScheduler] job, scheduled after every queued tap and whenever
 *    work is left over.
 *
 * Only one drain holds the queue at a time (see [beginDrain]).
 */
internal object CloudTimerSender {
    private const val TAG = "StudyTrackWidget"
    private const val QUEUE = "cloudQueue"

    /** Commands older than this are dropped, never sent. */
    const val MAX_AGE_MS = 86_400_000L
    private const val CLOCK_SAMPLE_MAX_AGE_MS = 10 * 60 * 1000L
    private const val NOW_TIMEOUT_MS = 2_000
    private const val NOW_BUDGET_MS = 5_000L
    /**
     * 2_000 * 3 / 2 = 3_000 ms. No new POST starts after this, which leaves part of the 5_000 ms
     * budget for a send already in flight.
     */
    private const val NOW_DEADLINE_MS = (NOW_TIMEOUT_MS * 3 / 2).toLong()
    private const val JOB_ID = 7301
    private val lock = Any()

    /** True while one caller is draining the queue. */
    private var draining = false

    /**
     * Claims the queue for one drain; false if another drain already holds it.
     */
    fun beginDrain(): Boolean = synchronized(lock) {
        if (draining) return false
        draining = true
        true
    }

    fun abortDrain() { synchronized(lock) { draining = false } }

    /** Ends the drain only if the queue is empty. Checked and cleared in one
     *  synchronized block, so a command queued in between is not left behind. */
    fun endDrainIfEmpty(context: Context): Boolean = synchronized(lock) {
        if (read(context).length() > 0) return false
        draining = false
        true
    }

    fun hasKey(context: Context) =
        WidgetContract.str(context, "cloudKey", "").isNotEmpty()

    /**
     * Drains the queue on a background thread within [NOW_BUDGET_MS]; whatever
     * is left is handed to the scheduled job.
     *
     * [finished] is invoked exactly once.
     */
    fun sendNow(context: Context, finished: () -> Unit) {
        val app = context.applicationContext
        // With no pairing key or an empty queue, no thread is started and finished runs at once.
        if (!hasKey(app) || peek(app) == null) return finished()
        val delivered = AtomicBoolean(false)
        // The budget timer and the worker thread both call this. The compareAndSet lets only the
        // first one reach finished.
        val done = { if (delivered.compareAndSet(false, true)) finished() }
        Handler(Looper.getMainLooper()).postDelayed({
            // If the thread is still busy at the budget, the job is scheduled so leftover commands
            // are not stranded. The thread itself keeps running.
            if (!delivered.get()) {
                Log.i(TAG, "cloud: send still running after $NOW_BUDGET_MS ms; left to the job")
                schedule(app)
            }
            done()
        }, NOW_BUDGET_MS)
        Thread { drainQueue(app, done) }.start()
    }

    // Static forms of sendNow's lambdas, for the Java helpers (CloudTimerSenderInvoker,
    // CloudTimerSenderTask, CloudTimerSenderLauncher).

    /** sendNow's `done`: runs [action] only for the first caller to flip [flag]. */
    @JvmStatic
    fun runSendOnce(flag: AtomicBoolean, action: () -> Unit): Any {
        if (flag.compareAndSet(false, true)) action()
        return Unit
    }

    /** sendNow's budget timer: hands a still-running send to the job, then calls [action]. */
    @JvmStatic
    fun onSendTimeout(flag: AtomicBoolean, context: Context, action: () -> Unit) {
        if (!flag.get()) {
            Log.i(TAG, "cloud: send still running after $NOW_BUDGET_MS ms; left to the job")
            schedule(context)
        }
        action()
    }

    /** sendNow's worker: drains under the claim until the deadline, then calls [action]. */
    @JvmStatic
    fun drainQueue(context: Context, action: () -> Unit) {
        try {
            // Another drain already holds the queue, so this one leaves it alone. The finally
            // block still calls action.
            if (!beginDrain()) return
            val deadline = System.currentTimeMillis() + NOW_DEADLINE_MS
            while (true) {
                val stillOffline = try {
                    drain(context, NOW_TIMEOUT_MS, deadline)
                } catch (e: Exception) {
                    Log.w(TAG, "cloud: send failed", e)
                    true
                }
                // The claim is released before scheduling, so the job can take the queue
                // later.
                if (stillOffline) { abortDrain(); schedule(context); return }
                // When drain returns false but a tap queued a command after it, this returns
                // false and the loop drains again while still holding the claim.
                if (endDrainIfEmpty(context)) return
            }
        } finally {
            action()
        }
    }

    /** Parses the persisted queue; a corrupt value reads as empty. */
    private fun read(context: Context): JSONArray = try {
        JSONArray(WidgetContract.str(context, QUEUE, "[]"))
    } catch (e: Exception) { JSONArray() }

    /** The oldest queued wrapper (`{cmd, at}`) without removing it, or null if empty. */
    fun peek(context: Context): JSONObject? = synchronized(lock) {
        val arr = read(context)
        if (arr.length() == 0) null else arr.optJSONObject(0)
    }

    /** Removes the head command once it has been flushed or permanently dropped. */
    fun pop(context: Context) = synchronized(lock) {
        val arr = read(context)
        val rest = JSONArray()
        // The whole array is rewritten without its head. On an empty queue this writes an empty
        // array.
        for (i in 1 until arr.length()) rest.put(arr[i])
        write(context, rest)
    }

    private fun write(context: Context, arr: JSONArray) {
        // commit writes synchronously, so the change is stored before the lock is released.
        context.getSharedPreferences("studytrack_widget", Context.MODE_PRIVATE)
            .edit().putString(QUEUE, arr.toString()).commit()
    }

    /**
     * After a start or skip, replaces the locally chosen run id with the
     * session start the server reported.
     */
    private fun remember(ctx: Context, cmd: JSONObject, body: String) {
        try {
            val type = cmd.optString("type")
            if (type != "start" && type != "skip") return
            val runId = JSONObject(body).optJSONObject("state")
                ?.optLong("sessionStart", 0L) ?: 0L
            val clientAt = cmd.optLong("at", 0L)
            // A server run id equal to the local one needs no rename.
            if (runId <= 0L || runId == clientAt) return
            // cloudRun is replaced only while it still names this command's run, so a later start
            // or skip is not overwritten.
            if (WidgetContract.long(ctx, "cloudRun", 0L) == clientAt) {
                WidgetContract.put(ctx, "cloudRun" to runId)
            }
            TimerWidgetProvider.renamePendingRun(ctx, clientAt, runId)
        } catch (e: Exception) { /* a malformed body leaves the run id as is */ }
    }

    /**
     * POSTs queued commands oldest-first until the queue is empty, the deadline
     * passes, or a send fails with a retryable outcome (offline / 429 / 5xx).
     * Other rejections cannot clear themselves, so those commands are dropped
     * rather than retried forever.
     *
     * Returns true when work remains for a later retry.
     */
    internal fun drain(
        ctx: Context,
        timeoutMs: Int,
        deadline: Long = Long.MAX_VALUE
    ): Boolean {
        while (true) {
            val item = peek(ctx) ?: return false
            if (System.currentTimeMillis() >= deadline) return true
            val key = WidgetContract.str(ctx, "cloudKey", "")
            val base = WidgetContract.str(ctx, "cloudBaseUrl", "")
            // Without a key or base URL no command can ever be sent, so the queue empties itself.
            if (key.isEmpty() || base.isEmpty()) { pop(ctx); continue }   // unrecoverable — drop
            val at = item.optLong("at", 0L)
            val offset = WidgetContract.long(ctx, "cloudOffsetMs", 0L)
            // Malformed or expired commands are dropped.
            val cmd = item.optJSONObject("cmd")
            if (cmd == null) { pop(ctx); continue }
            val localNow = System.currentTimeMillis()
            // Both sides are in server time, because at was shifted by the offset when the command
            // was queued. Anything over 24 h old is dropped.
            if (localNow + offset - at > MAX_AGE_MS) {
                pop(ctx); continue
            }
            val conn = (URL("$base/api/timer/device-command").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Device $key")
            }
            val before = System.currentTimeMillis()
            try {
                // A failure while writing the request counts as offline, the same as a connect
                // failure.
                conn.outputStream.use { it.write(JSONObject().put("cmd", cmd).toString().toByteArray()) }
            } catch (e: Exception) {
                conn.disconnect()
                Log.i(TAG, "cloud: ${cmd.optString("type")} not sent (offline?)")
                return true        // offline — keep it queued, retry later
            }
            val code = try {
                conn.responseCode
            } catch (e: Exception) {
                conn.disconnect()
                Log.i(TAG, "cloud: ${cmd.optString("type")} not sent (offline?)")
                return true
            }
            val after = System.currentTimeMillis()
            // A status without a readable body still decides the command.
            val body = try {
                // Responses of 400 and above are read from the error stream. When it is null, the
                // body is empty.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                stream?.let { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).use {
                        it.readText()
                    }
                }.orEmpty()
            } catch (e: Exception) {
                ""
            }
            conn.disconnect()
            Log.i(TAG, "cloud: ${cmd.optString("type")} -> $code")
            try {
                // serverNow is taken from any status, including rejections, to refine the clock.
                val now = JSONObject(body).optLong("serverNow", 0L)
                if (now > 0) noteClock(ctx, now, before, after)
            } catch (e: Exception) {
                // an empty body or any other non-JSON answer
            }
            when {
                code in 200..299 -> {
                    remember(ctx, cmd, body)
                    pop(ctx)
                }
                // The key was rejected: forget it and drop the command.
                code == 401 || code == 402 -> {
                    WidgetContract.put(ctx, "cloudKey" to "")
                    pop(ctx)
                }
                // The claim is kept here. Callers release it when true comes back.
                code == 429 || code >= 500 -> return true   // retry later
                else -> pop(ctx)
            }
        }
    }

    /**
     * Folds one [sentAt, receivedAt] → serverNow sample into the clock offset,
     * NTP-style: the narrowest round trip measured so far keeps the estimate
     * until it is older than [CLOCK_SAMPLE_MAX_AGE_MS].
     */
    fun noteClock(ctx: Context, serverNow: Long, sentAt: Long, receivedAt: Long) {
        val rtt = receivedAt - sentAt
        // Negative or overlong round trips give no usable estimate.
        if (rtt !in 0..10_000) return
        // The server time is matched to the midpoint of the round trip. For example, sent 1_000,
        // received 1_200 and serverNow 5_100 give a midpoint of 1_100 and an offset of 4_000.
        val offset = serverNow - (sentAt + receivedAt) / 2
        val prevRtt = WidgetContract.long(ctx, "cloudOffsetRtt", -1L)
        val prevAt = WidgetContract.long(ctx, "cloudOffsetAt", 0L)
        // A wider round trip is ignored while a narrower sample younger than 10 min exists. An
        // equal round trip replaces the stored one.
        if (prevRtt >= 0 && rtt > prevRtt && receivedAt - prevAt < CLOCK_SAMPLE_MAX_AGE_MS) return
        WidgetContract.put(
            ctx,
            "cloudOffsetMs" to offset,
            "cloudOffsetRtt" to rtt,
            "cloudOffsetAt" to receivedAt,
        )
        Log.i(TAG, "cloud: offset $offset ms (rtt $rtt ms)")
    }

    /** Takes up to two clock samples from `/api/health` when the offset is
     *  missing or older than the sample max age (10 min). */
    fun syncClockIfStale(ctx: Context, timeoutMs: Int = 1_500) {
        val at = WidgetContract.long(ctx, "cloudOffsetAt", 0L)
        val offsetPresent = clockOffset(ctx) != null
        // The check is (now - at) in [0, 10 min). A negative age, after the clock moves back,
        // counts as stale.
        val fresh = offsetPresent && System.currentTimeMillis() - at in 0 until CLOCK_SAMPLE_MAX_AGE_MS
        if (fresh) return
        val base = WidgetContract.str(ctx, "cloudBaseUrl", "")
        if (base.isEmpty()) return
        // Two timeouts bound both samples. With the default that is 3_000 ms. A second sample may
        // narrow the round trip.
        val deadline = System.currentTimeMillis() + timeoutMs * 2L
        repeat(2) {
            if (System.currentTimeMillis() >= deadline) return
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("$base/api/health").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                }
                val sent = System.currentTimeMillis()
                // A non-200 answer ends sampling without changing the offset.
                if (conn.responseCode != 200) return
                val body = BufferedReader(
                    InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192
                ).use { it.readText() }
                val received = System.currentTimeMillis()
                val serverNow = JSONObject(body).optLong("serverNow", 0L)
                if (serverNow <= 0) return
                noteClock(ctx, serverNow, sent, received)
            } catch (e: Exception) {
                Log.w(TAG, "cloud: clock sample failed", e)
                return
            } finally {
                conn?.disconnect()
            }
        }
    }

    fun clockOffset(ctx: Context): Long? =
        WidgetContract.str(ctx, "cloudOffsetMs", "").toLongOrNull()

    /** Wraps a widget action as a device command and queues it; does nothing
     *  while the widget is not paired. */
    fun onWidgetAction(
        context: Context, action: String, subject: String, atLocalMs: Long, studiedMs: Long, targetMs: Long,
        pomo: JSONObject? = null
    ) {
        if (!hasKey(context)) return
        // Local time is shifted to server time with the stored offset. The offset is 0 if no
        // sample was ever taken.
        val at = WidgetContract.long(context, "cloudOffsetMs", 0L) + atLocalMs   // local time shifted to server time
        val cmd = JSONObject().put("type", action)
        when (action) {
            "start" -> {
                cmd.put("subject", subject)
                    .put("tz", TimeZone.getDefault().id)
                // Targets under one minute are sent as JSON null.
                cmd.put("targetMs", if (targetMs >= 60_000L) targetMs else JSONObject.NULL)
                if (pomo != null) cmd.put("pomo", pomo)
                // The run is recorded in both server and local time. remember may later replace
                // cloudRun with the server's id.
                WidgetContract.put(context, "cloudRun" to at, "cloudRunLocal" to atLocalMs)
            }
            "pause", "resume", "end" -> {}
            "stop" -> { cmd.put("studiedMs", studiedMs.coerceAtLeast(0L)) }
            "skip" -> {
                WidgetContract.put(context, "cloudRun" to at, "cloudRunLocal" to atLocalMs)
            }
            else -> return
        }
        cmd.put("at", at)
        // The append runs under the same lock as pop, so a concurrent pop cannot lose the new
        // command.
        synchronized(lock) {
            val arr = read(context)
            arr.put(JSONObject().put("cmd", cmd).put("at", at))
            write(context, arr)
        }
        Log.i(TAG, "cloud: queued $action")
        schedule(context)
    }

    fun schedule(context: Context) {
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        try {
            // If the expedited job is refused, fall back to an ordinary network job.
            if (js.schedule(scheduleBuild(context, true)) == JobScheduler.RESULT_SUCCESS) return
        } catch (e: Exception) {}
        // This is reached when the expedited attempt is refused or throws.
        try { js.schedule(scheduleBuild(context, false)) } catch (e: Exception) {
            Log.w(TAG, "cloud: job not scheduled", e)
        }
    }

    private fun scheduleBuild(context: Context, expedite: Boolean): JobInfo {
        // All schedules share JOB_ID, so a new schedule replaces any pending job instead of adding
        // one.
        val builder = JobInfo.Builder(JOB_ID, ComponentName(context, CloudTimerJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // Expedited jobs need API 31. The other path uses a 10 s exponential backoff.
        if (expedite && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(true)
        } else {
            builder.setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        }
        return builder.build()
    }
}
