/*
 * Serializes one connection attempt's trace fields; a missing parentAttemptId is written as
 * JSONObject.NULL so the key stays present.
 */
package world.linghang.core

import org.json.JSONObject

data class NativeTraceContext(
  val attemptId: String,
  val parentAttemptId: String?,
  val reconnectGeneration: Int,
  val trigger: String,
) {
  fun json(): JSONObject =
    JSONObject()
      .put("attemptId", attemptId)
      .put("parentAttemptId", parentAttemptId ?: JSONObject.NULL)
      .put("reconnectGeneration", reconnectGeneration)
      .put("trigger", trigger)
}
