package world.linghang.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TraceContextTest {
    private fun context(attemptId: String, parent: Any? = null) =
        NativeConnectionTraceStore.parseContext(JSONObject().put("attemptId", attemptId).put("parentAttemptId", parent ?: JSONObject.NULL).put("trigger", "connect"))

    @Test
    fun attemptIdsMustBeUuidsInEitherCase() {
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", context("0F8FAD5B-D9CB-469F-A165-70867728950E")!!.attemptId)
        assertNull(context("0f8fad5b-d9cb-469f-a165-70867728950"))
        assertNull(context("0f8fad5b-d9cb-469f-a165-70867728950e", "not-a-uuid"))
        assertNull(context("0f8fad5bd9cb469fa16570867728950e0000"))
    }
}
