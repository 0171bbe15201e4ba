// Stand-in for the Go core's Engine natives (a whole engine, not here), as a Robolectric shadow.
// start asks the platform for the TUN device with the MTU, addresses, routes and DNS server taken
// from the configuration (a sing-box "tun" inbound or a mihomo "tun" section) and fails without
// one; it then reads the device's interfaces, protects the socket of its outbound dial and has its
// transport proof signed with the device key named in the outbound's device proof, failing with
// the engine's codes when a hook refuses. The engine runs until it is closed or the lease deadline
// passes the trusted time source; a network change re-reads the default interface and re-dials.
package standin;

import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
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
        volatile SocketChannel socket;

        Core(String config, Platform platform, long deadline, LeaseTimeSource time) {
            this.config = config;
            this.platform = platform;
            this.deadline = deadline;
            this.time = time;
        }
    }

    private static final AtomicInteger refnums = new AtomicInteger();
    private static final Map<Integer, Core> cores = new ConcurrentHashMap<>();
    private static final byte[] PURPOSE = "example-transport-pop/v1\0".getBytes(StandardCharsets.UTF_8);

    /** The default interface an engine read last. */
    public static volatile String defaultInterface;
    /** The last transport proof an engine had signed: the message and its signature, base64url. */
    public static volatile String[] transportProof;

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
        new JSONArray(core.platform.networkInterfaces());
        dial(core);
        prove(core, config);
        core.running = true;
    }

    /** Reads the default interface and opens the outbound socket, protected from the tunnel. */
    private static void dial(Core core) throws Exception {
        defaultInterface = core.platform.defaultInterface();
        if (core.socket != null) core.socket.close();
        core.socket = SocketChannel.open();
        int fd = (int) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(core.socket);
        if (!core.platform.protect(fd)) throw new Exception("SOCKET_PROTECTION_FAILED");
    }

    /**
     * The transport proof, 211 bytes: the purpose, 1 at byte 25, the key hash from the outbound's
     * device proof at bytes 58 to 89, 1 at byte 186, and random bytes between.
     */
    private static void prove(Core core, JSONObject config) throws Exception {
        JSONArray outbounds = config.has("outbounds") ? config.getJSONArray("outbounds") : config.getJSONArray("proxies");
        String keyId = null;
        for (int i = 0; i < outbounds.length() && keyId == null; i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            JSONObject proof = outbound.has("device_proof") ? outbound.getJSONObject("device_proof") : outbound.optJSONObject("device-proof");
            if (proof != null) keyId = proof.has("key_id") ? proof.getString("key_id") : proof.getString("key-id");
        }
        if (keyId == null || !keyId.matches("[a-f0-9]{64}")) throw new Exception("DEVICE_PROOF_UNAVAILABLE");
        byte[] message = new byte[PURPOSE.length + 186];
        new SecureRandom().nextBytes(message);
        System.arraycopy(PURPOSE, 0, message, 0, PURPOSE.length);
        message[PURPOSE.length] = 1;
        System.arraycopy(HexFormat.of().parseHex(keyId), 0, message, PURPOSE.length + 33, 32);
        message[PURPOSE.length + 161] = 1;
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(message);
        String signature;
        try {
            signature = core.platform.signTransportProof(encoded);
        } catch (Exception refused) {
            signature = null;
        }
        if (signature == null || signature.isEmpty()) throw new Exception("DEVICE_PROOF_UNAVAILABLE");
        transportProof = new String[] {encoded, signature};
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
        try {
            if (core.socket != null) core.socket.close();
        } catch (java.io.IOException ignored) {
        }
    }

    @Implementation
    protected void networkChanged() {
        Core core = core();
        try {
            if (core.running) dial(core);
        } catch (Exception refused) {
            core.running = false;
        }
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
