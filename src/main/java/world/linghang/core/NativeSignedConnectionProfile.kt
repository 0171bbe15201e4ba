/*
 * Checks a signed remote connection profile envelope and either returns a Verified result or
 * throws Rejected. verify checks the envelope shape and takes the key with the matching keyId from
 * the keyring. It rebuilds that key as a P-256 public key from its blob, converts the raw r||s
 * signature to DER and checks it over the raw payload bytes. Only then does it decode the payload
 * as strict UTF-8 JSON, check its times, type-check the inner profile through profileTypes and
 * compare it with expected as canonical JSON. bindControlContext is a separate check that ties a
 * control object to the tunnel id and the profile's lease id.
 */
package world.linghang.core

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/** 已签名远程配置仲裁器：验签、时序、配置绑定和指纹计算都在这里完成。 */
object NativeSignedConnectionProfile {
/**
 * The message is fixed, so callers see the same code whichever check failed.
 */
class Rejected : Exception("PROFILE_AUTHORIZATION_REQUIRED")
/**
 * authorizedUntil carries the envelope expiresAt, payloadSha256 is lowercase hex of the signed
 * bytes, and effectiveUntil is the earliest of the envelope expiry, the profile's expiresAt and
 * trustedFrom.
 */
data class Verified(
  val profile: JSONObject,
  val issuedAt: Long,
  val authorizedUntil: Long,
  val payloadSha256: String,
  val effectiveUntil: Long,
)
/**
 * Allowed top-level profile keys; verify checks both the signed profile and expected against this
 * set.
 */
private val profileFields = setOf("version", "engine", "protocol", "server", "serverPort", "routingMode", "credentials", "reality", "tls", "nodeId", "expectedExitIp", "configRevision", "ruleRevision", "deviceProof", "expiresAt", "execution")
/**
 * Only a real String passes; a number or JSONObject.NULL rejects, and a missing key throws from
 * get, which the callers turn into Rejected.
 */
private fun string(json: JSONObject, key: String): String = json.get(key) as? String ?: reject()
/**
 * The key sets must be equal, so a missing key fails as well as an extra one.
 */
private fun only(json: JSONObject, allowed: Set<String>) { requireValid(json.keys().asSequence().toSet() == allowed) }
private fun reject(): Nothing = throw Rejected()
private fun requireValid(condition: Boolean) { if (!condition) reject() }
/**
 * Object keys are sorted, so objects with the same members in a different order give the same
 * string; any value type not listed rejects.
 */
private fun canonical(value: Any?): String = when (value) {
  is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { canonicalObjectMember(value, it) }
  is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalArrayItem(value, it) }
  is String -> JSONObject.quote(value)
  // Kotlin null and JSONObject.NULL both print as null and are not told apart.
  null, JSONObject.NULL -> "null"
  is Boolean, is Number -> value.toString()
  else -> reject()
}
/**
 * Member and item helpers recurse back through canonical.
 */
@JvmStatic fun canonicalObjectMember(value: JSONObject, key: String): String = "${JSONObject.quote(key)}:${canonical(value.get(key))}"
@JvmStatic fun canonicalArrayItem(value: JSONArray, index: Int): String = canonical(value.get(index))
/**
 * Only timestamps ending in Z and at most 40 characters pass; a parse failure throws and becomes
 * Rejected.
 */
private fun date(text: String): Long { requireValid(text.length <= 40 && text.endsWith("Z")); return Instant.parse(text).toEpochMilli() }
/**
 * Accepts only unpadded URL-safe base64 whose re-encoding gives back the same text, so encodings
 * with stray trailing bits reject.
 */
private fun decode(text: String, maxLength: Int): ByteArray { requireValid(text.length in 1..maxLength && text.matches(Regex("[A-Za-z0-9_-]+"))); val bytes = Base64.getUrlDecoder().decode(text); requireValid(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == text); return bytes }
// 解析 72 字节的 P-256 公钥 blob，并校验该点位于曲线上
private fun publicKey(text: String): PublicKey {
  // Standard padded base64, again checked by a round trip.
  requireValid(text.length <= 128); val bytes = Base64.getDecoder().decode(text)
  // After a fixed 8-byte header come a 32-byte big-endian X and a 32-byte Y.
  requireValid(Base64.getEncoder().encodeToString(bytes) == text && bytes.size == 72 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x45,0x43,0x4B,0x31,0x20,0,0,0)))
  val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
  val spec = params.getParameterSpec(ECParameterSpec::class.java)
  val x = BigInteger(1, bytes.copyOfRange(8, 40)); val y = BigInteger(1, bytes.copyOfRange(40, 72))
  val curve = spec.curve.field as ECFieldFp; val p = curve.p
  // Checks y^2 = x^3 + a*x + b mod p, so a point off the curve is refused before KeyFactory sees
  // it.
  requireValid(x < p && y < p && y.multiply(y).mod(p) == x.multiply(x).multiply(x).add(spec.curve.a.multiply(x)).add(spec.curve.b).mod(p))
  return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), spec))
}
// 将 64 字节 r||s 签名转换为 DER 编码
private fun der(bytes: ByteArray): ByteArray {
  requireValid(bytes.size == 64); val order = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)
  // Both r and s must lie between 1 and order minus 1.
  for (offset in listOf(0,32)) { val n = BigInteger(1, bytes.copyOfRange(offset, offset + 32)); requireValid(n.signum() > 0 && n < order) }
  // Builds an INTEGER: leading zero bytes are stripped, then 0x00 is prefixed if the high bit is
  // set; e.g. r starting 0x80 gives tag 2, length 33, then 0x00 and the 32 bytes.
  fun integer(offset: Int): ByteArray { val raw = bytes.copyOfRange(offset, offset + 32).dropWhile { it == 0.toByte() }.ifEmpty { listOf<Byte>(0) }.toByteArray(); return byteArrayOf(2, (if ((raw[0].toInt() and 0x80) != 0) raw.size + 1 else raw.size).toByte()) + (if ((raw[0].toInt() and 0x80) != 0) byteArrayOf(0) + raw else raw) }
  // The body is at most 70 bytes, so one short-form length byte fits.
  val body = integer(0) + integer(32); return byteArrayOf(0x30, body.size.toByte()) + body
}

/**
 * The protocol decides the shape: vless-reality needs a uuid and a reality block and forbids tls;
 * hysteria2 needs a 16 to 1024 character password and a tls block and forbids reality.
 */
private fun profileTypes(profile: JSONObject) {
  requireValid(profile.get("version") == 2 && string(profile, "engine") in setOf("sing-box", "mihomo") && string(profile, "protocol").let { it == "vless-reality" || it == "hysteria2" } && string(profile, "routingMode").let { it == "smart" || it == "global" })
  // as? Int rejects a port given as a string or a decimal.
  val port = profile.get("serverPort") as? Int; requireValid(port != null && port in 1..65535)
  // A host must not contain control characters, space, DEL or any of / @ ? #.
  fun checkHost(json: JSONObject, key: String) { val value = string(json, key); requireValid(value.length in 1..253 && value.none { it <= ' ' || it == '\u007F' || it in "/@?#" }) }
  checkHost(profile, "server"); if (profile.has("expectedExitIp")) checkHost(profile, "expectedExitIp")
  for (name in listOf("nodeId", "configRevision", "ruleRevision")) if (profile.has(name)) requireValid(string(profile, name).matches(Regex("[A-Za-z0-9._-]{1,128}")))
  val credentials = profile.getJSONObject("credentials")
  when (string(profile, "protocol")) {
    "vless-reality" -> {
      requireValid(!profile.has("tls")); only(credentials, setOf("uuid")); requireValid(string(credentials, "uuid").matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}", RegexOption.IGNORE_CASE)))
      val reality = profile.getJSONObject("reality"); only(reality, setOf("publicKey", "shortId", "serverName")); requireValid(string(reality, "publicKey").matches(Regex("[A-Za-z0-9_-]{43}")) && string(reality, "shortId").matches(Regex("(?:[a-fA-F0-9]{2}){0,8}")))
      checkHost(reality, "serverName")
    }
    else -> {
      requireValid(!profile.has("reality")); only(credentials, setOf("password")); val password = string(credentials, "password"); requireValid(password.length in 16..1024 && password.none { it <= ' ' || it == '\u007F' })
      // tls may hold only serverName and certificateSha256, and serverName is required.
      val tls = profile.getJSONObject("tls"); requireValid(tls.keys().asSequence().all { it == "serverName" || it == "certificateSha256" }); checkHost(tls, "serverName")
      if (tls.has("certificateSha256")) requireValid(string(tls, "certificateSha256").matches(Regex("[a-fA-F0-9]{64}")))
    }
  }
}

/** 验证签名并返回严格解析后的配置；任何失败只报告收敛失败。 */
fun verify(expected: JSONObject, envelope: JSONObject?, keyring: JSONObject, trustedFrom: Long, deviceKeyId: String, now: Long = System.currentTimeMillis(), monotonicNow: Long = now): Verified = try {
  // The trailing catch turns any other exception into Rejected.
  if (envelope == null) reject()
  only(envelope, setOf("version", "keyId", "payload", "signature")); requireValid(envelope.get("version") == 1)
  val keyId = string(envelope, "keyId"); requireValid(keyId.matches(Regex("[A-Za-z0-9._-]{1,80}")))
  // The signature must decode to exactly 64 bytes, the size der expects.
  val payload = decode(string(envelope, "payload"), 32768); val signature = decode(string(envelope, "signature"), 128); requireValid(signature.size == 64)
  requireValid(keyring.get("version") == 1); val keys = keyring.getJSONArray("keys"); requireValid(keys.length() in 1..16)
  val keyIds = mutableSetOf<String>(); var key: JSONObject? = null
  // Every entry is checked and ids must be unique even after a match, so a bad or duplicate later
  // entry still rejects.
  for (index in 0 until keys.length()) { val item = keys.getJSONObject(index); val id = string(item, "keyId"); requireValid(id.matches(Regex("[A-Za-z0-9._-]{1,80}")) && keyIds.add(id)); if (id == keyId) key = item }
  // The signature is checked over the raw bytes before any parsing.
  val selected = key ?: reject(); val signer = Signature.getInstance("SHA256withECDSA"); signer.initVerify(publicKey(string(selected, "publicKeyBlob"))); signer.update(payload); requireValid(signer.verify(der(signature)))
  // Malformed UTF-8 throws instead of being replaced.
  val payloadJson = NativeStrictJson.objectValue(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString(), 32768)
  only(payloadJson, setOf("version", "audience", "issuedAt", "expiresAt", "profile")); requireValid(payloadJson.get("version") == 1 && string(payloadJson, "audience") == "linghang-network-v2")
  val issuedAt = date(string(payloadJson, "issuedAt")); val expiresAt = date(string(payloadJson, "expiresAt"))
  // issuedAt may be at most 30 seconds past monotonicNow and the lifetime at most 10 minutes; e.g.
  // 12:00:00Z to 12:10:01Z rejects.
  requireValid(monotonicNow in 1..now && issuedAt <= monotonicNow + 30000 && expiresAt > now && expiresAt > issuedAt && (expiresAt - issuedAt) <= 600000L)
  // The key must already be valid, and the payload must have been issued inside its window.
  if (selected.has("notBefore")) { val notBefore = date(string(selected, "notBefore")); requireValid(monotonicNow >= notBefore && issuedAt >= notBefore) }
  if (selected.has("notAfter")) { val notAfter = date(string(selected, "notAfter")); requireValid(now < notAfter && expiresAt <= notAfter) }
  val profile = payloadJson.getJSONObject("profile"); requireValid(profile.get("version") == 2 && profile.keys().asSequence().all { it in profileFields })
  profileTypes(profile)
  // expected may use only known keys and must equal the signed profile after canonicalisation.
  requireValid(expected.keys().asSequence().all { it in profileFields } && canonical(profile) == canonical(expected))
  // The envelope must not outlive the profile's own expiry, and trustedFrom must still lie ahead
  // of now.
  val profileExpiresAt = date(string(profile, "expiresAt")); requireValid(expiresAt <= profileExpiresAt && trustedFrom > now)
  // Example: with now 1000, expiresAt 1600, profile expiresAt 5000 and trustedFrom 1300, the
  // result is 1300.
  val effectiveUntil = minOf(expiresAt, profileExpiresAt, trustedFrom)
  requireValid(effectiveUntil > now)
  // deviceKeyId must be 64 lowercase hex characters and must equal the deviceProof keyId.
  requireValid(deviceKeyId.matches(Regex("[a-f0-9]{64}"))); val deviceProof = profile.getJSONObject("deviceProof"); only(deviceProof, setOf("version", "keyId", "leaseId"))
  requireValid(deviceProof.get("version") == 1 && string(deviceProof, "keyId") == deviceKeyId)
  // UUID form with a version digit from 1 to 8 and a variant digit of 8, 9, a or b.
  requireValid(string(deviceProof, "leaseId").matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[1-8][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}", RegexOption.IGNORE_CASE)))
  // The hash covers the signed payload bytes, not the canonical profile.
  Verified(profile, issuedAt, expiresAt, MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }, effectiveUntil)
} catch (error: Rejected) { throw error } catch (_: Exception) { throw Rejected() }

/**
 * A null control skips the check; otherwise deviceId must equal tunnelId with any leading
 * linghang- removed, and leaseId must match the profile's deviceProof.
 */
fun bindControlContext(profile: JSONObject, tunnelId: String, control: JSONObject?) {
  if (control == null) return
  try {
    requireValid(string(control, "deviceId") == tunnelId.removePrefix("linghang-") && string(control, "leaseId") == string(profile.getJSONObject("deviceProof"), "leaseId"))
  } catch (error: Rejected) {
    throw error
  } catch (_: Exception) {
    throw Rejected()
  }
}
}
