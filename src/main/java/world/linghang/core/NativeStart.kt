/*
 * Carries one engine start request: engine, config, expiry, optional JSON sections and a finished
 * callback. Copies share one cancelled flag object, so cancelling through any copy is seen by all.
 */
package world.linghang.core

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

internal data class NativeStart(
    val id: String,
    val engine: String,
    val config: String,
    val expires: Long,
    val cancelled: AtomicBoolean = AtomicBoolean(false),
    val attempt: String = "",
    val replaceNetworkLock: Boolean = false,
    val protocol: String = "unknown",
    val leaseControl: JSONObject? = null,
    val profile: JSONObject? = null,
    val authorization: JSONObject? = null,
    val traceContext: JSONObject? = null,
    val finished: (Boolean) -> Unit,
)
