/*
 * Serializes the runtime's identity fields, including the numeric build, into a flat JSONObject
 * with one key per property.
 */
package world.linghang.core

import org.json.JSONObject

data class NativeTraceIdentity(
  val runtimeId: String,
  val platform: String,
  val role: String,
  val appVersion: String,
  val build: Long,
) {
  fun json(): JSONObject =
    JSONObject()
      .put("runtimeId", runtimeId)
      .put("platform", platform)
      .put("role", role)
      .put("appVersion", appVersion)
      .put("build", build)
}
