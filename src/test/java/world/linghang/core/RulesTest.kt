/*
 * Plain JVM tests, with no Robolectric runner, of the small rule objects the plugin and service
 * rely on, each driven directly with chosen clock values and ids. The time anchor reads the
 * mutable clock field, so a test moves monotonic time just by assigning to it.
 */
package world.linghang.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.AndroidKeyStoreProvider
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

/** The rules the jobs rest on: trusted time, the consent and start slots, the event gate and the transport proof. */
class RulesTest {
    private var clock = 10_000L
    private val anchor = NativeControlTimeAnchor { clock }

    @Test
    fun controlTimeComesOnlyFromPlausibleResponses() {
        clock = 26_000
        // A response received 26 s after its request was sent must be refused, and so must one
        // whose date is not in GMT; a 100 ms round trip is accepted.
        assertFalse(anchor.recordHttpDate("Wed, 16 Dec 2026 12:00:00 GMT", 0, 26_000))
        assertFalse(anchor.recordHttpDate("Wed, 16 Dec 2026 12:00:00 +0800", 25_900, 26_000))
        assertTrue(anchor.recordHttpDate("Wed, 16 Dec 2026 12:00:00 GMT", 25_900, 26_000))
        val bounds = anchor.bounds()!!
        // For that 100 ms round trip the bounds are 1,100 ms wide.
        assertEquals(bounds.lowerUnixMillis + 1_100, bounds.upperUnixMillis)
        clock += 5_000
        // The bounds follow the monotonic clock: 5 s later, the upper bound is 5 s higher.
        assertEquals(bounds.upperUnixMillis + 5_000, anchor.bounds()!!.upperUnixMillis)
        // A date an hour past the anchored time is refused.
        assertFalse(anchor.recordHttpDate("Wed, 16 Dec 2026 13:00:00 GMT", clock - 100, clock))
        clock += 120_001
        // 125,001 ms after the record, requireFresh gives null, while bounds asked for without it
        // are still returned.
        assertNull(anchor.bounds(requireFresh = true))
        assertNotNull(anchor.bounds())
    }

    @Test
    fun theConsentSlotHoldsOneOwnerUntilItsDeadline() {
        val gate = NativePendingPermissionGate()
        val call = Any()
        gate.begin(call, 1, 100)
        // A second owner cannot begin while the slot is held. Claims fail for another owner and at
        // the deadline of 100 itself, succeed at 99, and succeed only once.
        assertTrue(runCatching { gate.begin(Any(), 2, 100) }.isFailure)
        assertFalse(gate.claim(Any(), 1, 50))
        assertFalse(gate.claim(call, 1, 100))
        assertTrue(gate.claim(call, 1, 99))
        assertFalse(gate.claim(call, 1, 99))
    }

    @Test
    fun oneStartIsPendingAndFinishesOnce() {
        val finished = AtomicInteger()
        val start = NativeStart("linghang-a", "sing-box", "{}", 1, finished = { finished.incrementAndGet() })
        PendingNativeStarts.put("token", start)
        // Any second put, even under another token, is refused with CORE_BUSY.
        assertEquals("CORE_BUSY", runCatching { PendingNativeStarts.put("other", start) }.exceptionOrNull()?.message)
        val queued = PendingNativeStarts.take("token")!!
        queued.finished(true)
        PendingNativeStarts.cancel("token")
        queued.finished(false)
        // finished runs only once: neither cancel nor a second finish calls it again.
        assertEquals(1, finished.get())
        assertFalse(PendingNativeStarts.hasPending())
    }

    @Test
    fun theEventGatePassesOnlyTheCurrentOwnersEvents() {
        val gate = NativeCoreEventGate()
        gate.begin("a", "1", 1)
        // Events from another owner are dropped. After stopping(2), the earlier running event is
        // no longer accepted and a status-1 event is dropped, while a status-0 event still passes;
        // after close, nothing passes.
        assertNull(gate.capture(NativeCoreEvent("b", "1", 1)))
        val running = gate.capture(NativeCoreEvent("a", "1", 1))!!
        assertTrue(gate.accepts(running))
        gate.stopping(2)
        assertFalse(gate.accepts(running))
        assertNull(gate.capture(NativeCoreEvent("a", "1", 1)))
        assertTrue(gate.accepts(gate.capture(NativeCoreEvent("a", "1", 0))!!))
        gate.close()
        assertNull(gate.capture(NativeCoreEvent("a", "1", 0)))
    }

    @Test
    fun aTransportProofIsSignedOnlyForThisDevicesKey() {
        AndroidKeyStoreProvider.install()
        val keyHash = MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(LinghangDeviceProof.publicKey().getString("publicKeySpki")))
        // The 25-byte prefix plus 186 bytes makes a 211-byte message. proof copies the 32-byte key
        // hash into bytes 58 to 89 and encodes the result as base64url without padding, and a hash
        // with its first byte changed must be refused with IllegalArgumentException.
        val message = "example-transport-pop/v1\u0000".toByteArray() + ByteArray(186).also { it[0] = 1; it[161] = 1 }
        fun proof(hash: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(message.copyOf().also { hash.copyInto(it, 58) })
        assertTrue(LinghangDeviceProof.signTransport(proof(keyHash)).isNotEmpty())
        assertTrue(runCatching { LinghangDeviceProof.signTransport(proof(keyHash.copyOf().also { it[0] = (it[0] + 1).toByte() })) }.exceptionOrNull() is IllegalArgumentException)
    }
}
