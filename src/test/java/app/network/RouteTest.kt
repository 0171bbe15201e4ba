/*
 * Builds the same direct route twice, with no proxy and an unresolved socket address, and checks
 * that one finds the other in a hash set. This shows that Route's equals and hashCode agree for
 * equal fields.
 */
package app.network

import java.net.InetSocketAddress
import java.net.ProxySelector
import okhttp3.Address
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteTest {
    @Test
    fun aDirectRouteCanBeHashed() {
        val config = HttpClientConfig()
        val address = Address("node.control.example", 443, config.dns, config.socketFactory, null, null, null,
            config.proxyAuthenticator, null, config.protocols, config.connectionSpecs, ProxySelector.getDefault())
        val route = Route(address, null, InetSocketAddress.createUnresolved("node.control.example", 443))
        assertTrue(route in hashSetOf(Route(address, null, InetSocketAddress.createUnresolved("node.control.example", 443))))
    }
}
