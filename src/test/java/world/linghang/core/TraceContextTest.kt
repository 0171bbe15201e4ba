/*
 * Tests of NativeConnectionTraceStore. parseContext must accept only UUID attempt and parent ids
 * and lowercase them, and stores sharing one file across runtimes must keep records in runtime
 * order rather than by their UTC text.
 */
package world.linghang.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File
import java.util.UUID

class TraceContextTest {
    /**
     * A missing parent is written as an explicit JSON null rather than left out.
     */
    private fun context(attemptId: String, parent: Any? = null) =
        NativeConnectionTraceStore.parseContext(JSONObject().put("attemptId", attemptId).put("parentAttemptId", parent ?: JSONObject.NULL).put("trigger", "connect"))

    @Test
    fun attemptIdsMustBeUuidsInEitherCase() {
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", context("0F8FAD5B-D9CB-469F-A165-70867728950E")!!.attemptId)
        // These three cases must each give null: an id one hex digit short, a parent that is not a
        // UUID, and 36 hex characters with no hyphens.
        assertNull(context("0f8fad5b-d9cb-469f-a165-70867728950"))
        assertNull(context("0f8fad5b-d9cb-469f-a165-70867728950e", "not-a-uuid"))
        assertNull(context("0f8fad5bd9cb469fa16570867728950e0000"))
    }

    @Test
    fun aRuntimeKeepsItsOrderAfterEarlierRuntimesWhenItsClockMovesBack() {
        // The temp file is deleted at once, so the first store starts without a file.
        val file = File.createTempFile("trace", ".json").apply { delete(); deleteOnExit() }
        var utc = ""
        // Both stores share the file. The monotonic clock is fixed at 0 and the UTC text comes
        // from utc, so only the text varies.
        fun store(runtimeId: String) = NativeConnectionTraceStore(file, NativeTraceIdentity(runtimeId, "android", "service", "1.0.0", 1), { 0L }, { utc })
        val earlier = store(UUID.randomUUID().toString())
        val attempt = earlier.register(null)
        (0 until 40).forEach { utc = "2026-12-16T10:00:%02d.000Z".format(it); earlier.record(attempt, "service", "native_start", "ok") }
        val later = store(UUID.randomUUID().toString())
        val next = later.register(null)
        utc = "2026-12-16T10:05:00.000Z"; later.record(next, "service", "native_start", "ok")
        utc = "2026-12-16T09:00:00.000Z"; later.record(next, "service", "native_start", "failed")
        val records = JSONObject(later.export()).getJSONArray("records")
        val order = (0 until records.length()).map { records.getJSONObject(it).let { r -> r.getString("utc").substring(11, 19) + "#" + r.getLong("seq") } }
        // The earlier runtime's 40 records keep seq 1 to 40. The later runtime numbers its own
        // records from 1 and keeps them after, so its 09:00 record still follows its 10:05 one.
        assertEquals((0 until 40).map { "10:00:%02d#%d".format(it, it + 1) } + listOf("10:05:00#1", "09:00:00#2"), order)
    }
}
