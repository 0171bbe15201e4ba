/*
 * Holds the authorized deadline of a lease, taken from verified signed profiles. The deadline is
 * the earlier of a caller cap and the profile's effectiveUntil. begin hands out a Ticket tied to
 * this instance and its current epoch. apply accepts a newer profile only with a still-valid
 * ticket and an identity unchanged apart from expiresAt. clear ends the lease, and every failed
 * check throws Rejected.
 */
package world.linghang.core

import org.json.JSONArray
import org.json.JSONObject

internal class NativeLeaseAuthorizationState(
    initial: NativeSignedConnectionProfile.Verified,
    maxDeadline: Long,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // owner is compared by reference, so tickets from another instance are refused.
    class Ticket internal constructor(internal val owner: Any, internal val epoch: Long)
    private val owner = Any()
    private var epoch = 0L
    private var active = true
    private var currentDeadline = minOf(maxDeadline, initial.effectiveUntil)
    private var issuedAt = initial.issuedAt
    private var grantEnd = initial.authorizedUntil
    private var signedProfile = canonical(initial.profile)
    // Computed once. Every later profile must equal it apart from expiresAt.
    private val fixedIdentity = identity(initial.profile)

    // Example: with a maxDeadline of 5000 and an effectiveUntil of 4000, the deadline is 4000. It
    // must be later than now and no later than authorizedUntil.
    init { valid(currentDeadline > now() && currentDeadline <= grantEnd) }
    @Synchronized fun begin(): Ticket {
        valid(active && currentDeadline > now())
        return Ticket(owner, epoch)
    }

    @Synchronized fun apply(
        ticket: Ticket,
        next: NativeSignedConnectionProfile.Verified,
        maxDeadline: Long,
        update: (Long) -> Unit,
    ): Long {
        valid(active && ticket.owner === owner && ticket.epoch == epoch && currentDeadline > now())
        valid(identity(next.profile) == fixedIdentity)
        val signed = canonical(next.profile)
        // An exact repeat of the stored profile returns the current deadline without calling
        // update.
        if (next.issuedAt == issuedAt && next.authorizedUntil == grantEnd && signed == signedProfile) return currentDeadline

        // Otherwise issuedAt must strictly increase, so an older profile, or a different one with
        // the same issuedAt, is rejected.
        valid(next.issuedAt > issuedAt)
        val candidate = minOf(maxDeadline, next.effectiveUntil)
        valid(candidate > now())
        // The deadline is unchanged, so the new profile is recorded without calling update.
        if (candidate == currentDeadline) {
            issuedAt = next.issuedAt; grantEnd = next.authorizedUntil; signedProfile = signed
            return currentDeadline
        }
        // update runs before any field changes, so if it throws, the stored deadline and profile
        // stay as they were.
        update(candidate)
        currentDeadline = candidate; issuedAt = next.issuedAt; grantEnd = next.authorizedUntil; signedProfile = signed
        return currentDeadline
    }

    // Raising the epoch voids every outstanding ticket, and active set to false makes begin and
    // apply fail from then on.
    @Synchronized fun clear() { active = false; epoch += 1 }

    private fun valid(value: Boolean) {
        if (!value) throw NativeSignedConnectionProfile.Rejected()
    }
    @Synchronized fun deadline(): Long = currentDeadline

    companion object {
        // The profile's identity is its canonical form without "expiresAt".
        private fun identity(profile: JSONObject): String {
            val copy = JSONObject()
            // Example: {"a":1,"expiresAt":9} and {"a":1,"expiresAt":12} give the same identity.
            profile.keys().forEach { if (it != "expiresAt") copy.put(it, profile.get(it)) }
            return canonical(copy)
        }
        fun canonicalEntry(value: JSONObject, key: String): String = "${JSONObject.quote(key)}:${canonical(value.get(key))}"
        fun canonicalElement(value: JSONArray, index: Int): String = canonical(value.get(index))
        private fun canonical(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().sorted().toList().joinToString(",", "{", "}") { canonicalEntry(value, it) }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalElement(value, it) }
            is String -> JSONObject.quote(value)
            null, JSONObject.NULL -> "null"
            is Boolean, is Number -> value.toString()
            else -> throw NativeSignedConnectionProfile.Rejected()
        }
    }
}
