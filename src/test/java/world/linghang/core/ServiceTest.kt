/*
 * Robolectric tests of the VPN service's own jobs on a core the plugin has already started. setUp
 * starts a server with 6 s leases, logs in, starts a core and checks that it runs. Each test then
 * provokes one event (a network path change, an engine exit, a failed renewal or a revoke) and
 * watches LinghangVpnService's static snapshot, the trace records or the service's dump text.
 */
package world.linghang.core

import android.net.ConnectivityManager
import android.net.LinkProperties
import com.getcapacitor.JSObject
import example.WebLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter

/** The service's own jobs, on a core the plugin started. Leases last 6 s and renew after 5 s. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private lateinit var server: ControlServer
    private lateinit var web: WebLayer
    private lateinit var id: String
    /**
     * Read anew on each access, since AndroidHost drops its service once that service stops
     * itself.
     */
    private val service get() = AndroidHost.service() as LinghangVpnService

    @Before
    fun setUp() {
        server = ControlServer.start(PluginTest.EMAIL, PluginTest.PASSWORD, 6_000, 3_600_000)
        web = WebLayer(RuntimeEnvironment.getApplication())
        web.login(PluginTest.EMAIL, PluginTest.PASSWORD)
        val start = web.connectionConfig()
        id = start.getString("id")
        web.startCore(start, true)
        assertEquals("running", LinghangVpnService.snapshot(id))
    }

    @After
    fun tearDown() {
        web.finish()
        server.stop()
    }

    private fun dump(): String {
        val out = StringWriter()
        // Service.dump is protected, so it is called by reflection; the PrintWriter flushes on
        // each println into the StringWriter.
        LinghangVpnService::class.java.getDeclaredMethod("dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java)
            .apply { isAccessible = true }.invoke(service, FileDescriptor(), PrintWriter(out, true), arrayOf<String>())
        return out.toString()
    }

    @Test
    fun aChangedPathReachesTheEngineAndARepeatedOneDoesNot() {
        val manager = web.app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        // The active network now reports interface wlan1, and the same change is delivered twice
        // to every registered callback: the first delivery must reach the engine, and the second
        // must be counted as ignored.
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply { interfaceName = "wlan1" })
        repeat(2) { shadowOf(manager).networkCallbacks.forEach { it.onLinkPropertiesChanged(network, manager.getLinkProperties(network)!!) } }
        // Waits up to 2 s of real time for the service to have handled both deliveries.
        AndroidHost.run(web.app, 2_000) { dump().contains("ignoredPathUpdates=1") }
        assertTrue(dump().contains("actualPathChanges=1 ignoredPathUpdates=1"))
        assertEquals("wlan1", ShadowEngine.defaultInterface)
        assertEquals("running", LinghangVpnService.snapshot(id))
    }

    @Test
    fun anExitedEngineIsCaughtByTheHealthCheck() {
        ShadowEngine.exitAll()
        // The exit shows at once as error; the health check must then move the core to blocked
        // within 3 s, with CORE_STOPPED as the failure.
        assertEquals("error", LinghangVpnService.snapshot(id))
        AndroidHost.run(web.app, 3_000) { LinghangVpnService.snapshot(id) == "blocked" }
        assertEquals("blocked", LinghangVpnService.snapshot(id))
        assertEquals("CORE_STOPPED", LinghangVpnService.failure(id))
    }

    @Test
    fun theHardDeadlineHoldsTrafficWhenRenewalFails() {
        server.stop()
        // With the server down, renewals fail, and with 6 s leases, 10 s is enough for the hard
        // deadline to block traffic; renewalApplied=0 shows that no renewal landed.
        AndroidHost.run(web.app, 10_000) { LinghangVpnService.snapshot(id) == "blocked" }
        assertEquals("blocked", LinghangVpnService.snapshot(id))
        assertTrue(dump().contains("renewalApplied=0"))
        // The first deadline record must be the hard expiry, coded LEASE_EXPIRED.
        val deadline = web.traceRecords().first { it.getString("stage") == "deadline" }
        assertEquals("hard_expired", deadline.getString("result"))
        assertEquals("LEASE_EXPIRED", deadline.getString("code"))
    }

    @Test
    fun aRevokedVpnStopsAndReleasesTheDevice() {
        service.onRevoke()
        // AndroidHost destroys the service once it has stopped itself, so the wait ends when no
        // service is left and none is active.
        AndroidHost.run(web.app, 3_000) { AndroidHost.service() == null && !LinghangVpnService.active() }
        assertEquals("stopped", LinghangVpnService.snapshot(id))
        assertFalse(LinghangVpnService.active())
        assertEquals(false, web.call("coreStatus", JSObject().put("id", id)).has("probeOwner"))
    }

    @Test
    fun theDumpTellsPhaseLeaseAndHistory() {
        val text = dump()
        // The dump must name the phase, engine and protocol, print the same lease expiry the
        // service reports, and list the running state in its history.
        assertTrue(text.contains("LinghangCore phase=running engine=sing-box protocol=vless-reality"))
        assertTrue(text.contains("leaseExpiresAt=" + LinghangVpnService.expiry(id)))
        assertTrue(text.contains(" running sing-box vless-reality"))
    }
}
