/*
 * Finds the local subnets a link reaches without a gateway, and cuts such prefixes out of a list
 * of capture prefixes. attached keeps the link's routes whose destinations are private, link-local
 * or unique-local. It then drops default and gateway routes and removes duplicates by their text
 * form. subtract takes the excluded prefixes one at a time and replaces every capture with the
 * pieces left after removing it, so each exclusion works on the result of the one before. The
 * private helpers split a prefix into halves, each one bit longer, until the removed range stands
 * alone.
 */
package world.linghang.core

import android.net.IpPrefix
import android.net.LinkProperties
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException

object LocalNetworkRoutes {
    // Directly attached routes to private, link-local or unique-local destinations.
    fun attached(properties: LinkProperties?): List<IpPrefix> = (properties?.routes ?: emptyList())
        .filter { route ->
            val address = route.destination.address.address
            // A four-byte address is IPv4 and any other is read as IPv6. Bytes are masked with
            // 0xff because Kotlin bytes are signed, so 192 would otherwise read as -64.
            if (address.size == 4) {
                val first = address[0].toInt() and 0xff; val second = address[1].toInt() and 0xff
                val prefixLength = route.destination.prefixLength
                prefixLength >= 8 && (
                    first == 10 || first == 172 && second in 16..31 ||
                        first == 192 && second == 168 || first == 169 && second == 254)
            } else {
                // The fc00::/7 test clears the low bit, so both 0xfc and 0xfd first bytes match.
                val ula = (address[0].toInt() and 0xfe) == 0xfc
                // The fe80::/10 test needs first byte 0xfe and the top two bits of the second byte
                // equal to 10.
                val linkLocal = (address[0].toInt() and 0xff) == 0xfe && (address[1].toInt() and 0xc0) == 0x80
                val prefixLength = route.destination.prefixLength
                prefixLength >= 7 && (ula || linkLocal)
            }
        }
        .filterNot { it.isDefaultRoute || it.hasGateway() }
        .map { it.destination }
        .distinctBy { it.toString() }

    @Throws(UnknownHostException::class)
    fun subtract(captures: List<IpPrefix>, excluded: List<IpPrefix>): List<IpPrefix> =
        excluded.fold(captures) { current, prefix -> current.flatMap { subtract(it, prefix) } }

    // Splits the capture into halves until the removed prefix is cut out.
    @Throws(UnknownHostException::class)
    private fun subtract(capture: IpPrefix, removed: IpPrefix): List<IpPrefix> {
        // A prefix of the other address family cannot overlap, so the capture is kept whole.
        if (capture.address.address.size != removed.address.address.size) return listOf(capture)
        if (removed.prefixLength <= capture.prefixLength && removed.contains(capture.address)) return emptyList()
        if (!capture.contains(removed.address)) return listOf(capture)
        return subtract(child(capture, right = false), removed) + subtract(child(capture, right = true), removed)
    }

    // One half of the prefix, one bit longer; the right half has the new bit set.
    @Throws(UnknownHostException::class)
    private fun child(prefix: IpPrefix, right: Boolean): IpPrefix {
        val width = prefix.address.address.size
        val length = prefix.prefixLength + 1
        var value = BigInteger(1, prefix.address.address)
        if (right) value = value.setBit(width * 8 - length)
        // toByteArray can add a leading sign byte or return fewer bytes for small values, so the
        // trailing bytes are copied right-aligned into a buffer of the address width.
        val bytes = value.toByteArray()
        val output = ByteArray(width)
        val count = minOf(bytes.size, width)
        System.arraycopy(bytes, bytes.size - count, output, width - count, count)
        return IpPrefix(InetAddress.getByAddress(output), length)
    }
}
