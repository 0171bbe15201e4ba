/*
 * Keeps a bounded, file-backed JSON trace of native connection attempts. register opens or reuses
 * an attempt context and makes it current. record checks a stage event against fixed vocabularies,
 * stamps it with identity, sequence, wall-clock and monotonic elapsed time, and keeps it in a
 * rolling recent buffer and in windows opened around each attempt's first failure. Every accepted
 * record is followed by persist, which writes the export through a pending file; the constructor
 * calls restore to reload sanitized records from that file. The public methods synchronize on the
 * instance and share the attempts, recent, windows, sequence and truncated state.
 */
package world.linghang.core

import text.UuidValidator

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import java.util.ArrayDeque
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * monotonicMillis drives elapsedMs, and utc supplies wall-clock text, which safeUtc checks before
 * use.
 */
internal class NativeConnectionTraceStore(
    private val file: File,
    private val identity: NativeTraceIdentity,
    private val monotonicMillis: () -> Long,
    private val utc: () -> String = { currentUtc() },
) {
    // failure holds the first failing record seen for this attempt and is never replaced once set.
    data class Attempt(
        val context: NativeTraceContext,
        val startedAtUtc: String,
        var failure: JSONObject? = null,
    )
    // remaining counts how many more records record may append to this window; windows rebuilt by
    // restore start at 0, so they never grow.
    data class Window(val records: MutableList<JSONObject>, var remaining: Int)

    // elapsedMs is measured from this construction-time reading, not from any restored value.
    private val started = monotonicMillis()
    private var current: NativeTraceContext? = null
    private var elapsedMilliseconds = 0L
    private var sequence = 0L
    private var truncated = false
    // Insertion order makes keys.first() the oldest registered attempt, which is the one evicted.
    private val attempts = LinkedHashMap<String, Attempt>()
    private val recent = ArrayDeque<JSONObject>()
    private val windows = ArrayDeque<Window>()

    // Placed after the collections so restore finds them initialized; any read or parse error is
    // swallowed and the store starts empty.
    init { runCatching { restore() } }

    @Synchronized
    fun register(incoming: JSONObject?, retryContext: NativeTraceContext? = null, trigger: String = "connect"): NativeTraceContext {
        // Precedence is a valid incoming JSON context, then retryContext, then a fresh context; an
        // unknown trigger becomes "startup" there.
        val parsed = parseContext(incoming) ?: retryContext ?: freshContext(trigger)
        // Registering an attemptId that is already stored keeps its original startedAtUtc and
        // failure and only makes it current again.
        if (!attempts.containsKey(parsed.attemptId)) {
            attempts[parsed.attemptId] = Attempt(parsed, safeUtc())
            // With 8 attempts stored, a ninth drops the first one inserted and marks the trace
            // truncated.
            if (attempts.size > MAXIMUM_ATTEMPTS) { attempts.remove(attempts.keys.first()); truncated = true }
        }
        current = parsed
        return parsed
    }

    @Synchronized
    fun record(
        context: NativeTraceContext?,
        role: String,
        stage: String,
        result: String,
        requestedTrigger: String? = null,
        code: String? = null,
        httpStatus: Int? = null,
        dialDiagnostic: JSONObject? = null,
    ) {
        val accepted = context ?: return
        // Rejected calls return before the sequence advances, so seq stays gap-free across stored
        // records.
        if (!attempts.containsKey(accepted.attemptId) || role !in roles || stage !in stages || result !in results) return
        // Elapsed never decreases: with started at 1000 and a reading of 1500 it becomes 500, and
        // a later reading of 1400 leaves it at 500.
        elapsedMilliseconds = maxOf(
            elapsedMilliseconds,
            (monotonicMillis() - started).coerceAtLeast(0L),
        )
        // The role is overridden per record; seq is pre-incremented, so the first record gets 1,
        // matching the lower bound that sanitizeRecord accepts.
        val record = identity.copy(role = role).json()
            .put("seq", ++sequence)
            .put("utc", safeUtc())
            .put("elapsedMs", elapsedMilliseconds)
            .put("attemptId", accepted.attemptId)
            .put("parentAttemptId", accepted.parentAttemptId ?: JSONObject.NULL)
            .put("reconnectGeneration", accepted.reconnectGeneration)
            .put("stage", stage)
            .put("result", result)
            .put("trigger", if (requestedTrigger in triggers) requestedTrigger else accepted.trigger)
        // A code outside the known set is kept as UNKNOWN_FAILURE rather than dropped, while an
        // httpStatus outside 100..599 is simply omitted.
        if (code != null) record.put("code", if (code in codes) code else "UNKNOWN_FAILURE")
        if (httpStatus != null && httpStatus in 100..599) record.put("httpStatus", httpStatus)
        record.attachDialDiagnostic(role, stage, result, code, dialDiagnostic)
        // Open windows receive the record before a new window can be created below, so a failure
        // record is not added twice to its own window.
        windows.forEach { if (it.remaining > 0) { it.records.add(record); it.remaining-- } }
        val attempt = attempts[accepted.attemptId]!!
        // Only an attempt's first failing result opens a window: up to 32 earlier recent records
        // plus this one, then 32 later ones. A failure at seq 50 after 49 records holds seq 18 to
        // 50 and grows to 82.
        if (result in failures && attempt.failure == null) {
            attempt.failure = record
            windows.addLast(Window((recent.toList().takeLast(BACKGROUND_CONTEXT) + record).toMutableList(), BACKGROUND_CONTEXT))
            if (windows.size > MAXIMUM_WINDOWS) { windows.removeFirst(); truncated = true }
        }
        // Appended after the window is built, so takeLast sees only earlier records.
        recent.addLast(record)
        if (recent.size > MAXIMUM_RECENT) { recent.removeFirst(); truncated = true }
        // Each accepted record rewrites the whole file.
        persist()
    }

    @Synchronized fun markTruncated() { truncated = true }
    // If the snapshot exceeds 262,144 UTF-8 bytes, a skeleton with no attempts or records and
    // truncated set is returned instead of a cut-down snapshot.
    @Synchronized fun export(): String {
        val value = snapshot().toString()
        return if (value.toByteArray(Charsets.UTF_8).size <= MAXIMUM_BYTES) value else JSONObject()
            .put("schemaVersion", 1).put("identity", identity.json())
            .put("currentAttempt", JSONObject.NULL).put("attempts", JSONArray()).put("records", JSONArray())
            .put("truncated", true).toString()
    }

    private fun snapshot(): JSONObject {
        val records = linkedMapOf<String, JSONObject>()
        // A record can sit in several windows and in recent; keying by runtimeId and seq keeps one
        // copy of each.
        windows.forEach { window -> window.records.forEach { records["${it.getString("runtimeId")}:${it.getLong("seq")}"] = it } }
        recent.forEach { records["${it.getString("runtimeId")}:${it.getLong("seq")}"] = it }
        val attemptsJson = JSONArray()
        attempts.values.forEach { attempt ->
            attemptsJson.put(attempt.context.json().put("startedAtUtc", attempt.startedAtUtc)
                .put("observedFailure", attempt.failure ?: JSONObject.NULL))
        }
        // Null when no attempt is current or when the current attempt has been evicted from
        // attempts.
        val currentJson = current?.let { context ->
            attempts[context.attemptId]?.let { attempt ->
                attempt.context.json().put("startedAtUtc", attempt.startedAtUtc)
                    .put("observedFailure", attempt.failure ?: JSONObject.NULL)
            }
        } ?: JSONObject.NULL
        return JSONObject().put("schemaVersion", 1).put("identity", identity.json())
            .put("currentAttempt", currentJson).put("attempts", attemptsJson)
            .put("records", JSONArray(records.values.sortedWith(recordComparator(records.values))))
            .put("truncated", truncated)
    }

    // Failures are ignored. The bytes go to a sibling .pending file that is then moved over the
    // target with an atomic move, so a reader sees either the previous file or the new one.
    private fun persist() {
        runCatching {
            val bytes = export().toByteArray(Charsets.UTF_8)
            file.parentFile?.mkdirs()
            val pending = File(file.parentFile, "${file.name}.pending")
            pending.outputStream().use { it.write(bytes) }
            Files.move(pending.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    private fun restore() {
        // A missing or empty file, or one larger than MAXIMUM_BYTES, leaves the store empty.
        if (!file.isFile || file.length() !in 1..MAXIMUM_BYTES.toLong()) return
        val root = JSONObject(file.readText())
        if (root.optInt("schemaVersion") != 1) return
        val records = root.optJSONArray("records") ?: return
        // A file holding more records than this is ignored instead of being partially replayed.
        if (records.length() > 388) return
        // Each entry is rebuilt or dropped on its own, so one malformed record does not discard
        // the rest.
        val valid = buildList<JSONObject> {
            for (index in 0 until records.length()) records.optJSONObject(index)?.sanitizeRecord()?.let(::add)
        }
        // Keyed by runtime and attempt, so only the first failure per attempt in each runtime
        // rebuilds a window, as record does with attempt.failure.
        val restoredFailures = linkedSetOf<String>()
        valid.sortedWith(recordComparator(valid)).forEachIndexed { index, record ->
            val key = "${record.getString("runtimeId")}:${record.getString("attemptId")}"
            if (record.getString("result") in failures && restoredFailures.add(key)) {
                // The window takes up to 32 sorted records on each side of the failure; a failure
                // at index 10 in 100 records gives subList(0, 43).
                windows.addLast(Window(valid.sortedWith(recordComparator(valid)).subList(
                    (index - BACKGROUND_CONTEXT).coerceAtLeast(0),
                    minOf(valid.size, index + BACKGROUND_CONTEXT + 1),
                ).toMutableList(), 0))
                // Overflow here does not set truncated, because the flag is taken from the file
                // afterwards.
                if (windows.size > MAXIMUM_WINDOWS) windows.removeFirst()
            }
            recent.addLast(record)
            if (recent.size > MAXIMUM_RECENT) recent.removeFirst()
        }
        truncated = root.optBoolean("truncated", false)
    }

    // Builds a new record from known fields only, so unknown keys are discarded; a wrong type, an
    // out-of-range value or any exception yields null.
    private fun JSONObject.sanitizeRecord(): JSONObject? = runCatching {
        // The context fields go through parseContext, so the same UUID, generation and trigger
        // rules apply and the ids come back lowercased.
        val context = parseContext(
            JSONObject()
                .put("attemptId", opt("attemptId"))
                .put("parentAttemptId", opt("parentAttemptId") ?: JSONObject.NULL)
                .put("reconnectGeneration", opt("reconnectGeneration"))
                .put("trigger", opt("trigger")),
        ) ?: return@runCatching null
        val runtimeId = opt("runtimeId") as? String ?: return@runCatching null
        val role = opt("role") as? String ?: return@runCatching null
        val appVersion = opt("appVersion") as? String ?: return@runCatching null
        val build = opt("build") as? Number ?: return@runCatching null
        val sequence = opt("seq") as? Number ?: return@runCatching null
        val elapsed = opt("elapsedMs") as? Number ?: return@runCatching null
        val utc = opt("utc") as? String ?: return@runCatching null
        val stage = opt("stage") as? String ?: return@runCatching null
        val result = opt("result") as? String ?: return@runCatching null
        // The numeric checks demand whole numbers: a build of 3.5 fails because its double and
        // long forms differ.
        if (!uuid.isValid(runtimeId) || opt("platform") != "android" ||
            role !in roles ||
            !Regex("""^[0-9]{1,3}\.[0-9]{1,3}\.[0-9]{1,3}$""").matches(appVersion) ||
            build.toDouble() != build.toLong().toDouble() || build.toLong() !in 1..999_999_999 ||
            sequence.toDouble() != sequence.toLong().toDouble() || sequence.toLong() !in 1..9_007_199_254_740_991 ||
            elapsed.toDouble() != elapsed.toLong().toDouble() || elapsed.toLong() !in 0..9_007_199_254_740_991 ||
            !validUtc(utc) ||
            stage !in stages || result !in results
        ) return@runCatching null
        NativeTraceIdentity(runtimeId, "android", role, appVersion, build.toLong()).json()
            .put("seq", sequence.toLong()).put("utc", utc).put("elapsedMs", elapsed.toLong())
            .put("attemptId", context.attemptId).put("parentAttemptId", context.parentAttemptId ?: JSONObject.NULL)
            .put("reconnectGeneration", context.reconnectGeneration).put("stage", stage).put("result", result)
            .put("trigger", context.trigger).also { record ->
                if (has("code")) record.put("code", (opt("code") as? String)?.takeIf { it in codes } ?: "UNKNOWN_FAILURE")
                (opt("httpStatus") as? Number)?.takeIf { it.toInt() in 100..599 && it.toDouble() == it.toInt().toDouble() }
                    ?.let { record.put("httpStatus", it.toInt()) }
                // The code is passed only when the key existed, so the diagnostic rule sees the
                // same input that record would have seen.
                record.attachDialDiagnostic(role, stage, result, record.optString("code").takeIf { has("code") }, optJSONObject("dialDiagnostic"))
            }
    }.getOrNull()

    companion object {
        private const val MAXIMUM_RECENT = 128
        private const val MAXIMUM_ATTEMPTS = 8
        private const val MAXIMUM_WINDOWS = 3
        private const val BACKGROUND_CONTEXT = 32
        const val MAXIMUM_BYTES = 262_144
        // A new random attempt id with no parent and generation 0.
        fun freshContext(trigger: String) = NativeTraceContext(UUID.randomUUID().toString(), null, 0, trigger.takeIf { it in triggers } ?: "startup")
        fun parseContext(value: JSONObject?): NativeTraceContext? = runCatching {
            // Any key beyond the four context fields rejects the whole object, and exceptions also
            // yield null.
            if (value == null || value.keys().asSequence().any { it !in setOf("attemptId", "parentAttemptId", "reconnectGeneration", "trigger") }) return@runCatching null
            val attemptId = value.opt("attemptId") as? String
            // A parentAttemptId that is present and not null but not a string rejects the context.
            val parent = if (!value.has("parentAttemptId") || value.isNull("parentAttemptId")) null else value.opt("parentAttemptId") as? String ?: return@runCatching null
            // A missing reconnectGeneration counts as 0; a present value must be a whole number in
            // 0..1,000,000.
            val generationValue = if (value.has("reconnectGeneration")) value.opt("reconnectGeneration") else 0
            val trigger = value.opt("trigger") as? String
            // The trigger is required and must be in triggers; a parent equal to the attempt id is
            // rejected.
            if (attemptId == null || !uuid.isValid(attemptId) || parent != null && !uuid.isValid(parent) || parent == attemptId || generationValue !is Number || generationValue.toDouble() != generationValue.toInt().toDouble() || generationValue.toInt() !in 0..1_000_000 || trigger !in triggers) return@runCatching null
            NativeTraceContext(attemptId.lowercase(), parent?.lowercase(), generationValue.toInt(), trigger!!)
        }.getOrNull()
        private val uuid = UuidValidator()
        private val roles = setOf("client", "host", "provider", "service", "extension", "core")
        private val stages = setOf("attempt_start", "restore_precheck", "account_check", "auth_refresh", "device_proof", "config", "signature_check", "authorization", "execution", "control_transport", "control_route", "core_start", "native_start", "tunnel_start", "tun_ready", "presence", "exit_probe", "exit_verify", "lease_renew", "deadline", "connected", "reconnect", "disconnect", "stop", "native_stop", "protection_release", "network_restore", "restore", "cleanup", "attempt_end", "wake", "app_exit", "network_change", "os_event")
        private val results = setOf("started", "ok", "failed", "deferred", "cancelled", "skipped", "held", "stopped", "soft_failure", "hard_expired", "revoked", "mismatch", "unavailable")
        private val failures = setOf("failed", "soft_failure", "hard_expired", "revoked", "mismatch", "unavailable")
        private val dialClasses = setOf("socket_protection", "deadline", "cancelled", "timeout", "unreachable", "refused", "reset", "permission", "tls", "peer_closed", "unknown")
        private val codes = setOf("UNKNOWN_FAILURE", "TIMEOUT", "NETWORK_TIMEOUT", "ACCOUNT_CHECK_TIMEOUT", "AUTH_REFRESH_TIMEOUT", "CONNECTION_FAILED", "CONNECTION_CANCELLED", "HANDOFF_CANCELLED", "NETWORK_UNAVAILABLE", "SERVICE_UNAVAILABLE", "BACKEND_UNAVAILABLE", "CONTROL_UNAVAILABLE", "CONTROL_ROUTE_UNCONFIRMED", "CONTROL_CHANNEL_UNAVAILABLE", "PRESENCE_DIAL_FAILED", "PRESENCE_FIRST_ECHO_FAILED", "CLIENT_UPDATE_REQUIRED", "INVALID_HANDOFF_TICKET", "INVALID_AUTHORIZATION", "INVALID_PROXY", "INVALID_NODE", "UNTRUSTED_ORIGIN", "INVALID_MESSAGE", "SESSION_EXPIRED", "AUTHORIZATION_EXPIRED", "AUTHORIZATION_REQUIRED", "AUTHORIZATION_REVOKED", "MEMBERSHIP_REQUIRED", "MEMBERSHIP_EXPIRED", "DEVICE_LIMIT", "DEVICE_FORBIDDEN", "DEVICE_REVOKED", "DEVICE_PROOF_REQUIRED", "DEVICE_PROOF_INVALID", "SIGNATURE_INVALID", "INVALID_SIGNATURE", "CONFIG_SIGNATURE_INVALID", "CONFIG_EXPIRED", "CONFIG_INVALID", "CONFIGURATION_INVALID", "LEASE_EXPIRED", "LEASE_INVALID", "LEASE_REVOKED", "LEASE_RENEW_FAILED", "HARD_DEADLINE_EXPIRED", "EXECUTION_WAIT", "EXECUTION_OUTCOME_UNKNOWN", "EXECUTION_STOPPED", "EXECUTION_INTENT_REQUIRED", "EXECUTION_AUTHORIZATION_REQUIRED", "EXECUTION_CLOCK_INVALID", "EXECUTION_CAPABILITY_INVALID", "EXECUTION_SAFETY_LIMIT", "EXECUTION_REQUEST_REQUIRED", "EXECUTION_STEP_REQUIRED", "INVALID_EXECUTION_STEP", "DEVICE_PROOF_UNAVAILABLE", "DEVICE_SESSION_INACTIVE", "EXECUTION_INVALID", "EXECUTION_EXPIRED", "EXECUTION_SIGNATURE_INVALID", "EXECUTION_BINDING_INVALID", "EXECUTION_REPLAY", "EXECUTION_UNSUPPORTED", "SERVER_MAINTENANCE", "AUTOMATIC_NODE_UNAVAILABLE", "NO_ALTERNATIVE_NODE", "PROXY_FAILED", "PROXY_AUTH_FAILED", "PROXY_TLS_REQUIRED", "BROWSER_PROXY_UNAVAILABLE", "BROWSER_SETTINGS_FAILED", "PROXY_CONTROL_LOST", "PROXY_CONTROL_CONFLICT", "VERIFICATION_FAILED", "EXIT_PROBE_UNAVAILABLE", "EXIT_IP_MISMATCH", "EXPECTED_EXIT_REQUIRED", "ROUTING_MODE_UNAVAILABLE", "NATIVE_REJECTED", "NATIVE_CORE_EXIT", "NATIVE_START_FAILED", "CORE_START_FAILED", "CORE_EXIT", "TUN_START_FAILED", "TUNNEL_START_FAILED", "BRIDGE_LOST", "BRIDGE_UNAVAILABLE", "NETWORK_RESTORE_UNCONFIRMED", "RESTORE_FAILED", "CLEANUP_FAILED", "PROTECTION_HELD", "OWNERSHIP_UNCONFIRMED", "HISTORY_UNCONFIRMED", "HISTORY_ARCHIVED", "FOREIGN_NETWORK_CHANGED", "NO_OWNED_OBJECTS", "SERVICE_IDLE", "OS_STOP", "REMOTE_STOP", "REMOTE_CANCEL", "REVOKED", "EXPIRED")
        val triggers = setOf("user", "connect", "reconnect", "health", "renewal", "wake", "startup", "switch_node", "disconnect", "logout", "exit", "manual_recheck", "remote_stop", "timeout", "runtime_restart", "network_change", "lease_expiry", "revoke", "os_event", "quit", "remote_cancel", "automatic_retry")
        // Within one runtime, records are ordered by seq, which ignores wall-clock jumps. Runtimes
        // are ordered by the utc of their first record among the sorted ones, so the order holds
        // when a clock moves back. That text has a fixed width with three millisecond digits, so
        // string order is chronological order.
        private fun recordComparator(records: Collection<JSONObject>): Comparator<JSONObject> {
            // If runtime B's first record has utc 10:00:01 and runtime A's has 10:00:05, every B
            // record sorts before every A record whatever their seq values.
            val started = records.groupBy { it.getString("runtimeId") }.mapValues { (_, runtime) -> runtime.minBy { it.getLong("seq") }.getString("utc") }
            return compareBy({ started[it.getString("runtimeId")] }, { it.getString("runtimeId") }, { it.getLong("seq") })
        }

        // appendInstant(3) always prints exactly three fraction digits, giving the fixed width
        // that the comparator and validUtc rely on.
        fun currentUtc(): String = timestamp.format(Instant.now())
        private fun validUtc(value: String) = runCatching {
            // The text must have exactly this shape and also parse as an Instant.
            value.matches(Regex("""^\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z$""")) && Instant.parse(value).toString().isNotEmpty()
        }.getOrDefault(false)
        private val timestamp = DateTimeFormatterBuilder().appendInstant(3).toFormatter()
    }

    // The injected clock's text is used only if valid, otherwise the system clock; if either
    // throws, a fixed epoch timestamp is stored.
    private fun safeUtc(): String =
        try {
            utc().takeIf { validUtc(it) } ?: currentUtc()
        } catch (e: Throwable) {
            "1970-01-01T00:00:00.000Z"
        }

    private fun JSONObject.attachDialDiagnostic(role: String, stage: String, result: String, code: String?, value: JSONObject?) {
        // A diagnostic is attached only to a failed service presence record with code
        // PRESENCE_DIAL_FAILED.
        if (role != "service" || stage != "presence" || result != "failed" ||
            code != "PRESENCE_DIAL_FAILED" || value == null
        ) return
        val dialClass = value.opt("class") as? String ?: return
        val socketProtection = value.opt("socketProtection") as? String ?: return
        val duration = value.opt("durationMs") as? Number ?: return
        // socketProtection must be "failed" exactly when the class is socket_protection and
        // "unobserved" otherwise; the duration must be a whole number of 0 to 60,000 ms. Any
        // mismatch leaves the record without a diagnostic.
        if (dialClass !in dialClasses ||
            socketProtection != (if (dialClass == "socket_protection") "failed" else "unobserved") ||
            duration.toDouble() != duration.toLong().toDouble() || duration.toLong() !in 0..60_000
        ) return
        put("dialDiagnostic", JSONObject().put("class", dialClass)
            .put("socketProtection", socketProtection)
            .put("durationMs", duration.toLong()))
    }
}
