/*
 * Tracks one execution intent and checks a chain of verified profiles against it. begin binds a
 * copy of the capabilities to this instance's id, hashes its canonical JSON with SHA-256, and
 * opens a fresh intent with new incident and generation ids, resetting the chain. acceptVerified
 * then requires each profile's execution block to match that intent and hash and to advance the
 * sequence by exactly one. cancel and cancelAll drop the intent, so every later profile is
 * rejected until begin runs again. Public methods lock on the instance.
 */
package world.linghang.core

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal class NativeExecutionIntent {
    private val instanceId: String = UUID.randomUUID().toString()
    private var intent: JSONObject? = null
    private var capabilitiesHash: String? = null
    private var device: String? = null
    private var key: String? = null
    private var session: String? = null
    private var sequence = -1
    private var revision = 0L

    @Synchronized fun begin(capabilities: JSONObject): JSONObject {
        // The string round-trip copies the input, so adding instanceId leaves the caller's object
        // unchanged.
        val bound = JSONObject(capabilities.toString()).put("instanceId", instanceId)
        // Each byte becomes two lowercase hex digits, giving a 64-character hash.
        capabilitiesHash = MessageDigest.getInstance("SHA-256").digest(canonical(bound).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        intent = JSONObject().put("instanceId", instanceId).put("incidentId", UUID.randomUUID().toString())
            .put("generation", UUID.randomUUID().toString())
        sequence = -1; device = null; key = null; session = null
        revision = 0
        // Returns a copy, so callers cannot change the stored intent.
        return JSONObject(intent.toString())
    }
    fun cancel(expected: JSONObject): Boolean = synchronized(this) {
        val current = intent ?: return false
        // All three ids must match the current intent; otherwise the intent stays and false is
        // returned.
        if (listOf("instanceId", "incidentId", "generation").any { expected.optString(it) != current.getString(it) }) return false
        intent = null; capabilitiesHash = null
        true
    }
    @Synchronized fun cancelAll() { intent = null; capabilitiesHash = null }
    @Synchronized fun acceptVerified(profile: JSONObject, deviceId: String, deviceKeyId: String) {
        // With no intent, either before begin or after a cancel, every profile is rejected.
        val current = intent ?: reject()
        val execution = profile.getJSONObject("execution")
        val fields = setOf("version", "deviceId", "keyId", "sessionBinding", "incidentId", "generation",
            "requestId", "policyRevision", "capabilitiesSHA256", "instanceId", "stepId", "sequence")
        // The execution block must hold exactly these twelve keys, no more and no fewer, and its
        // version must be the integer 1.
        if (execution.keys().asSequence().toSet() != fields || execution.get("version") != 1) reject()
        for (field in listOf("instanceId", "incidentId", "generation")) if (execution.getString(field) != current.getString(field)) reject()
        for (field in listOf("requestId", "stepId")) {
            // Both ids must be UUID-shaped, with a version digit of 1 to 8 and a variant digit of
            // 8, 9, a or b, in either case.
            execution.getString(field).matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[1-8][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}".toRegex(RegexOption.IGNORE_CASE)
            ) || reject()
        }
        val profileSequence = (execution.get("sequence") as? Int) ?: reject()
        val profileRevision = (execution.get("policyRevision") as? Number)?.toLong() ?: reject()
        val sessionBinding = execution.getString("sessionBinding")
        // Example: right after begin, sequence is -1, so the first profile must carry 0, the next
        // 1, and so on up to 128. The revision must be at least 1 and may repeat but never drop.
        // The session binding must be 64 lowercase hex digits.
        if (profileSequence !in 0..128 || profileSequence != sequence + 1 || profileRevision < 1 || profileRevision < revision ||
            sessionBinding.matches("[a-f0-9]{64}".toRegex()).not() || execution.getString("capabilitiesSHA256") != capabilitiesHash ||
            execution.getString("deviceId") != deviceId || execution.getString("keyId") != deviceKeyId
        ) reject()
        // Once one profile is accepted, later ones must keep the same device, key and session
        // binding.
        if (sequence >= 0 && (device != deviceId || key != deviceKeyId || session != sessionBinding)) reject()
        // State changes only after every check passes, so a rejected profile leaves the chain as
        // it was.
        sequence = profileSequence; revision = profileRevision; device = deviceId; key = deviceKeyId; session = sessionBinding
    }
    private fun reject(): Nothing = throw NativeSignedConnectionProfile.Rejected()

    // Serializes JSON with sorted object keys so the hash is stable.
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().toList().joinToString(",", "{", "}") { canonicalEntry(this, value, it) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalElement(this, value, it) }
        is String -> JSONObject.quote(value)
        // Both Kotlin null and JSONObject.NULL print as null. Any other value type rejects.
        null, JSONObject.NULL -> "null"
        is Boolean, is Number -> value.toString()
        else -> reject()
    }

    companion object {
        /**
         * The helpers recurse through the instance's canonical. For example, {"b":1,"a":[true]}
         * becomes {"a":[true],"b":1}.
         */
        @JvmStatic
        fun canonicalEntry(intent: NativeExecutionIntent, value: JSONObject, key: String): String =
            "${JSONObject.quote(key)}:${intent.canonical(value.get(key))}"

        @JvmStatic
        fun canonicalElement(intent: NativeExecutionIntent, value: JSONArray, index: Int): String =
            intent.canonical(value.get(index))
    }
}
