/*
 * Keeps a device's connection lease alive against the control service. It holds the lease id,
 * device id, bearer token and optional refresh token read from a lease JSON, and keeps a verified
 * signed connection profile in NativeLeaseAuthorizationState. renew refreshes the token when the
 * renewal policy asks for it and a refresh token is held, then posts a lease renewal. Each of
 * those requests goes through signed, which calls send twice: once to get a device-proof challenge
 * and once to send the signed request. The reply is checked against the original profile identity,
 * verified again, and returned as a Renewal that the caller commits through applyRenewal.
 * diagnostic, isRevoked and traceFailure sort the thrown failures, and the top-level helpers load
 * size-limited JSON assets.
 */
package world.linghang.core

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import world.linghang.core.NativeSignedConnectionProfile.Rejected

/**
 * Construction parses the lease JSON, copies the execution fields and verifies the initial
 * profile. Any missing field, bad format or failed verification throws, so no instance exists with
 * unchecked state.
 */
class LinghangLeaseControl(
    private val context: Context,
    value: JSONObject,
    profile: JSONObject,
    profileAuthorization: JSONObject?,
    nowMillis: Long,
    private val traceStage: (String) -> Unit = { ignoreStage(it) },
) {
    val id = value.getString("leaseId")
    private val deviceId = value.getString("deviceId")
    // Replaced by renew when a refresh succeeds and blanked by clear; it is used as the bearer for
    // lease renewals.
    private var token = value.getString("token")
    // Held in epoch milliseconds; Instant.parse needs an ISO-8601 instant with a zone designator,
    // otherwise it throws.
    private var tokenExpires = Instant.parse(
        value.getString("tokenExpiresAt"),
    ).toEpochMilli()
    // When the field is absent this is empty, which init accepts and renew treats as having no
    // refresh token.
    private var refreshToken = value.optString(
        "refreshToken",
        "",
    )
    // Holds the last stage entered by renew. It is volatile so other threads reading diagnostic
    // see the latest value, and it keeps the stage of a failure because nothing resets it.
    @Volatile
    var renewalStage = "idle"
        private set

    // Fixed at construction; every renewed profile must produce the same string once its expiresAt
    // is ignored.
    private val profileIdentity = identity(profile)
    // Only these three string fields are copied, and getString throws if any is missing. When
    // execution is absent the value is null and renew sends no execution member.
    private val execution = profile.optJSONObject("execution")?.let {
        JSONObject()
            .put("incidentId", it.getString("incidentId"))
            .put("generation", it.getString("generation"))
            .put("stepId", it.getString("stepId"))
    }
    // The verified starting profile seeds the state, and the lambda reads the upper lease bound
    // fresh on each call rather than capturing it now.
    private val authorizationState = NativeLeaseAuthorizationState(
        verifyProfile(profile, profileAuthorization, nowMillis),
        nowMillis,
        { LinghangControlChannel.leaseBounds().upperUnixMillis },
    )

    // Counts successful renew calls only, since it is incremented after every check has passed.
    @Volatile
    var renewalCount = 0
        private set

    // Result of renew that has not yet taken effect. The ticket from authorizationState.begin ties
    // it to the state it started from, and expires is the verified profile's effectiveUntil, not
    // the raw lease expiry.
    data class Renewal internal constructor(
        internal val ticket:
            NativeLeaseAuthorizationState.Ticket,
        val verified:
            NativeSignedConnectionProfile.Verified,
        val expires: Long,
    )

    init {
        /**
         * Uses the base64url alphabet; a 15-character id fails and a 16-character one passes.
         */
        require(
            Pattern.compile("[A-Za-z0-9_-]{16,128}")
                .matcher(id)
                .matches(),
        )
        require(
            Pattern.compile("[A-Za-z0-9_-]{8,128}")
                .matcher(deviceId)
                .matches(),
        )
        require(token.length in 1..4096)
        /**
         * The empty alternative after the bar lets an absent refresh token pass. Otherwise exactly
         * 64 lowercase hex characters are required, so uppercase hex is rejected.
         */
        require(
            Pattern.compile("[a-f0-9]{64}|").matcher(
                refreshToken,
            ).matches(),
        )
    }

    // Deterministic JSON form with sorted object keys, used for body hashes and profile identity.
    private fun canonical(obj: JSONObject): String = encode(obj)

    // Object keys are sorted so their order cannot change the output: {"b":1,"a":[true,null]}
    // becomes {"a":[true,null],"b":1}. Any value that is not an object, array, string, boolean,
    // number or null throws IllegalArgumentException.
    private fun encode(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().sorted().toList()
                .joinToString(",", "{", "}") { canonicalMember(this, value, it) }
            is JSONArray -> (0 until value.length()).joinToString(
                ",",
                "[",
                "]",
            ) { canonicalElement(this, value, it) }
            is String -> JSONObject.quote(value)
            // Covers both Kotlin null and the NULL sentinel from org.json.
            null, JSONObject.NULL -> "null"
            is Boolean, is Number -> value.toString()
            else -> throw IllegalArgumentException()
        }

    // Static bridges that let the joinToString lambdas call back into the given instance's encode
    // for each member or element.
    companion object {
        @JvmStatic
        fun canonicalMember(control: LinghangLeaseControl, value: JSONObject, key: String): String =
            "${JSONObject.quote(key)}:${control.encode(value.get(key))}"

        @JvmStatic
        fun canonicalElement(control: LinghangLeaseControl, value: JSONArray, index: Int): String =
            control.encode(value.get(index))

        @JvmStatic
        fun ignoreStage(stage: String): Any = Unit
    }

    // The stage is recorded before tracing so diagnostic sees it, and trace callback errors are
    // swallowed so tracing never aborts a renewal.
    private fun enterStage(stage: String) {
        renewalStage = stage
        runCatching { traceStage(stage) }
    }

    // Base64url without padding or line breaks, so the result fits in a header value.
    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )

    // Canonical profile form without its expiry, so renewed profiles can be compared.
    private fun identity(source: JSONObject): String {
        // A shallow copy: nested values are shared with source rather than cloned, but canonical
        // only reads them.
        val copy = JSONObject()
        source.keys().forEach {
            if (it != "expiresAt") {
                copy.put(it, source.get(it))
            }
        }
        return canonical(copy)
    }

    private fun send(
        path: String,
        body: JSONObject,
        bearer: String,
        proofHeader: String = "",
    ): JSONObject {
        authorizationState.begin()
        // An empty bearer becomes an empty authorization value rather than a bare "Bearer "
        // prefix.
        val response = LinghangControlChannel.perform(
            context,
            "https://node.control.example$path",
            "POST",
            body.toString(),
            if (bearer.isEmpty()) "" else "Bearer $bearer",
            proofHeader,
            requireTime = true,
        )
        // The body arrives as a string in data and is parsed before the status is checked, so a
        // non-JSON error body throws a JSONException rather than Rejected.
        val data = JSONObject(response.getString("data"))
        val status = response.getInt("status")
        if (status !in 200..299) {
            // The fallback applies only when there is no error object. An error object without a
            // code gives "" because optString defaults to empty. For example, status 503 with a {}
            // body throws Rejected("lease_unavailable", 503).
            val code = data.optJSONObject("error")?.optString("code")
                ?: "lease_unavailable"
            throw Rejected(code, status)
        }
        return data
    }

    // Requests a device-proof challenge for the body, checks it, signs it and sends the request with the proof.
    private fun signed(
        path: String,
        body: JSONObject,
        bearer: String,
    ): JSONObject {
        runCatching { traceStage("device_proof") }
        val key = LinghangDeviceProof.publicKey()
        // Hash of the canonical body as 64 lowercase hex characters (32 bytes, two digits each),
        // which the challenge payload must echo back.
        val bodySha256 = MessageDigest.getInstance("SHA-256")
            .digest(canonical(body).toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        val challenge = send(
            "/api/v1/device-proof/challenges",
            JSONObject()
                .put("deviceId", deviceId)
                .put("method", "POST")
                .put("path", path)
                .put("bodySha256", bodySha256)
                .put("publicKeySpki", key.getString("publicKeySpki"))
                .also {
                    // The refresh call has no bearer yet, so the refresh token goes in the
                    // challenge body and the challenge is requested with an empty bearer.
                    if (path == "/api/v1/auth/refresh") {
                        it.put("refreshToken", refreshToken)
                    }
                },
            if (path == "/api/v1/auth/refresh") "" else bearer,
        )
        // The payload is base64url JSON, and each checked field must echo what was requested. A
        // challenge for another device, key, path or body fails require with
        // IllegalArgumentException.
        val payload = JSONObject(
            String(Base64.decode(
                challenge.getString("payload"),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            ), Charsets.UTF_8),
        )
        require(payload.getInt("version") == 1)
        require(payload.getString("challengeId") == challenge.getString("challengeId"))
        require(payload.getString("nonce") == challenge.getString("nonce"))
        require(payload.getString("keyId") == key.getString("keyId"))
        require(payload.getString("path") == path)
        require(payload.getString("method") == "POST")
        require(payload.getString("bodySha256") == bodySha256)
        require(payload.getString("deviceId") == deviceId)
        val deadline = Instant.parse(payload.getString("expiresAt")).toEpochMilli()
        // The challenge expiry must pass permitsDeadline with 65_000; the lease expiry in renew is
        // checked with 310_000 instead.
        require(
            LinghangControlChannel.leaseBounds(true)
                .permitsDeadline(deadline, 65_000),
        )
        // The still-encoded payload string is signed, not the decoded JSON.
        val signature = LinghangDeviceProof.sign(challenge.getString("payload"))
        val proof = JSONObject()
            .put("version", 1)
            .put("challengeId", challenge.getString("challengeId"))
            .put("signature", signature.getString("signature"))
            .toString()
        // The proof JSON is base64url-encoded into the header for the real request, which repeats
        // the same path, body and bearer.
        val header = encode(proof.toByteArray(Charsets.UTF_8))
        return send(path, body, bearer, header)
    }

    // Checks the profile against this device's key id and the current lease bounds. The keys come
    // from the bundled asset, and a failure to load it throws
    // NativeSignedConnectionProfile.Rejected.
    private fun verifyProfile(
        profile: JSONObject,
        authorization: JSONObject?,
        nowMillis: Long,
    ): NativeSignedConnectionProfile.Verified {
        val bounds = LinghangControlChannel.leaseBounds(true)
        val keyId = LinghangDeviceProof.publicKey().getString("keyId")
            ?: throw NativeSignedConnectionProfile.Rejected()
        return NativeSignedConnectionProfile.verify(
            profile,
            authorization,
            profileAuthorizationKeys(context),
            nowMillis,
            keyId,
            bounds.upperUnixMillis,
            bounds.lowerUnixMillis,
        )
    }

    // Commits a Renewal. Passing its ticket lets authorizationState decide whether the renewal
    // still matches its current state; update and the returned Long are handled by that state.
    fun applyRenewal(
        value: Renewal,
        update: (Long) -> Unit,
    ): Long =
        authorizationState.apply(
            value.ticket,
            value.verified,
            value.expires,
            update,
        )

    // Afterwards the refresh token is empty, so a later renew skips the refresh step and renews
    // with an empty bearer.
    fun clear() {
        authorizationState.clear()
        token = ""
        refreshToken = ""
        tokenExpires = 0
    }

    // Prefixes the last stage entered. A failed lease check after the "lease" stage gives
    // "lease:invalid_response", and a 503 during the refresh gives "refresh:http_503".
    fun diagnostic(error: Exception) =
        "$renewalStage:" + when (error) {
            is NativeSignedConnectionProfile.Rejected ->
                "authorization_rejected"

            is Rejected ->
                "http_${error.status}"

            is IllegalArgumentException ->
                "invalid_response"

            else -> "unavailable"
        }

    // Carries the status and server error code of a non-2xx control response. Inside the class
    // this name shadows the imported NativeSignedConnectionProfile.Rejected.
    class Rejected(val code: String, val status: Int) : Exception()

    // Counts any profile rejection, any 401 or 403, or a listed code at any status.
    // Rejected("lease_expired", 500) is revoked, while Rejected("", 500) is not.
    fun isRevoked(error: Exception): Boolean =
        error is NativeSignedConnectionProfile.Rejected ||
            (
                error is Rejected &&
                    (
                        error.status == 401 ||
                            error.status == 403 ||
                            error.code in setOf(
                                "device_session_removed",
                                "device_session_inactive",
                                "device_proof_invalid",
                                "device_proof_required",
                                "account_disabled",
                                "lease_expired",
                                "lease_invalid",
                                "refresh_session_invalid",
                                "membership_expired",
                            )
                        )
                )

    // Synchronized so concurrent calls cannot interleave token updates; the ticket is taken before
    // any network call.
    @Synchronized
    fun renew(): Renewal {
        enterStage("begin")
        val ticket = authorizationState.begin()
        /**
         * Refreshes only when the policy says the token is due and a well-formed refresh token is
         * held; an empty one goes straight to the request.
         */
        if (
            NativeRenewalPolicy.INSTANCE.shouldRefreshToken(
                tokenExpires,
                LinghangControlChannel
                    .leaseBounds()
                    .upperUnixMillis,
            ) &&
            refreshToken
                .matches(Regex("[a-f0-9]{64}"))
        ) {
            enterStage("refresh")
            val data = signed(
                "/api/v1/auth/refresh",
                JSONObject().put("refreshToken", refreshToken),
                "",
            )
            // The token is replaced only after the length check passes, and refreshToken itself
            // stays unchanged.
            val newToken = data.getString("token")
            require(newToken.length in 1..4096)
            token = newToken
            tokenExpires = Instant.parse(
                data.getString("expiresAt"),
            ).toEpochMilli()
        }
        enterStage("request")
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("leaseId", id)
        execution?.let { body.put("execution", it) }
        val data = signed(
            "/api/v1/connection/lease/renew",
            body,
            token,
        )
        enterStage("lease")
        val lease = data.getJSONObject("lease")
        /**
         * A reply for a different lease throws here.
         */
        require(lease.getString("id") == id)
        val expires = Instant.parse(
            lease.getString("expiresAt"),
        ).toEpochMilli()
        require(
            LinghangControlChannel.leaseBounds(true)
                .permitsDeadline(expires, 310_000),
        )

        val config = data.getJSONObject("nativeConfig")
        enterStage("profile_identity")
        /**
         * The returned profile must expire exactly with the lease and match the original profile
         * in every other top-level field.
         */
        require(
            config.getString("expiresAt") ==
                lease.getString("expiresAt") &&
                identity(config) == profileIdentity,
        )
        enterStage("signature")
        /**
         * Verified using the lease's own expiry as the time, not the current clock.
         */
        val verified = verifyProfile(
            config,
            data.optJSONObject("profileAuthorization"),
            expires,
        )
        enterStage("verified")
        renewalCount++
        return Renewal(ticket, verified, verified.effectiveUntil)
    }

    // Branches are tried in order, so codes win over status: Rejected("lease_expired", 401) gives
    // hard_expired/LEASE_EXPIRED, not AUTHORIZATION_REQUIRED. Unlisted codes with 401 or 403 give
    // failed/AUTHORIZATION_REQUIRED, and with other statuses they fall through to
    // soft_failure/NETWORK_UNAVAILABLE.
    fun traceFailure(error: Exception): Pair<String, String> {
        return when {
            error is NativeSignedConnectionProfile.Rejected -> {
                Pair(
                    "failed",
                    "AUTHORIZATION_REQUIRED",
                )
            }
            error is Rejected &&
                error.code == "membership_expired" -> {
                Pair(
                    "hard_expired",
                    "MEMBERSHIP_EXPIRED",
                )
            }
            error is Rejected &&
                error.code == "lease_expired" -> {
                Pair(
                    "hard_expired",
                    "LEASE_EXPIRED",
                )
            }
            error is Rejected &&
                error.code in setOf(
                    "device_session_removed",
                    "device_session_inactive",
                    "account_disabled",
                ) -> {
                Pair(
                    "revoked",
                    "DEVICE_REVOKED",
                )
            }
            error is Rejected &&
                error.code == "device_proof_invalid" -> {
                Pair(
                    "failed",
                    "DEVICE_PROOF_INVALID",
                )
            }
            error is Rejected &&
                error.code == "device_proof_required" -> {
                Pair(
                    "failed",
                    "DEVICE_PROOF_REQUIRED",
                )
            }
            error is Rejected &&
                error.code == "lease_invalid" -> {
                Pair(
                    "failed",
                    "LEASE_INVALID",
                )
            }
            error is Rejected &&
                error.code == "refresh_session_invalid" -> {
                Pair(
                    "revoked",
                    "AUTHORIZATION_REVOKED",
                )
            }
            error is Rejected && error.status in setOf(401, 403) -> {
                Pair(
                    "failed",
                    "AUTHORIZATION_REQUIRED",
                )
            }
            // Failed require checks on responses land here as CONFIG_INVALID.
            error is IllegalArgumentException -> {
                Pair(
                    "soft_failure",
                    "CONFIG_INVALID",
                )
            }
            else -> {
                Pair(
                    "soft_failure",
                    "NETWORK_UNAVAILABLE",
                )
            }
        }
    }
}

// Reads a bundled JSON asset, rejecting anything larger than the limit or unreadable.
@Throws(Rejected::class)
private fun profileAsset(context: Context, name: String, limit: Int): JSONObject =
    try {
        context.assets.open(name).use { input ->
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so the total never passes the limit. With a limit of
                // 32768, holding 30000 bytes and reading 4096 more gives 34096 and rejects.
                if (bytes.size() + read > limit) throw Rejected()
                bytes.write(buffer, 0, read)
            }
            NativeStrictJson.objectValue(String(bytes.toByteArray(), Charsets.UTF_8), limit)
        }
    } catch (e: Exception) {
        // Every error, including the size rejection, a missing asset or a JSON parse failure,
        // becomes one NativeSignedConnectionProfile.Rejected.
        throw Rejected()
    }

/**
 * The limit is 32 * 1024 = 32,768 bytes.
 */
@Throws(Rejected::class)
fun profileAuthorizationKeys(context: Context): JSONObject =
    profileAsset(context, "network-authorization-public-keys.json", 32 * 1024)

/**
 * The limit is 64 * 1024 * 1024 = 67,108,864 bytes.
 */
@Throws(Rejected::class)
fun profileConfigurationPolicy(context: Context): JSONObject =
    profileAsset(context, "network-configuration-policy.json", 64 * 1024 * 1024)
