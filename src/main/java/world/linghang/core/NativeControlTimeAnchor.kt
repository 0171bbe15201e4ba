/*
 * Estimates wall-clock time from server HTTP Date headers, anchored to a monotonic clock supplied
 * by the caller. recordHttpDate checks each header against its request's send and receive times
 * and stores a window of possible times. bounds then shifts that window forward by the time
 * elapsed since receipt. A later sample must overlap the current projection within one second, and
 * both ends of the stored window only move forward.
 */
package world.linghang.core

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal class NativeControlTimeAnchor(private val elapsed: () -> Long) {
    /**
     * lower and upper are Unix milliseconds valid at elapsed-clock time received.
     */
    data class Sample(val lower: Long, val upper: Long, val received: Long)

    @Volatile
    private var sample: Sample? = null

    /**
     * Returns null when there is no sample, when requireFresh is set and the sample is older than
     * 120 s, or when projection fails.
     */
    fun bounds(requireFresh: Boolean = false): NativeControlTimeBounds? {
        val current = sample ?: return null
        val now = elapsed()
        if (requireFresh && now - current.received > MAX_SAMPLE_AGE_MS) return null
        return project(current, now)
    }

    /**
     * Synchronized so that checking and replacing sample happen together; bounds reads it unlocked
     * through the volatile field.
     */
    fun recordHttpDate(value: String, sent: Long, received: Long): Boolean = synchronized(this) {
        if (sent < 0L || received < sent || received - sent > MAX_ROUND_TRIP_MS || received > elapsed()) {
            return false
        }
        if (value.length > 32 || !value.endsWith(" GMT")) return false
        val millis = try {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        } catch (_: Exception) {
            return false
        }
        // Leaves room for the one-second date granularity plus the longest accepted round trip.
        if (millis <= 0L || millis > Long.MAX_VALUE - 1_000L - MAX_ROUND_TRIP_MS) return false
        val current = sample
        val existing = current?.let { project(it, received) }
        if (current != null && existing == null) return false
        val jitter = 1_000L
        val lower = millis
        // Example: with sent=1000 and received=1400, upper = millis + 1000 + 400, covering the
        // truncated seconds plus the round trip.
        val upper = millis + jitter + (received - sent)
        // Rejects a header whose window lies more than one second outside the existing projection.
        if (
            existing != null &&
            (upper + jitter < existing.lowerUnixMillis ||
                lower - jitter > existing.upperUnixMillis)
        ) {
            return false
        }
        // Example: an existing window of [5000, 8000] and a new one of [6000, 9400] are stored as
        // [6000, 9400].
        sample = Sample(
            lower = maxOf(lower, existing?.lowerUnixMillis ?: lower),
            upper = maxOf(upper, existing?.upperUnixMillis ?: upper),
            received = received,
        )
        true
    }

    /**
     * Returns null if now precedes received, or if shifting upper forward would overflow.
     */
    private fun project(current: Sample, now: Long): NativeControlTimeBounds? {
        if (now < current.received) return null
        val elapsed = now - current.received
        if (Long.MAX_VALUE - current.upper < elapsed) return null
        return NativeControlTimeBounds(current.lower + elapsed, current.upper + elapsed)
    }

    companion object {
        private const val MAX_ROUND_TRIP_MS = 25_000L
        private const val MAX_SAMPLE_AGE_MS = 120_000L
    }
}
