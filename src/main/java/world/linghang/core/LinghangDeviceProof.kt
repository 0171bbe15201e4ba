/*
 * Keeps one P-256 signing key in the Android Keystore, creates it on first use, and exposes its
 * public key and two signing operations. sign checks a base64url JSON claim set against allowed
 * POST paths, field formats and this key's id, then signs the exact decoded bytes. signTransport
 * checks a fixed-layout binary message that must carry this key's public-key hash. The key id is
 * the lowercase hex SHA-256 of the encoded public key. Each public method is synchronized on the
 * object, so key creation and signing never interleave.
 */
package world.linghang.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.getcapacitor.JSObject
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import org.json.JSONObject

object LinghangDeviceProof {
    private const val alias = "world.linghang.device-proof.p256.v1"
    /**
     * Claims are signed only when their path is in this set.
     */
    private val paths = setOf(
        "/api/v1/devices",
        "/api/v1/devices/remove",
        "/api/v1/connection/config",
        "/api/v1/connection/revoke",
        "/api/v1/connection/lease/renew",
        "/api/v1/auth/refresh",
        "/api/v1/auth/remember",
        "/api/v1/auth/logout",
        "/api/v1/client/handoff/consume",
    )

    @Synchronized
    fun publicKey(): JSObject {
        val entry = key()
        return JSObject().apply { put("algorithm", "ES256-DER"); put("keyId", identifier(entry)); put("publicKeySpki", encode(entry.certificate.publicKey.encoded)); put("storage", "android-keystore") }
    }

    @Synchronized
    fun sign(payload: String): JSObject {
        // Re-encoding the decoded bytes and comparing them to the input rejects non-canonical
        // base64url, so the signature covers exactly the bytes the caller sent.
        require(payload.length <= 8192 && payload.matches(Regex("[A-Za-z0-9_-]+")))
        val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        require(bytes.size <= 4096 && encode(bytes) == payload)
        val claims = JSONObject(bytes.toString(Charsets.UTF_8))
        val entry = key()
        val identifier = identifier(entry)
        // getString throws JSONException on a missing key, so an absent field fails just as a
        // wrong value does.
        require(claims.get("version") == 1 && claims.getString("method") == "POST" && claims.getString("path") in paths && claims.getString("keyId") == identifier)
        require(claims.getString("bodySha256").matches(Regex("[a-f0-9]{64}")))
        require(claims.getString("deviceId").matches(Regex("[A-Za-z0-9_-]{8,128}")) && claims.getString("challengeId").matches(Regex("[A-Za-z0-9_-]{16,128}")) && claims.getString("nonce").matches(Regex("[A-Za-z0-9_-]{20,128}")) && claims.getString("sessionBinding").matches(Regex("[a-f0-9]{64}")) && claims.getString("accountId").length in 1..128)
        // Instant.parse throws on text that is not ISO-8601; the time itself is never compared
        // with the clock.
        require(Instant.parse(claims.getString("expiresAt")) != null)
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(entry.privateKey)
        signature.update(bytes)
        return JSObject().apply { put("keyId", identifier); put("signature", encode(signature.sign())) }
    }

    @Synchronized
    fun signTransport(messageBase64: String): String {
        require(messageBase64.length <= 1024 && messageBase64.matches(Regex("[A-Za-z0-9_-]+")))
        val message = Base64.decode(messageBase64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val purpose = "example-transport-pop/v1\u0000".toByteArray(Charsets.UTF_8)
        // The prefix with its NUL is 25 bytes, so the message must be exactly 25 + 25 + 161 = 211
        // bytes and must start with the prefix.
        require(message.size == 25 + purpose.size + 161 && message.copyOfRange(0, purpose.size).contentEquals(purpose) && encode(message) == messageBase64)
        // The byte right after the prefix must be 1 or 2, and the byte 161 past the prefix must be
        // 1.
        require(message[purpose.size] == 1.toByte() || message[purpose.size] == 2.toByte())
        require(message[purpose.size + 161] == 1.toByte())
        val entry = key()
        val publicKeyHash = MessageDigest.getInstance("SHA-256").digest(entry.certificate.publicKey.encoded)
        // 前缀之后第 33 至 64 字节须为本机公钥的 SHA-256 摘要
        require(message.copyOfRange(purpose.size + 33, purpose.size + 65).contentEquals(publicKeyHash))
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(entry.privateKey)
        signature.update(message)
        return encode(signature.sign())
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Each byte is formatted as two lowercase hex digits, giving a 64-character id.
     */
    private fun identifier(entry: KeyStore.PrivateKeyEntry): String = MessageDigest.getInstance("SHA-256").digest(entry.certificate.publicKey.encoded).joinToString("", transform = { "%02x".format(it) })

    /**
     * Loads the keystore and, if the alias is absent, generates a secp256r1 key for SHA-256
     * signing that needs no user authentication. It then returns the entry, or throws
     * IllegalStateException if that entry is not a private-key entry.
     */
    private fun key(): KeyStore.PrivateKeyEntry {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!store.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(false).build())
            generator.generateKeyPair()
        }
        return store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry ?: throw IllegalStateException()
    }
}
