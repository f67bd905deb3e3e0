// Stand-in for the StudyTrack cloud timer server that CloudTimerSender talks to at the
// `cloudBaseUrl` setting: POST /api/timer/device-command (Authorization: Device <key>) and
// GET /api/health. It keeps each paired device key's timer state from the commands it receives,
// stamped with its own clock, and refuses unknown keys with 401.
package cloudserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A small working cloud timer server on 127.0.0.1 and a free port. [clockSkewMs] puts its clock
 * ahead of (or, negative, behind) this machine's, as a real server's clock may be.
 */
class CloudTimerServer(private val clockSkewMs: Long = 0L) {

    /** One key's timer, in the fields a timer push carries. */
    class TimerState {
        var status = "idle"              // idle, running or paused
        var sessionStart = 0L            // the run's id: server time it started
        var runStartedAt = 0L            // start of the current running segment
        var elapsedBefore = 0L           // ms studied before that segment
        var subject = ""
        var targetMs = 0L
        var pomo: JSONObject? = null     // the cycle config sent with a pomodoro start
        var stoppedRun = 0L
        var studiedSec = 0L
        var v = 0L                       // bumped on every change

        fun toJson(): JSONObject = JSONObject()
            .put("v", v).put("status", status)
            .put("sessionStart", if (status == "idle") JSONObject.NULL else sessionStart)
            .put("runStartedAt", runStartedAt).put("elapsedBefore", elapsedBefore)
            .put("subject", subject).put("targetMs", targetMs)
            .put("pomo", pomo ?: JSONObject.NULL)
            .put("stoppedRun", stoppedRun).put("studiedSec", studiedSec)
    }

    private val states = HashMap<String, TimerState>()
    private var server: HttpServer? = null

    fun now(): Long = System.currentTimeMillis() + clockSkewMs

    /** Pairs a device key; its timer starts idle. */
    @Synchronized
    fun register(key: String) {
        states.getOrPut(key) { TimerState() }
    }

    /** The key's timer state, or null for an unknown key. */
    @Synchronized
    fun state(key: String): JSONObject? = states[key]?.toJson()

    /** The key's state as the data map of a timer push. */
    @Synchronized
    fun pushData(key: String): Map<String, String> {
        val s = states[key] ?: return emptyMap()
        val data = mutableMapOf(
            "type" to "timer", "v" to s.v.toString(), "serverNow" to now().toString(),
            "status" to s.status, "subject" to s.subject, "targetMs" to s.targetMs.toString(),
            "elapsedBefore" to s.elapsedBefore.toString(), "runStartedAt" to s.runStartedAt.toString(),
        )
        if (s.status != "idle") data["sessionStart"] = s.sessionStart.toString()
        if (s.stoppedRun > 0L) {
            data["stoppedRun"] = s.stoppedRun.toString()
            data["studiedSec"] = s.studiedSec.toString()
        }
        return data
    }

    /**
     * Applies one device command to the key's timer. Returns the HTTP status and body:
     * 200 with the new state, 401 for an unknown key, 409 for a command the timer's state does
     * not allow, 400 for an unknown or missing command.
     */
    @Synchronized
    fun command(key: String, cmd: JSONObject?): Pair<Int, JSONObject> {
        val now = now()
        val s = states[key] ?: return 401 to JSONObject().put("error", "unknown device").put("serverNow", now)
        fun conflict() = 409 to JSONObject().put("error", "not allowed while ${s.status}").put("serverNow", now)
        fun startRun() {
            s.status = "running"; s.sessionStart = now; s.runStartedAt = now; s.elapsedBefore = 0L
        }
        fun stopRun(studiedMs: Long) {
            s.stoppedRun = s.sessionStart; s.studiedSec = studiedMs / 1000
            s.status = "idle"; s.sessionStart = 0L; s.runStartedAt = 0L; s.elapsedBefore = 0L
        }
        fun studied() = s.elapsedBefore + if (s.status == "running") now - s.runStartedAt else 0L
        when (cmd?.optString("type")) {
            "start" -> {
                startRun()
                s.subject = cmd.optString("subject")
                s.targetMs = if (cmd.isNull("targetMs")) 0L else cmd.optLong("targetMs")
                s.pomo = cmd.optJSONObject("pomo")
            }
            "pause" -> {
                if (s.status != "running") return conflict()
                s.elapsedBefore = studied(); s.runStartedAt = 0L; s.status = "paused"
            }
            "resume" -> {
                if (s.status != "paused") return conflict()
                s.runStartedAt = now; s.status = "running"
            }
            "stop" -> {
                if (s.status == "idle") return conflict()
                stopRun(if (cmd.has("studiedMs")) cmd.optLong("studiedMs") else studied())
            }
            // Ends the pomodoro cycle along with any run in it.
            "end" -> {
                if (s.status == "idle" && s.pomo == null) return conflict()
                if (s.status != "idle") stopRun(studied())
                s.pomo = null
            }
            // Skipping a break starts the next focus run of the cycle.
            "skip" -> {
                if (s.pomo == null) return conflict()
                startRun()
            }
            else -> return 400 to JSONObject().put("error", "unknown command").put("serverNow", now)
        }
        s.v++
        return 200 to JSONObject().put("ok", true).put("serverNow", now).put("state", s.toJson())
    }

    /**
     * Starts serving on [port] (0: a free one); returns the base URL (what the `cloudBaseUrl`
     * setting takes).
     */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/health") { ex ->
            if (ex.requestMethod != "GET") reply(ex, 405, JSONObject().put("error", "method"))
            else reply(ex, 200, JSONObject().put("ok", true).put("serverNow", now()))
        }
        http.createContext("/api/timer/device-command") { ex ->
            if (ex.requestMethod != "POST") return@createContext reply(ex, 405, JSONObject().put("error", "method"))
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            val key = if (auth.startsWith("Device ")) auth.removePrefix("Device ").trim() else ""
            val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val cmd = try { JSONObject(body).optJSONObject("cmd") } catch (e: Exception) { null }
            val (code, answer) = command(key, cmd)
            reply(ex, code, answer)
        }
        http.start()
        server = http
        return baseUrl
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    /** Stops serving at once; the states stay, so a restart picks up where it left off. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
