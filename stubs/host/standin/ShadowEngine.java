// Stand-in for the Go core's Engine natives (a whole engine, not here), as a Robolectric shadow.
// start asks the platform for the TUN device with the MTU, addresses, routes and DNS server taken
// from the configuration (a sing-box "tun" inbound or a mihomo "tun" section) and fails without
// one; the engine runs until it is closed or the lease deadline passes the trusted time source.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import world.linghang.nativecore.Engine;
import world.linghang.nativecore.LeaseTimeSource;
import world.linghang.nativecore.Platform;

@Implements(Engine.class)
public class ShadowEngine {
    static final class Core {
        final String config;
        final Platform platform;
        final LeaseTimeSource time;
        volatile long deadline;
        volatile boolean running;
        volatile boolean closed;

        Core(String config, Platform platform, long deadline, LeaseTimeSource time) {
            this.config = config;
            this.platform = platform;
            this.deadline = deadline;
            this.time = time;
        }
    }

    private static final AtomicInteger refnums = new AtomicInteger();
    private static final Map<Integer, Core> cores = new ConcurrentHashMap<>();

    @RealObject
    private Engine engine;

    @Implementation
    protected static int __NewEngineWithLeaseTimeSource(String config, Platform platform, long lease, LeaseTimeSource time) {
        int refnum = refnums.incrementAndGet();
        cores.put(refnum, new Core(config, platform, lease, time));
        return refnum;
    }

    private Core core() {
        return cores.get(engine.refnum);
    }

    @Implementation
    protected void start() throws Exception {
        Core core = core();
        if (core.closed || leaseOver(core)) throw new Exception("CORE_START_FAILED");
        JSONObject config = new JSONObject(core.config);
        JSONObject tun = config.optJSONObject("tun");
        JSONArray addresses = tun == null ? null : tun.optJSONArray("inet4-address");
        JSONArray routes = new JSONArray().put("0.0.0.0/0");
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            tun = inbound;
            addresses = inbound.optJSONArray("address");
            routes = inbound.optJSONArray("route_address") == null ? routes : inbound.getJSONArray("route_address");
        }
        if (tun == null || addresses == null || addresses.length() == 0) throw new Exception("TUN_SETUP_FAILED");
        JSONObject options = new JSONObject()
                .put("mtu", tun.optInt("mtu", 1500))
                .put("addresses", addresses)
                .put("routes", routes)
                .put("dnsServers", new JSONArray().put(addresses.getString(0).split("/")[0]));
        if (core.platform.openTun(options.toString()) < 0) throw new Exception("TUN_OPEN_FAILED");
        core.running = true;
    }

    private static boolean leaseOver(Core core) {
        return core.time != null && core.time.upperUnixMillis() >= core.deadline;
    }

    @Implementation
    protected boolean isRunning() {
        Core core = core();
        return core.running && !core.closed && !leaseOver(core);
    }

    @Implementation
    protected void renew(long deadline) {
        core().deadline = deadline;
    }

    @Implementation
    protected void close() {
        Core core = core();
        core.closed = true;
        core.running = false;
    }

    @Implementation
    protected void networkChanged() {
    }

    @Implementation
    protected String presenceDialDiagnostic() {
        return "";
    }

    /** Every running engine exits, as a crashed core would. */
    public static void exitAll() {
        for (Core core : cores.values()) core.running = false;
    }
}
