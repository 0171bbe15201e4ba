/*
 * Robolectric tests that drive the core plugin the way the web app would, through a WebLayer bound
 * to the test application, against a ControlServer running on this machine. setUp starts a server
 * that issues 15 s leases and one-hour access tokens, then logs in, so every test begins with a
 * session; tearDown finishes the web layer first and then stops the server. Most tests fetch a
 * connection config, pass it to startCore, and then read coreStatus, bridge events or the exported
 * trace records to see what the native side did. AndroidHost.run pumps the main thread in real
 * time until a condition holds, which is what gives lease renewals, consent dialogs and timers the
 * time to happen.
 */
package world.linghang.core

import com.getcapacitor.JSObject
import example.WebLayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidHost
import standin.ControlServer
import standin.ShadowEngine
import standin.ShadowVpnBuilder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    /**
     * Reassigned in the token-refresh test, so tearDown stops whichever server is current.
     */
    private lateinit var server: ControlServer
    private lateinit var web: WebLayer

    @Before
    fun setUp() {
        // Leases of 15,000 ms and access tokens of 3,600,000 ms; the renewal checks below wait up
        // to one lease length for the expiry to move.
        server = ControlServer.start(EMAIL, PASSWORD, 15_000, 3_600_000)
        web = WebLayer(RuntimeEnvironment.getApplication())
        // The server answers config, renewal and account requests only for a bearer token from a
        // login, so each test needs this session before anything else.
        web.login(EMAIL, PASSWORD)
    }

    @After
    fun tearDown() {
        web.finish()
        server.stop()
    }

    /**
     * Invokes a plugin method, waits for the call to settle, and returns its rejection code for
     * comparison with codes such as CORE_BUSY or INVALID_INPUT.
     */
    private fun rejection(method: String, data: JSObject): String? = web.invoke(method, data).also { web.settle(it) }.rejected

    private fun status(id: String) = web.call("coreStatus", JSObject().put("id", id))

    /**
     * Bridge events are kept as strings made of a name, a space and JSON. The trailing space in
     * the prefix stops a name from matching a longer name that begins with it. Everything after
     * the first space is parsed, so x {"status":2} yields {"status":2}.
     */
    private fun events(name: String) = web.bridge.events.filter { it.startsWith("$name ") }.map { JSONObject(it.substringAfter(' ')) }

    /**
     * The returned intent is what later calls pass back, either inside the execution field of a
     * config request or to cancelExecution.
     */
    private fun beginExecution() = web.call("beginExecution", JSObject().put("capabilities", CAPABILITIES)).getJSObject("intent")

    @Test
    fun startsRenewsAndStopsACoreBoundToTheExecutionIntent() {
        // The config request carries the intent and the capabilities. ControlServer then binds the
        // profile to the intent's instance, incident and generation ids, and to a SHA-256 of the
        // canonical capabilities with instanceId added.
        val start = web.connectionConfig(JSObject().put("execution", JSObject().put("intent", beginExecution()).put("capabilities", CAPABILITIES)))
        val id = start.getString("id")
        // The consent test sets this flag to false and expects HANDOFF_CANCELLED; here it is true,
        // so the start must resolve.
        assertNotNull(web.startCore(start, true).resolved)
        assertEquals("running", status(id).getString("state"))
        // containsAll lets the builder record more entries than these four; the hysteria2 test
        // compares the whole list instead. The list is passed as the message so that a failure
        // shows what was set up.
        assertTrue(ShadowVpnBuilder.established.toString(), ShadowVpnBuilder.established.containsAll(listOf("mtu 9000", "address 172.19.0.1/30", "route 0.0.0.0/0", "dns 172.19.0.1")))
        assertTrue(status(id).getInt("protectedSockets") >= 1)
        val (message, signature) = ShadowEngine.transportProof
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(web.call("deviceProofPublicKey", JSObject()).getString("publicKeySpki"))))
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(Base64.getUrlDecoder().decode(message)); verify(Base64.getUrlDecoder().decode(signature)) })
        // With 15 s leases, renewal must push the expiry forward within one lease length. run
        // returns as soon as the expiry grows, and the assert catches a timeout.
        val first = web.expiry(id)
        AndroidHost.run(web.app, 15_000) { web.expiry(id) > first }
        assertTrue(web.expiry(id) > first)
        assertEquals(true, web.call("stopCore", JSObject().put("id", id)).getBoolean("stopped"))
        assertEquals("stopped", status(id).getString("state"))
        // The first four core state events must carry statuses 2, 1, 3 and 0, in that order;
        // take(4) ignores any later ones.
        assertEquals(listOf(2, 1, 3, 0), events(LinghangCorePlugin.CORE_STATE_EVENT).map { it.getInt("status") }.take(4))
        // single fails unless exactly one stop record exists. A clean stop records the result
        // stopped and no code field.
        val stop = web.traceRecords().single { it.getString("stage") == "stop" }
        assertEquals("stopped", stop.getString("result"))
        assertFalse(stop.toString(), stop.has("code"))
    }

    @Test
    fun aRenewalRefreshesAnAccessTokenAboutToExpire() {
        // A fresh server holds none of the old server's sessions, so the test logs in again. Its
        // tokens now last 120,000 ms, against leases of 15,000 ms.
        server.stop()
        server = ControlServer.start(EMAIL, PASSWORD, 15_000, 120_000)
        web.login(EMAIL, PASSWORD)
        val start = web.connectionConfig()
        val id = start.getString("id")
        web.startCore(start, true)
        val first = web.expiry(id)
        AndroidHost.run(web.app, 15_000) { web.expiry(id) > first }
        assertTrue(web.expiry(id) > first)
        // Moving the expiry is not enough on its own: the trace must also contain an auth_refresh
        // stage.
        val stages = web.traceRecords().map { it.getString("stage") }
        assertTrue(stages.toString(), stages.contains("auth_refresh"))
    }

    @Test
    fun aHysteria2NodeRunsOnMihomo() {
        // Asking for hysteria2 makes ControlServer hand out a mihomo profile, so the engine field
        // changes from sing-box.
        val start = web.connectionConfig(JSObject().put("protocol", "hysteria2"))
        assertEquals("mihomo", start.getString("engine"))
        assertNotNull(web.startCore(start, true).resolved)
        assertEquals("running", status(start.getString("id")).getString("state"))
        // This is exact equality: mihomo must set up the same four tunnel entries that sing-box
        // sets up in the first test, and no others.
        assertEquals(listOf("mtu 9000", "address 172.19.0.1/30", "route 0.0.0.0/0", "dns 172.19.0.1"), ShadowVpnBuilder.established)
    }

    @Test
    fun aRunningCoreTurnsOtherTunnelsAway() {
        val start = web.connectionConfig()
        val id = start.getString("id")
        web.startCore(start, true)
        // Re-parsing the string gives an independent copy, so changing its id leaves start
        // untouched; the copy differs from the running core only in its id.
        val other = JSObject(start.toString()).put("id", "linghang-" + UUID.randomUUID())
        assertEquals("CORE_BUSY", rejection("startCore", other))
        // Stopping the refused tunnel must report stopped false and leave the running core as it
        // is.
        assertEquals(false, web.call("stopCore", JSObject().put("id", other.getString("id"))).getBoolean("stopped"))
        assertEquals("running", status(id).getString("state"))
    }

    @Test
    fun aProfileThatIsNotTheSignedOneIsRefused() {
        val start = web.connectionConfig()
        // Port 8443 differs from the 443 the server signed. The edited profile is put back into
        // start so the change holds whatever getJSObject returns.
        start.getJSObject("profile").put("serverPort", 8443).let { start.put("profile", it) }
        assertEquals("PROFILE_AUTHORIZATION_REQUIRED", rejection("startCore", start))
        val config = web.connectionConfig()
        // The second case leaves the profile alone and adds a log object to the engine config
        // string; this must be refused too.
        config.put("config", JSONObject(config.getString("config")).put("log", JSONObject()).toString())
        assertEquals("PROFILE_AUTHORIZATION_REQUIRED", rejection("startCore", config))
        // Neither refusal may leave a start queued.
        assertFalse(PendingNativeStarts.hasPending())
    }

    @Test
    fun refusedConsentCancelsTheHandoffAndACancelledStartFreesTheConsent() {
        val start = web.connectionConfig()
        // Refusing consent must cancel the handoff, leave no start queued and keep the core
        // stopped.
        assertEquals("HANDOFF_CANCELLED", web.startCore(start, false).rejected)
        assertFalse(PendingNativeStarts.hasPending())
        assertEquals("stopped", status(start.getString("id")).getString("state"))
        val intent = beginExecution()
        // The call is invoked without settling, so the test can act while the consent dialog is
        // up; run waits up to 10 s for the activity to be started for result.
        val cancelled = web.invoke("startCore", start)
        AndroidHost.run(web.app, 10_000) { shadowOf(web.bridge.activity).peekNextStartedActivityForResult() != null }
        // Cancelling the execution intent while consent is pending must settle the start call, and
        // the test expects settle to give null.
        web.call("cancelExecution", intent)
        assertNull(web.settle(cancelled))
        // Takes the pending consent activity off the shadow's queue, so the next consent wait does
        // not find this stale one.
        shadowOf(web.bridge.activity).nextStartedActivityForResult
        // A new attempt value with the same id must start normally, which shows that the cancelled
        // start left the consent free.
        assertNotNull(web.startCore(start.put("attempt", UUID.randomUUID().toString()), true).resolved)
        assertEquals("running", status(start.getString("id")).getString("state"))
    }

    @Test
    fun backgroundTimersFireWithinTheirLimits() {
        val id = UUID.randomUUID().toString()
        val cancelled = UUID.randomUUID().toString()
        // A 200 ms timer that must fire, and a 1,500 ms timer that is cancelled before it is due.
        web.call("scheduleBackgroundTimer", JSObject().put("id", id).put("delay", 200))
        web.call("scheduleBackgroundTimer", JSObject().put("id", cancelled).put("delay", 1_500))
        web.call("cancelBackgroundTimer", JSObject().put("id", cancelled))
        // The condition is always false, so this runs the full 1,500 ms, which is long enough for
        // the cancelled timer to have come due.
        AndroidHost.run(web.app, 1_500) { false }
        assertEquals(listOf(id), events(LinghangCorePlugin.TIMER_EVENT).map { it.getString("id") })
        // INVALID_INPUT is expected for the id timer-1 with a 10 ms delay, and for a valid id with
        // a 60,001 ms delay; a 60,000 ms delay is accepted just below.
        assertEquals("INVALID_INPUT", rejection("scheduleBackgroundTimer", JSObject().put("id", "timer-1").put("delay", 10)))
        assertEquals("INVALID_INPUT", rejection("scheduleBackgroundTimer", JSObject().put("id", id).put("delay", 60_001)))
        // With sixteen repeating 60 s timers live, one more timer is expected to be refused with
        // SERVICE_UNAVAILABLE, even at a 1 ms delay.
        repeat(16) { web.call("scheduleBackgroundTimer", JSObject().put("id", UUID.randomUUID().toString()).put("delay", 60_000).put("repeating", true)) }
        assertEquals("SERVICE_UNAVAILABLE", rejection("scheduleBackgroundTimer", JSObject().put("id", UUID.randomUUID().toString()).put("delay", 1)))
    }

    @Test
    fun controlRequestsReachOnlyTheControlOrigin() {
        // The release feed needs no session: the server answers it with status 200 and platform
        // android.
        val feed = web.call("readPublicReleaseFeed", JSObject())
        assertEquals(200, feed.getInt("status"))
        assertEquals("android", JSONObject(feed.getString("data")).getString("platform"))
        // A request on the control origin reaches the logged-in account, whose reply carries the
        // login email.
        assertEquals(EMAIL, web.control("/api/v1/account", "GET", null, null).getString("email"))
        // The same path on another origin must be refused with INVALID_INPUT.
        assertEquals("INVALID_INPUT", rejection("controlRequest", JSObject().put("url", "https://other.example/api/v1/account")))
    }

    @Test
    fun deviceProofSignsOnlyWellFormedChallenges() {
        val key = web.call("deviceProofPublicKey", JSObject())
        // 64 lowercase hex characters, the length of a hex SHA-256; ControlServer derives its
        // keyId the same way from the SPKI bytes.
        assertTrue(key.getString("keyId").matches(Regex("[a-f0-9]{64}")))
        // The test expects this payload to be refused because it is not a well-formed challenge.
        assertEquals("INVALID_INPUT", rejection("deviceProofSign", JSObject().put("payload", "bm90IGEgY2hhbGxlbmdl")))
    }

    @Test
    fun theNativeSessionOutlivesThePlugin() {
        web.call("writeNativeSession", JSObject().put("value", "session-1"))
        // Destroying the bridge ends this plugin instance, yet a new WebLayer on the same
        // application must still read the stored value.
        web.bridge.destroy()
        val again = WebLayer(web.app)
        assertEquals("session-1", again.call("readNativeSession", JSObject()).getString("value"))
        again.finish()
    }

    @Test
    fun theTraceExportCarriesTheAppIdentity() {
        val trace = JSONObject(web.call("exportCoreTrace", JSObject()).getString("trace"))
        assertEquals(1, trace.getInt("schemaVersion"))
        assertEquals("1.0.0", trace.getJSONObject("identity").getString("appVersion"))
    }

    @Test
    fun anExecutionIntentIsCancelledOnlyByItsOwnIdsAndThenBindsNoStart() {
        val intent = beginExecution()
        val start = web.connectionConfig(JSObject().put("execution", JSObject().put("intent", intent).put("capabilities", CAPABILITIES)))
        // A copy that differs only in its generation must not cancel the current intent.
        val stale = JSObject(intent.toString()).put("generation", UUID.randomUUID().toString())
        assertEquals(false, web.call("cancelExecution", stale).getBoolean("cancelled"))
        assertEquals(true, web.call("cancelExecution", intent).getBoolean("cancelled"))
        // Once cancelled, the intent can no longer authorize the config that was bound to it.
        assertEquals("PROFILE_AUTHORIZATION_REQUIRED", rejection("startCore", start))
    }

    @Test
    fun opensTheDownloadsPageAndBackgroundSettings() {
        web.call("openOfficialDownloads", JSObject())
        assertEquals("https://node.control.example/downloads", shadowOf(web.app).nextStartedActivity.dataString)
        // Background settings open on a package URI naming the app itself.
        web.call("openBackgroundSettings", JSObject())
        assertEquals("package:world.linghang", shadowOf(web.app).nextStartedActivity.dataString)
    }

    companion object {
        const val EMAIL = "rider@node.example"
        const val PASSWORD = "correct horse battery"
        /**
         * A getter, so every use builds a new object and no test can change another test's
         * capabilities.
         */
        val CAPABILITIES: JSObject get() = JSObject().put("exitProbe", true).put("presence", JSObject().put("version", 1))
    }
}

/** The exported trace's records, oldest first. */
internal fun WebLayer.traceRecords(): List<JSONObject> =
    JSONObject(call("exportCoreTrace", JSObject()).getString("trace")).getJSONArray("records")
        .let { records -> (0 until records.length()).map { records.getJSONObject(it) } }
