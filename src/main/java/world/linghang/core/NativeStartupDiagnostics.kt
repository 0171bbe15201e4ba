/*
 * Tracks the startup stage the engine reached and a failure code, and each update replaces the
 * whole State so readers see a matching pair. The companion turns exceptions into reportable codes
 * and keeps one process-wide failure slot keyed by request id.
 */
package world.linghang.core

internal class NativeStartupDiagnostics {
    enum class Stage(val value: String) {
        IDLE("idle"),
        AUTHORIZE("authorize"),
        FOREGROUND("foreground"),
        CREATE_ENGINE("create_engine"),
        START_ENGINE("start_engine"),
        LEASE_CONTROL("lease_control"),
        RUNNING("running"),
    }

    data class State(
        val stage: Stage = Stage.IDLE,
        val failureCode: String = "none",
    )

    @Volatile
    private var current = State()

    fun begin() {
        current = State(stage = Stage.CREATE_ENGINE)
    }

    fun enter(stage: Stage) {
        current = State(stage = stage)
    }

    /**
     * Keeps the stage reached so far and changes only the code, so a failure during START_ENGINE
     * still reports START_ENGINE.
     */
    fun fail(error: Throwable) {
        current = State(stage = current.stage, failureCode = classify(error))
    }

    fun failAt(stage: Stage, error: Throwable) {
        current = State(stage = stage, failureCode = classify(error))
    }

    fun coreStopped() {
        current = State(stage = current.stage, failureCode = "CORE_STOPPED")
    }

    fun state(): State = current

    companion object {
        // Failure codes that may be reported as they are.
        private val allowed = setOf("CORE_BUSY", "CORE_START_FAILED",
            "CORE_STOP_FAILED", "CORE_UNAVAILABLE", "INVALID_CORE_CONFIG",
            "INVALID_CORE_CONFIG_PARSE", "INVALID_CORE_CONFIG_INIT", "MEMBERSHIP_EXPIRED",
            "PRESENCE_UNAVAILABLE", "PRESENCE_DIAL_FAILED", "PRESENCE_FIRST_ECHO_FAILED",
            "TUN_OPEN_FAILED", "TUN_SETUP_FAILED", "SOCKET_PROTECTION_FAILED",
            "DEVICE_PROOF_UNAVAILABLE", "PROFILE_AUTHORIZATION_REQUIRED")

        /**
         * Single slot: retaining a failure for one request overwrites any earlier request's
         * failure.
         */
        @Volatile
        private var lastFailure: RetainedFailure? = null

        data class RetainedFailure(
            val requestId: String,
            val state: State,
        )

        @Synchronized
        fun clearRetainedFailure(requestId: String) {
            /**
             * Clears only when the id matches, so an older request cannot erase a newer request's
             * failure.
             */
            if (lastFailure?.requestId == requestId) lastFailure = null
        }

        @Synchronized
        fun retainFailure(requestId: String, state: State) {
            // Ids that are not linghang- followed by exactly 36 hex digits or hyphens are never
            // retained.
            if (!requestId.matches(Regex("""^linghang-[a-fA-F0-9-]{36}${'$'}"""))) return
            // Retain only recognized failure codes.
            if (state.failureCode !in allowed &&
                state.failureCode !in setOf("NATIVE_START_FAILED", "NATIVE_LINKAGE_FAILED", "CORE_STOPPED")
            ) return
            lastFailure = RetainedFailure(requestId, state)
        }

        /**
         * A null id never matches, because every stored id has passed the pattern check.
         */
        fun retainedFailure(requestId: String?): State? = lastFailure
            ?.takeIf { it.requestId == requestId }
            ?.state

        internal fun classify(error: Throwable): String {
            // Look through at most four causes for a known failure code.
            var cursor: Throwable? = error
            var depth = 0
            // Checks the error itself and up to three causes. For example,
            // RuntimeException("wrap") caused by IllegalStateException("CORE_BUSY") returns
            // CORE_BUSY at depth 1. A message must equal a code exactly; anything else gives
            // NATIVE_START_FAILED.
            while (depth < 4 && cursor != null) {
                if (cursor is LinkageError) return "NATIVE_LINKAGE_FAILED"
                val message = cursor.message
                if (message != null && message in allowed) return message
                cursor = cursor.cause
                depth += 1
            }
            return "NATIVE_START_FAILED"
        }
    }
}
