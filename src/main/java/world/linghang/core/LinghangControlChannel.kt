/*
 * Sends size-limited HTTPS requests to one fixed control host for a Capacitor plugin and picks
 * which network carries them. request and readPublicFeed unpack a plugin call, pass it to perform,
 * and turn the result or any exception into a resolve or a reject code. perform checks the URL,
 * method, body and headers, then picks a route: a settled physical network after the own VPN
 * stops, the default route when another app's VPN is the default, or else the preferred physical
 * network. For some login, refresh and lease endpoints, perform passes a successful response's
 * Date header to leaseTime, and leaseBounds reads bounds back from it.
 */
package world.linghang.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.URI
import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Same-origin channel for control-plane requests such as revoke.
 */
object LinghangControlChannel {
  private const val ORIGIN = "https://node.control.example"
  /**
   * perform compares this only with the "path" field of a proof-challenge body when
   * waitForOwnedStop is set.
   */
  private const val REVOKE =
    "/" + "api" + "/" + "v1" + "/" + "connection" + "/" + "revoke"
  /**
   * This is the only path allowed outside /api/v1/. It gets stricter checks, a 64 KiB cap and a 5
   * s call timeout.
   */
  private const val FEED = "/downloads/releases-latest.json"
  private const val PROOF_CHALLENGES =
    "/" + "api" + "/" + "v1" + "/" + "device-proof" + "/" + "challenges"
  /**
   * matches() needs the whole string to be 64 lowercase hex characters, so an empty or missing
   * token fails.
   */
  private val refreshTokenPattern = "[a-f0-9]{64}".toRegex()
  /**
   * Server Date headers from timed responses are recorded here against elapsedRealtime, which
   * keeps counting through deep sleep and ignores wall-clock changes.
   */
  internal val leaseTime = NativeControlTimeAnchor(SystemClock::elapsedRealtime)

  /**
   * request reports this as NETWORK_UNAVAILABLE, under its own log message.
   */
  class ControlRouteUnsettled : IOException()

  /**
   * Decides whether a request is "timed", which means it sends no-cache headers and its Date may
   * update leaseTime. For example, an unauthenticated POST to the challenges path whose body has a
   * 64-hex refreshToken and "path" set to the refresh route is true. The same body without that
   * path is false.
   */
  private fun authenticatedTime(path: String, method: String, body: String?, auth: String, proof: String) =
    (method == "GET" && path == "/api/v1/account" && auth.isNotEmpty()) || (method == "POST" && if (auth.isNotEmpty()) {
      path in setOf(PROOF_CHALLENGES, "/api/v1/connection/config", "/api/v1/connection/lease/renew")
    } else when (path) {
      "/api/v1/auth/login", "/api/v1/auth/register" -> body != null
      // A null body makes let return null, and == true turns that into false.
      PROOF_CHALLENGES, "/api/v1/auth/refresh" -> body?.let {
        // Malformed JSON gives null here, so optString falls back to "" and the token check fails.
        val parsed = runCatching { JSONObject(it) }.getOrNull()
        refreshTokenPattern.matches(parsed?.optString("refreshToken").orEmpty()) && when (path) {
          PROOF_CHALLENGES -> parsed?.optString("path") == "/api/v1/auth/refresh"
          else -> proof.isNotEmpty()
        }
      } == true
      else -> false
    })

  /**
   * This is the longest settleOwnedStop waits, and an earlier teardown deadline cuts it shorter.
   */
  private const val ROUTE_SETTLE_MS = 2400L

  // Prefers Wi-Fi, then Ethernet, then any other validated non-VPN network.
  private fun physicalNetwork(manager: ConnectivityManager): Network? =
    manager.allNetworks.mapNotNull { network ->
      val caps = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
      // A network lacking any of the three capabilities is dropped. If none are left, minByOrNull
      // returns null, and on a tie the first in allNetworks order wins.
      if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      ) null else network to when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
        else -> 2
      }
    }.minByOrNull { it.second }?.first

  /**
   * Polls until the own VPN no longer owns the network. It returns null if another VPN, not the
   * retiring one, is now the default, or returns a physical network if the default is not a VPN.
   */
  private fun settleOwnedStop(manager: ConnectivityManager): Network? {
    // With no pending teardown record there is nothing to wait for, so the call fails at once.
    val teardown = LinghangVpnService.takeControlTeardown() ?: throw ControlRouteUnsettled()
    // If teardown ends in 1000 ms it waits 1000 ms, and if it ends in 5000 ms it waits 2400 ms.
    val settleUntil = minOf(teardown.until, SystemClock.elapsedRealtime() + ROUTE_SETTLE_MS)
    while (SystemClock.elapsedRealtime() < settleUntil) {
      if (!LinghangVpnService.ownsNetwork()) {
        val activeNetwork = manager.activeNetwork
        val active = activeNetwork?.let { manager.getNetworkCapabilities(it) }
        if (active?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
          // The default is read again and ownership checked again, so a route change during the
          // check does not count as settled.
          if (
            teardown.retiringDefaultVpn != null &&
            activeNetwork != teardown.retiringDefaultVpn &&
            activeNetwork == manager.activeNetwork &&
            !LinghangVpnService.ownsNetwork()
          ) {
            // null makes perform use no socket factory and system DNS, so the request follows the
            // other VPN's default route.
            return null
          }
        } else if (active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true) {
          // The network returned may differ from the default one, for example Wi-Fi picked while
          // cellular is the default.
          physicalNetwork(manager)?.let { network ->
            if (activeNetwork == manager.activeNetwork && !LinghangVpnService.ownsNetwork()) {
              return network
            }
          }
        }
      }
      val remaining = settleUntil - SystemClock.elapsedRealtime()
      // It sleeps at most 80 ms and never past the deadline, so route changes are seen quickly.
      if (remaining > 0L) Thread.sleep(minOf(80L, remaining))
    }
    throw ControlRouteUnsettled()
  }

  /**
   * This uses the same error code perform throws when a required fresh time is missing.
   */
  fun leaseBounds(fresh: Boolean = false) =
    leaseTime.bounds(fresh) ?: throw IOException("CONTROL_TIME_UNAVAILABLE")

  /**
   * The call is synchronous on the calling thread. A failed require throws
   * IllegalArgumentException. Non-2xx statuses are returned, not thrown, except for the feed.
   */
  internal fun perform(
    context: Context,
    raw: String,
    method: String,
    body: String?,
    auth: String,
    proof: String = "",
    waitForOwnedStop: Boolean = false,
    requireTime: Boolean = false,
  ): JSObject {
    val parsed = URI(raw)
    // Raw forms are compared, and the authority must equal the bare host, so an explicit port or
    // user info fails.
    require(
      raw.length <= 2048 &&
        parsed.scheme == "https" &&
        parsed.rawAuthority == "node.control.example" &&
        parsed.rawUserInfo == null &&
        parsed.rawFragment == null
    )
    val feed = parsed.rawPath == FEED
    // Segments allow only letters, digits, _ and -, so "/api/v1/nodes" passes while "//" or "../x"
    // fails.
    require(feed || parsed.rawPath.matches(Regex("^/api/v1/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*$")))
    // The only query allowed is exactly networkVersion=2, and only on a GET to the account or
    // nodes path.
    require(
      parsed.rawQuery == null ||
        (!feed && method == "GET" &&
          parsed.rawPath in listOf("/api/v1/account", "/api/v1/nodes") &&
          parsed.rawQuery == "networkVersion=2")
    )
    require(method in listOf("GET", "POST", "DELETE"))
    val timed = authenticatedTime(parsed.rawPath, method, body, auth, proof)
    require(!requireTime || timed)
    // The 512 KiB limit counts UTF-8 bytes, and a GET may not have a body.
    body?.let { require(method != "GET" && it.toByteArray(Charsets.UTF_8).size <= 512 * 1024) }
    // Rejecting CR and LF keeps the Authorization value to a single header line.
    require(auth.length <= 8192 && !auth.contains('\r') && !auth.contains('\n'))
    if (auth.isNotEmpty()) require(auth.matches(Regex("^Bearer [A-Za-z0-9._~-]+$")))
    if (proof.isNotEmpty()) require(proof.matches(Regex("[A-Za-z0-9_-]{1,8192}")))
    if (feed) require(method == "GET" && body == null && auth.isEmpty() && proof.isEmpty() && parsed.rawQuery == null)
    // Waiting for the owned stop is allowed only for an authenticated challenge POST whose body
    // names the revoke path. A body that fails to parse counts as false.
    if (waitForOwnedStop) {
      require(
        parsed.rawPath == PROOF_CHALLENGES &&
          method == "POST" &&
          auth.isNotEmpty() &&
          proof.isEmpty() &&
          body != null &&
          runCatching { JSONObject(body).optString("path") == REVOKE }
            .getOrDefault(false)
      )
    }
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // Another app's VPN is the default route: the request goes through the default network.
    val vpnOwned = !waitForOwnedStop &&
      manager.activeNetwork?.let {
        manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
      } == true && !LinghangVpnService.ownsNetwork()
    // A null network means the default socket factory and system DNS are used.
    val network = when {
      waitForOwnedStop -> settleOwnedStop(manager)
      vpnOwned -> null
      else -> physicalNetwork(manager) ?: throw IOException("NO_PHYSICAL_NETWORK")
    }
    // A new client is built for each call, with no proxy, cookies, auth retries or retries.
    // Redirects are not followed, so a 3xx reaches the caller unchanged.
    val config = OkHttpClient.Builder().apply {
      if (network != null) socketFactory(network.socketFactory)
      dns(object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
          // Any other hostname throws, so connections can reach only the control host.
          require(hostname == "node.control.example")
          // Network.getAllByName resolves through the chosen network, so DNS follows the same
          // route as the sockets.
          return network?.getAllByName(hostname)?.toList() ?: Dns.SYSTEM.lookup(hostname)
        }
      })
      proxy(Proxy.NO_PROXY)
      cookieJar(CookieJar.NO_COOKIES)
      authenticator(Authenticator.NONE)
      proxyAuthenticator(Authenticator.NONE)
      followRedirects(false)
      followSslRedirects(false)
      retryOnConnectionFailure(false)
      connectTimeout(10, TimeUnit.SECONDS)
      readTimeout(15, TimeUnit.SECONDS)
      // The call timeout covers the whole exchange, including reading the body.
      callTimeout(if (feed) 5L else 25L, TimeUnit.SECONDS)
    }
    val client = config.build()
    try {
      // A POST without a body sends "{}". A GET, or a DELETE without a body, sends none.
      val requestBody = if (body != null || method == "POST") {
        (body ?: "{}").toRequestBody("application/json".toMediaType())
      } else null
      val nativeRequest = Request
        .Builder()
        .url(raw)
        .header("Accept", "application/json")
        .header("Connection", "close")
        .apply {
          if (auth.isNotEmpty()) header("Authorization", auth)
          if (proof.isNotEmpty()) header("X-Linghang-Device-Proof", proof)
          method(method, requestBody)
          if (timed) {
            // Timed requests ask for no cached copy, because a cached Date would give a wrong
            // time.
            header("Cache-Control", "no-store, no-cache")
          }
        }
        .build()
      // These timestamps bracket the exchange, so the server's Date can be placed between them.
      val requestStart = SystemClock.elapsedRealtime()
      return client.newCall(nativeRequest).execute().use { response ->
        val responseEnd = SystemClock.elapsedRealtime()
        val maximum = if (feed) 64 * 1024 else 2 * 1024 * 1024
        val responseBody = response.body ?: throw IOException()
        if (feed) {
          val mime = responseBody.contentType()
          // Only type and subtype are compared, so a charset parameter is accepted.
          require(response.code == 200 && mime != null && mime.type == "application" && mime.subtype == "json")
        }
        // An unknown length (-1) passes, and the read loop enforces the limit on the bytes
        // actually read.
        require(responseBody.contentLength() <= maximum)
        val bytes = ByteArrayOutputStream()
        responseBody.source().inputStream().use { source ->
          val chunk = ByteArray(8192)
          while (true) {
            val count = source.read(chunk)
            if (count < 0) break
            // The check runs before each write. With the 64 KiB feed limit, one more byte after
            // 65536 fails.
            require(bytes.size() + count <= maximum)
            bytes.write(chunk, 0, count)
          }
        }
        // Time is recorded only for a 2xx response with a single Date header, a TLS handshake and
        // no cache response, and only if recordHttpDate returns true.
        if (timed && response.code in 200..299) {
          val dateValues = response.headers.values("Date")
          val fresh = response.handshake != null &&
            response.cacheResponse == null &&
            dateValues.singleOrNull()?.let {
              leaseTime.recordHttpDate(it, requestStart, responseEnd)
            } == true
          // Without requireTime, a stale or missing Date is ignored.
          if (requireTime && !fresh) throw IOException("CONTROL_TIME_UNAVAILABLE")
        }
        JSObject().apply {
          put("status", response.code)
          // The body is decoded as UTF-8 whatever charset the response declares.
          put("data", bytes.toString("UTF-8"))
        }
      }
    } finally {
      // Because the client is per-call, its pool and dispatcher are shut down after every request,
      // whether it succeeded or failed.
      client.connectionPool.evictAll()
      client.dispatcher.executorService.shutdown()
    }
  }

  fun readPublicFeed(context: Context, call: PluginCall) {
    try {
      // Any failure, such as a non-200 or non-JSON reply, becomes UPDATE_UNAVAILABLE.
      call.resolve(perform(context, ORIGIN + FEED, "GET", null, ""))
    } catch (_: Exception) {
      call.reject("UPDATE_UNAVAILABLE")
    }
  }

  fun request(context: Context, call: PluginCall) {
    try {
      val raw = call.getString("url") ?: throw IllegalArgumentException()
      val bodyValue = call.data.opt("data")
      // Absent or JSON-null data means no body. Any other value is sent as its toString text.
      val body = if (bodyValue == null || bodyValue == JSONObject.NULL) null else bodyValue.toString()
      // Only these two headers are read. A missing headers object gives empty strings.
      val auth = call.getObject("headers")?.optString("Authorization", "") ?: ""
      val proof = call.getObject("headers")?.optString("X-Linghang-Device-Proof", "") ?: ""
      call.resolve(
        perform(
          context = context,
          raw = raw,
          method = call.getString("method", "GET"),
          body = body,
          auth = auth,
          proof = proof,
          waitForOwnedStop = call.getBoolean("waitForOwnedStop", false) == true
        )
      )
    } catch (_: IllegalArgumentException) {
      Log.w("ControlChannel", "CONTROL_INPUT_REJECTED")
      call.reject("INVALID_INPUT")
    } catch (_: ControlRouteUnsettled) {
      Log.w("ControlChannel", "CONTROL_REVOKE_ROUTE_UNSETTLED")
      call.reject("NETWORK_UNAVAILABLE")
    } catch (failure: Exception) {
      // Only the exception's class name is logged, not its message.
      Log.w("ControlChannel", "CONTROL_REQUEST_FAILED_" + failure::class.java.simpleName)
      call.reject("NETWORK_UNAVAILABLE")
    }
  }
}
