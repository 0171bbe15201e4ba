package app.network

import androidx.emoji2.text.s_2
import connection.ConnectionPool
import events.EventListenerFactory
import java.net.Proxy
import javax.net.SocketFactory
import tls.DefaultHostnameVerifier

/**
 * HTTP 客户端配置（各项默认值）
 */
class HttpClientConfig {
    var followRedirects: Boolean = true
    var authenticator: Authenticator = Authenticator.NONE
    val interceptors = ArrayList<Any?>()
    val networkInterceptors = ArrayList<Any?>()
    val eventListenerFactory: EventListenerFactory = EventListenerFactory()
    var cookieJar: Authenticator = Authenticator.NO_COOKIES
    var dns: Dns = Dns.DEFAULT
    var proxy: Proxy? = null
    var proxyAuthenticator: Authenticator = Authenticator.NONE
    var socketFactory: SocketFactory = SocketFactory.getDefault()
    /**
     * Connection specs and protocols come from shared ConnectionDefaults and cannot be replaced
     * here.
     */
    val connectionSpecs = ConnectionDefaults.DEFAULT_CONNECTION_SPECS
    val protocols = ConnectionDefaults.DEFAULT_PROTOCOLS
    val hostnameVerifier: DefaultHostnameVerifier = DefaultHostnameVerifier.INSTANCE
    val certificatePinner: CertificatePinner = CertificatePinner.DEFAULT
    /**
     * callTimeout starts at 0 while the other timeouts start at 10000; writeTimeout is a val, so
     * it cannot be reassigned.
     */
    var callTimeout: Int = 0
    var connectTimeout: Int = 10000
    var readTimeout: Int = 10000
    val writeTimeout: Int = 10000
    var followSslRedirects: Boolean = true
    var retryOnConnectionFailure: Boolean = true

    val dispatcher: s_2 = s_2(4)
    val connectionPool: ConnectionPool = ConnectionPool(2)
}
