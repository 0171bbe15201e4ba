package app.network

import okhttp3.ConnectionSpec
import okhttp3.Protocol

/**
 * Shared connection defaults: modern TLS with a cleartext fallback, HTTP/2 before HTTP/1.1.
 */
object ConnectionDefaults {
    val DEFAULT_CONNECTION_SPECS: List<ConnectionSpec> = listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)
    val DEFAULT_PROTOCOLS: List<Protocol> = listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
}
