/*
 * Route is a value class: two routes are equal only when address, proxy and socket address all
 * match, and toString shows only the socket address.
 */
package app.network

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address

class Route(
    val address: Address,
    val proxy: Proxy?,
    val socketAddress: InetSocketAddress,
) {
    override fun equals(other: Any?): Boolean {
        return other is Route &&
            other.address == address &&
            other.proxy == proxy &&
            other.socketAddress == socketAddress
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + address.hashCode()
        // The proxy may be null, and Kotlin's hashCode on a null value gives 0, so routes with no
        // proxy still hash.
        result = 31 * result + proxy.hashCode()
        result = 31 * result + socketAddress.hashCode()
        return result
    }

    override fun toString(): String {
        return "Route{$socketAddress}"
    }
}
