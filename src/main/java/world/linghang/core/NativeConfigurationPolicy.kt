/*
 * Checks that a proposed engine configuration is exactly what a policy allows for a given
 * connection profile. verify rebuilds the expected document from a copy of the policy template
 * chosen by the profile's engine, protocol and routing mode. It inserts a proxy entry built from
 * the profile and takes the local port from the configuration after a range check. Both sides are
 * then compared through a canonical JSON form with sorted keys. Any mismatch, missing field or
 * other exception comes out as Rejected, so callers see a single failure type.
 */
package world.linghang.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import world.linghang.core.NativeSignedConnectionProfile.Rejected
import java.util.Locale
import java.util.regex.Pattern

object NativeConfigurationPolicy {
    // Serializes JSON with sorted object keys so equal documents compare equal.
    @Throws(Rejected::class)
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { canonicalMember(value, it) }
        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { canonicalElement(value, it) }
        is String -> JSONObject.quote(value)
        // Both a missing value and JSONObject.NULL print as null. Any other type rejects the whole
        // document.
        null, JSONObject.NULL -> "null"
        is Boolean, is Number -> value.toString()
        else -> throw Rejected()
    }

    @JvmStatic
    fun canonicalMember(value: JSONObject, key: String): String = JSONObject.quote(key) + ":" + canonical(value.get(key))

    @JvmStatic
    fun canonicalElement(value: JSONArray, index: Int): String = canonical(value.get(index))

    @Throws(JSONException::class, Rejected::class)
    private fun proxy(profile: JSONObject): JSONObject {
        val engine = profile.getString("engine")
        val protocol = profile.getString("protocol")
        // Only two engine and protocol pairs pass: sing-box with vless-reality and mihomo with
        // hysteria2. Any other pair is rejected before the rest of the profile is read.
        requireValid(engine == "sing-box" && protocol == "vless-reality" ||
            engine == "mihomo" && protocol == "hysteria2")
        val port = profile.getInt("serverPort")
        requireValid(port in 1..65535)
        val server = profile.getString("server")
        // 253 characters is the maximum length of a DNS name.
        requireValid(server.length in 1..253)
        val credentials = profile.getJSONObject("credentials")
        val result = JSONObject()
            .put("type", if (protocol == "vless-reality") "vless" else "hysteria2")
            .put("server", server)
        // sing-box output uses snake_case keys, a tag and server_port. The mihomo branch writes
        // the same data with kebab-case keys, a name and port.
        if (engine == "sing-box") {
            result.put("tag", "proxy").put("server_port", port)
            if (protocol == "vless-reality") {
                val reality = profile.getJSONObject("reality")
                result.put("uuid", credentials.getString("uuid"))
                    .put("flow", "xtls-rprx-vision").put("packet_encoding", "xudp")
                    .put("tls", JSONObject().put("enabled", true)
                        .put("server_name", reality.getString("serverName"))
                        .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                        .put("reality", JSONObject().put("enabled", true)
                            .put("public_key", reality.getString("publicKey"))
                            .put("short_id", reality.getString("shortId"))))
            } else {
                val tls = profile.getJSONObject("tls")
                requireValid(!tls.has("certificateSha256"))
                result.put("password", credentials.getString("password"))
                    .put("tls", JSONObject().put("enabled", true)
                        .put("server_name", tls.getString("serverName")))
            }
            // Only the key and lease ids are copied from the device proof, under version 1.
            val proof = profile.getJSONObject("deviceProof")
            result.put("device_proof", JSONObject().put("version", 1)
                .put("key_id", proof.getString("keyId"))
                .put("lease_id", proof.getString("leaseId")))
        } else {
            result.put("name", "proxy").put("port", port)
            if (protocol == "vless-reality") {
                val reality = profile.getJSONObject("reality")
                result.put("uuid", credentials.getString("uuid")).put("network", "tcp")
                    .put("tls", true).put("udp", true).put("flow", "xtls-rprx-vision")
                    .put("servername", reality.getString("serverName"))
                    .put("client-fingerprint", "chrome")
                    .put("reality-opts", JSONObject()
                        .put("public-key", reality.getString("publicKey"))
                        .put("short-id", reality.getString("shortId")))
            } else {
                val tls = profile.getJSONObject("tls")
                result.put("password", credentials.getString("password"))
                    .put("sni", tls.getString("serverName"))
                    .put("skip-cert-verify", false)
                // An optional pin must be 64 hex digits, the length of a SHA-256 digest. It is
                // stored lowercased, so mixed-case input compares equal.
                if (tls.has("certificateSha256")) result.put("fingerprint",
                    tls.getString("certificateSha256").also {
                        requireValid(Pattern.compile("[a-fA-F0-9]{64}").matcher(it).matches())
                    }.lowercase(Locale.ROOT))
            }
            val proof = profile.getJSONObject("deviceProof")
            result.put("device-proof", JSONObject().put("version", 1)
                .put("key-id", proof.getString("keyId"))
                .put("lease-id", proof.getString("leaseId")))
        }
        return result
    }

    @Throws(Rejected::class)
    private fun requireValid(condition: Boolean) {
        if (!condition) throw Rejected()
    }

    // Rebuilds the expected configuration from the policy template and compares it canonically.
    @Throws(JSONException::class, Rejected::class)
    private fun verifyChecked(
        profile: JSONObject,
        configuration: JSONObject,
        policy: JSONObject,
    ) {
        // The version must read as the integer 1 and the platform must be android.
        requireValid(policy.get("version") == 1 && policy.getString("platform") == "android")
        val revision = policy.getString("ruleRevision")
        requireValid(Pattern.compile("[A-Za-z0-9._-]{1,128}").matcher(revision).matches())
        // A profile without ruleRevision is accepted; if the field is present, it must match the
        // policy's.
        if (profile.has("ruleRevision")) {
            requireValid(profile.getString("ruleRevision") == revision)
        }
        // The template is copied through its JSON text so the edits below leave the policy object
        // unchanged. Its key is engine, protocol and routingMode joined by colons.
        val template = JSONObject(policy.getJSONObject("templates")
            .getJSONObject(
                "${profile.getString("engine")}:${profile.getString("protocol")}:${
                    profile.getString("routingMode")
                }"
            ).toString())
        if (profile.getString("engine") == "sing-box") {
            template.getJSONArray("outbounds").put(0, proxy(profile))
            // The second inbound's listen_port is the only value taken from the configuration,
            // limited to 1024–65535. The first DNS rule is pointed at the profile's server.
            val port = configuration.getJSONArray("inbounds").getJSONObject(1)
                .getInt("listen_port")
            requireValid(port in 1024..65535)
            template.getJSONArray("inbounds").getJSONObject(1).put("listen_port", port)
            template.getJSONObject("dns").getJSONArray("rules").getJSONObject(0)
                .put("domain", JSONArray().put(profile.getString("server")))
        } else {
            template.getJSONArray("proxies").put(0, proxy(profile))
            // For mihomo, the top-level mixed-port is the only value copied from the
            // configuration.
            val port = configuration.getInt("mixed-port")
            requireValid(port in 1024..65535)
            template.put("mixed-port", port)
        }
        // Key order does not matter here, but any other difference fails, including extra, missing
        // or reordered array items.
        requireValid(canonical(template) == canonical(configuration))
    }

    fun verify(
        profile: JSONObject,
        configuration: JSONObject,
        policy: JSONObject,
    ) {
        // Rejected is rethrown unchanged. JSONException, missing keys, index errors and any other
        // exception become a new Rejected without the cause.
        try { verifyChecked(profile, configuration, policy) }
        catch (rejected: Rejected) { throw rejected }
        catch (e: Exception) { throw Rejected() }
    }
}
