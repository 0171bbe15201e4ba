import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;
import standin.ControlServer;
import world.linghang.core.LinghangCorePlugin;

/**
 * The example: does the Capacitor bridge's part under Robolectric. It loads LinghangCorePlugin as
 * the bridge would, hands it the web layer's calls (account from example/session.json) and prints
 * what each call resolves or rejects and the events the plugin sends.
 */
@RunWith(RobolectricTestRunner.class)
public class LinghangExample {
    private static final String ORIGIN = "https://node.control.example";
    private Application app;
    private Bridge bridge;
    private LinghangCorePlugin plugin;

    @Test
    public void run() throws Exception {
        JSObject input = new JSObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example.input", "example/session.json"))), StandardCharsets.UTF_8));
        app = RuntimeEnvironment.getApplication();
        AndroidHost.prepare(app);
        ControlServer server = ControlServer.start(input.getString("email"), input.getString("password"), input.getLong("leaseMillis"));
        try {
            bridge = new Bridge(app, Robolectric.buildActivity(Activity.class).setup().get());
            plugin = new LinghangCorePlugin();
            bridge.registerPlugin(plugin);
            session(input);
        } finally {
            bridge.destroy();
            server.stop();
        }
    }

    private void session(JSObject input) throws Exception {
        call("readPublicReleaseFeed", new JSObject());
        JSObject login = data(call("controlRequest", new JSObject().put("url", ORIGIN + "/api/v1/auth/login").put("method", "POST")
                .put("data", new JSObject().put("email", input.getString("email")).put("password", input.getString("password")))));
        String bearer = "Bearer " + login.getString("token");
        call("controlRequest", new JSObject().put("url", ORIGIN + "/api/v1/account").put("headers", new JSObject().put("Authorization", bearer)));
        JSObject key = call("deviceProofPublicKey", new JSObject());
        String deviceId = UUID.randomUUID().toString();
        // The web layer proves the device for the connection config: challenge, sign, send.
        JSObject body = new JSObject().put("deviceId", deviceId);
        String bodySha256 = hex(MessageDigest.getInstance("SHA-256").digest(body.toString().getBytes(StandardCharsets.UTF_8)));
        JSObject challenge = data(call("controlRequest", new JSObject().put("url", ORIGIN + "/api/v1/device-proof/challenges").put("method", "POST")
                .put("headers", new JSObject().put("Authorization", bearer))
                .put("data", new JSObject().put("deviceId", deviceId).put("method", "POST").put("path", "/api/v1/connection/config")
                        .put("bodySha256", bodySha256).put("publicKeySpki", key.getString("publicKeySpki")))));
        JSObject signature = call("deviceProofSign", new JSObject().put("payload", challenge.getString("payload")));
        String proof = Base64.getUrlEncoder().withoutPadding().encodeToString(new JSObject().put("version", 1)
                .put("challengeId", challenge.getString("challengeId")).put("signature", signature.getString("signature"))
                .toString().getBytes(StandardCharsets.UTF_8));
        JSObject config = data(call("controlRequest", new JSObject().put("url", ORIGIN + "/api/v1/connection/config").put("method", "POST")
                .put("headers", new JSObject().put("Authorization", bearer).put("X-Linghang-Device-Proof", proof)).put("data", body)));

        call("scheduleBackgroundTimer", new JSObject().put("id", UUID.randomUUID().toString()).put("delay", 300));
        String id = "linghang-" + deviceId;
        JSObject profile = config.getJSObject("profile");
        PluginCall start = invoke("startCore", new JSObject().put("id", id).put("engine", profile.getString("engine")).put("config", config.getString("engineConfig"))
                .put("profile", profile).put("profileAuthorization", config.getJSObject("profileAuthorization"))
                .put("expiresAt", Instant.parse(config.getJSObject("lease").getString("expiresAt")).toEpochMilli())
                .put("leaseControl", config.getJSObject("leaseControl")).put("attempt", UUID.randomUUID().toString())
                .put("protocol", profile.getString("protocol")));
        System.out.println("  VPN consent asked: " + AndroidHost.answerConsent(app, bridge, true));
        settle(start);
        long firstExpiry = call("coreStatus", new JSObject().put("id", id)).getLong("expiresAt");
        System.out.println("… waiting for the lease to renew");
        AndroidHost.run(app, input.getLong("leaseMillis"), () -> status(id) > firstExpiry);
        call("coreStatus", new JSObject().put("id", id));
        JSObject trace = call("exportCoreTrace", new JSObject());
        System.out.println("  trace records: " + new JSObject(trace.getString("trace")).getJSONArray("records").length());
        call("writeNativeSession", new JSObject().put("value", "session-" + login.getString("accountId")));
        call("readNativeSession", new JSObject());
        call("stopCore", new JSObject().put("id", id));
        call("coreStatus", new JSObject().put("id", id));
        call("openOfficialDownloads", new JSObject());
        System.out.println("  browser opens " + shadowOf(app).getNextStartedActivity().getData());
        call("openBackgroundSettings", new JSObject());
        System.out.println("  settings open " + shadowOf(app).getNextStartedActivity().getAction());
    }

    private long status(String id) {
        PluginCall status = new PluginCall("coreStatus", new JSObject().put("id", id));
        plugin.coreStatus(status);
        return status.getResolved().optLong("expiresAt");
    }

    private JSObject call(String method, JSObject data) throws Exception {
        return settle(invoke(method, data));
    }

    private PluginCall invoke(String method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(method, data);
        LinghangCorePlugin.class.getMethod(method, PluginCall.class).invoke(plugin, call);
        return call;
    }

    private JSObject settle(PluginCall call) throws Exception {
        AndroidHost.run(app, 30_000, () -> call.getResolved() != null || call.getRejected() != null);
        AndroidHost.run(app, 400, () -> false);
        String result = call.getResolved() != null ? "resolved " + call.getResolved() : "rejected " + call.getRejected();
        System.out.println(call.getMethodName() + " -> " + (result.length() > 240 ? result.substring(0, 240) + "…" : result));
        String event;
        while ((event = bridge.getEvents().poll()) != null) System.out.println("  event " + event);
        if (call.getResolved() == null) throw new IllegalStateException(call.getMethodName() + " was rejected");
        return call.getResolved();
    }

    private static JSObject data(JSObject response) throws Exception {
        return new JSObject(response.getString("data"));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
