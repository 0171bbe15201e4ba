/*
 * Holds default settings for an OkHttp-based HTTP client; nothing here is checked or applied, so
 * callers read these fields when building a client. The var fields can be changed before use,
 * while the val fields keep these values. The call timeout is 0 and the connect, read and write
 * timeouts are 10000.
 */
package app.network

import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.HostnameVerifier
import okhttp3.Authenticator
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * HTTP 客户端配置（各项默认值）
 */
class HttpClientConfig {
    var followRedirects: Boolean = true
    var authenticator: Authenticator = Authenticator.NONE
    /**
     * Both interceptor lists hold Any?, so they accept elements of any type; they are val, so
     * callers add to them rather than replace them.
     */
    val interceptors = ArrayList<Any?>()
    val networkInterceptors = ArrayList<Any?>()
    /**
     * The factory ignores the call it is given and returns the same no-op listener each time.
     */
    val eventListenerFactory: EventListener.Factory = EventListener.Factory { EventListener.NONE }
    var cookieJar: CookieJar = CookieJar.NO_COOKIES
    var dns: Dns = Dns.SYSTEM
    var proxy: Proxy? = null
    var proxyAuthenticator: Authenticator = Authenticator.NONE
    var socketFactory: SocketFactory = SocketFactory.getDefault()
    val connectionSpecs = ConnectionDefaults.DEFAULT_CONNECTION_SPECS
    val protocols = ConnectionDefaults.DEFAULT_PROTOCOLS
    val hostnameVerifier: HostnameVerifier = OkHostnameVerifier
    val certificatePinner: CertificatePinner = CertificatePinner.DEFAULT
    var callTimeout: Int = 0
    var connectTimeout: Int = 10000
    var readTimeout: Int = 10000
    /**
     * Unlike the other timeouts this one is val, so it stays at 10000.
     */
    val writeTimeout: Int = 10000
    var followSslRedirects: Boolean = true
    var retryOnConnectionFailure: Boolean = true

    val dispatcher: Dispatcher = Dispatcher()
    /**
     * Keeps at most 2 idle connections, and each one is evicted after 5 minutes idle.
     */
    val connectionPool: ConnectionPool = ConnectionPool(2, 5, TimeUnit.MINUTES)
}
