/*
 * Records connection-attempt diagnostics in a trace store kept in a JSON file in the app's files
 * directory. Each public call first runs configure, which builds the store and its identity once
 * from the package version, then reuses them. If the version data fails its checks, no store
 * exists, so calls do nothing or return the empty document. Writes and exports run one at a time,
 * in submission order, on a single daemon thread with a bounded queue. Failures are swallowed, and
 * the store is marked truncated where possible. Two mapping functions turn internal start-failure
 * codes into reported codes and stages.
 */
package world.linghang.core

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

internal object NativeConnectionTrace {
    /**
     * Set only inside configure, together with store; volatile so empty() can read it without
     * taking the lock.
     */
    @Volatile
    private var identity: NativeTraceIdentity? = null

    @Volatile
    private var store: NativeConnectionTraceStore? = null
    /**
     * Generated once per process, so every identity built here shares the same runtime id.
     */
    private val runtimeId by lazy { UUID.randomUUID().toString() }
    /**
     * With a queue of 128, AbortPolicy makes a further pending task throw
     * RejectedExecutionException. record turns that into markTruncated, and export returns the
     * empty document.
     */
    private val writer by lazy {
        ThreadPoolExecutor(
                1,
                1,
                30L,
                TimeUnit.SECONDS,
                ArrayBlockingQueue<Runnable>(128),
                ThreadFactory { runnable -> newThread(runnable) },
                ThreadPoolExecutor.AbortPolicy(),
        )
    }

    /**
     * A daemon thread, so queued diagnostics never keep the process alive.
     */
    @JvmStatic
    fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "linghang-diagnostics").apply { isDaemon = true }

    /**
     * A fallback with schemaVersion 1, no attempts or records, and truncated set to true, so
     * callers always get parseable JSON; it includes the identity if one has been configured.
     */
    private fun empty(): String {
        return JSONObject().put("schemaVersion", 1).put("identity", identity?.json() ?: JSONObject.NULL)
                .put("currentAttempt", JSONObject.NULL).put("attempts", JSONArray())
                .put("records", JSONArray()).put("truncated", true).toString()
    }

    /**
     * Synchronized so that concurrent first calls build only one store. A failed attempt is not
     * cached, so the next call tries again.
     */
    @Synchronized
    private fun configure(context: Context): NativeConnectionTraceStore? {
        store?.let { return it }
        return runCatching {
            val app = context.applicationContext
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            val version = info.versionName ?: return@runCatching null
            val build = info.longVersionCode
            // Accepts exactly three dot-separated groups of one to three digits: "2.10.3" passes,
            // while "2.10" and "2.10.3-beta" fail. The build number must be between 1 and
            // 999,999,999.
            val versionPattern = Pattern.compile("^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$")
            if (!versionPattern.matcher(version).matches() || build !in 1..999_999_999L) {
                return@runCatching null
            }
            val nextIdentity =
                    NativeTraceIdentity(
                            runtimeId,
                            "android",
                            "service",
                            version,
                            build,
                    )
            NativeConnectionTraceStore(
                            file = File(app.filesDir, "connection-trace.json"),
                            identity = nextIdentity,
                            monotonicMillis = { SystemClock.elapsedRealtime() },
                    )
                    .also {
                        // Both fields are assigned only after the store constructor returns, so if
                        // it throws they stay null.
                        identity = nextIdentity
                        store = it
                    }
        }.getOrNull()
    }

    /**
     * Returns the store's registered trace context, or null when configuration or registration
     * fails.
     */
    fun context(
            context: Context,
            payload: JSONObject?,
            parent: NativeTraceContext? = null,
            trigger: String = "connect",
    ): NativeTraceContext? {
        return runCatching { configure(context)?.register(payload, parent, trigger) }.getOrNull()
    }

    fun export(context: Context): String {
        return try {
            val activeStore = configure(context) ?: return empty()
            // The export is queued behind earlier record tasks, so it includes them. If it takes
            // longer than 500 ms, the TimeoutException falls through to empty().
            writer.submit<String> { activeStore.export() }.get(500L, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            empty()
        }
    }

    fun record(
            context: Context,
            traceContext: NativeTraceContext?,
            role: String,
            stage: String,
            result: String,
            failureCode: String? = null,
            intentStage: String? = null,
            diagnostic: JSONObject? = null,
    ) {
        // The outer runCatching catches a rejection from a full queue, and the inner one catches
        // store failures on the writer thread. Both mark the trace truncated. Note that
        // intentStage is passed on as requestedTrigger.
        runCatching {
            // A non-local return from record, allowed because runCatching is inline.
            val activeStore = configure(context) ?: return
            writer.execute {
                runCatching {
                            activeStore.record(
                                    context = traceContext,
                                    role = role,
                                    stage = stage,
                                    result = result,
                                    requestedTrigger = intentStage,
                                    code = failureCode,
                                    dialDiagnostic = diagnostic,
                            )
                        }
                        .onFailure { runCatching { activeStore.markTruncated() } }
            }
        }.onFailure { runCatching { store?.markTruncated() } }
    }

    /**
     * Some codes pass through unchanged, and unlisted codes collapse to the default; for example,
     * "NATIVE_LINKAGE_FAILED" becomes "NATIVE_START_FAILED".
     */
    fun authorizationCode(code: String): String {
        return when (code) {
            "PROFILE_AUTHORIZATION_REQUIRED" -> "AUTHORIZATION_REQUIRED"
            "PROFILE_SIGNATURE_INVALID" -> "SIGNATURE_INVALID"
            "MEMBERSHIP_EXPIRED" -> "MEMBERSHIP_EXPIRED"
            "DEVICE_PROOF_UNAVAILABLE" -> "DEVICE_PROOF_REQUIRED"
            "PRESENCE_UNAVAILABLE" -> "CONTROL_CHANNEL_UNAVAILABLE"
            "PRESENCE_DIAL_FAILED" -> code
            "SOCKET_PROTECTION_FAILED" -> "CONTROL_ROUTE_UNCONFIRMED"
            "TUN_OPEN_FAILED", "TUN_SETUP_FAILED" -> "TUN_START_FAILED"
            "CORE_START_TIMEOUT", "CORE_START_FAILED" -> "CORE_START_FAILED"
            "PRESENCE_FIRST_ECHO_FAILED" -> code
            "HANDOFF_CANCELLED" -> "HANDOFF_CANCELLED"
            "CORE_STOP_FAILED" -> "CLEANUP_FAILED"
            else -> "NATIVE_START_FAILED"
        }
    }

    /**
     * For example, "CORE_START_TIMEOUT" maps to "core_start", and any unlisted code maps to
     * "native_start".
     */
    fun startFailureStage(code: String): String {
        return when (code) {
            "PROFILE_AUTHORIZATION_REQUIRED" -> "signature_check"
            "PRESENCE_UNAVAILABLE", "PRESENCE_DIAL_FAILED", "PRESENCE_FIRST_ECHO_FAILED" ->
                    "presence"
            "TUN_OPEN_FAILED", "TUN_SETUP_FAILED" -> "tunnel_start"
            "NATIVE_LINKAGE_FAILED",
            "CORE_START_TIMEOUT",
            "CORE_START_FAILED",
            -> "core_start"
            else -> "native_start"
        }
    }
}
