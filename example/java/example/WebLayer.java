/*
 * Plays the Capacitor bridge's part for the example. The constructor prepares the host and
 * registers a fresh plugin on a Bridge built around a Robolectric activity. invoke calls a plugin
 * method by name, and settle runs the main looper until the call resolves or rejects. call,
 * control and login build on these two, and control sends every request through the plugin's
 * controlRequest. connectionConfig chains the device-proof challenge, signing and the signed
 * config request into the start data that startCore passes on.
 */
package example;

import android.app.Activity;
import android.app.Application;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.robolectric.Robolectric;

import standin.AndroidHost;
import standin.ControlServer;
import world.linghang.core.LinghangCorePlugin;

/**
 * The bridge's part and the web layer's calls, as the example makes them: it loads the plugin,
 * hands it calls and waits for each to settle while the host's main thread runs.
 */
public final class WebLayer {
    /**
     * Every control path is appended to this origin.
     */
    public static final String ORIGIN = "https://node.control.example";
    public final Application app;
    public final Bridge bridge;
    public final LinghangCorePlugin plugin;
    public boolean verbose;
    /**
     * login sets this value, and every later control request sends it as the Authorization header.
     * Requests made before login go without it.
     */
    private String bearer;

    public WebLayer(Application app) {
        this.app = app;
        AndroidHost.prepare(app);
        // The Bridge needs an activity, so a plain Robolectric one is built and taken through its
        // setup lifecycle.
        bridge = new Bridge(app, Robolectric.buildActivity(Activity.class).setup().get());
        plugin = new LinghangCorePlugin();
        bridge.registerPlugin(plugin);
    }

    /** The bridge destroys the plugin and the app's process ends. */
    public void finish() {
        bridge.destroy();
        AndroidHost.destroyService();
    }

    public PluginCall invoke(String method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(method, data);
        // The method is looked up by name with a single PluginCall parameter, so a misspelled name
        // throws NoSuchMethodException. The returned call may still be pending, because most
        // plugin methods queue their work on the plugin's own threads.
        LinghangCorePlugin.class.getMethod(method, PluginCall.class).invoke(plugin, call);
        return call;
    }

    /** Waits for the call to settle; its resolved value, or null when it was rejected. */
    public JSObject settle(PluginCall call) throws Exception {
        // First it waits up to 30 seconds for a result. Then it runs the looper another 400 ms
        // with a predicate that never holds, so events the plugin posts to the main thread after
        // settling still reach the bridge before they are printed.
        AndroidHost.run(app, 30_000, () -> call.getResolved() != null || call.getRejected() != null);
        AndroidHost.run(app, 400, () -> false);
        if (verbose) {
            String result = call.getResolved() != null ? "resolved " + call.getResolved() : "rejected " + call.getRejected();
            // A result longer than 240 characters is cut to its first 240 plus an ellipsis.
            System.out.println(call.getMethodName() + " -> " + (result.length() > 240 ? result.substring(0, 240) + "…" : result));
            String event;
            while ((event = bridge.getEvents().poll()) != null) System.out.println("  event " + event);
        }
        // This is null for a rejection, and also for a call that neither resolved nor rejected
        // within 30 seconds.
        return call.getResolved();
    }

    public JSObject call(String method, JSObject data) throws Exception {
        JSObject resolved = settle(invoke(method, data));
        // A rejection becomes an exception here, which ends the example's session.
        if (resolved == null) throw new IllegalStateException(method + " was rejected");
        return resolved;
    }

    /** A control request; the response's data. */
    public JSObject control(String path, String method, JSObject body, String proof) throws Exception {
        JSObject headers = new JSObject();
        if (bearer != null) headers.put("Authorization", bearer);
        if (proof != null) headers.put("X-Linghang-Device-Proof", proof);
        JSObject request = new JSObject().put("url", ORIGIN + path).put("method", method).put("headers", headers);
        if (body != null) request.put("data", body);
        // controlRequest resolves with the response body as a string under data. It is parsed as
        // JSON, so a body that is not JSON throws here.
        return new JSObject(call("controlRequest", request).getString("data"));
    }

    public JSObject login(String email, String password) throws Exception {
        JSObject login = control("/api/v1/auth/login", "POST", new JSObject().put("email", email).put("password", password), null);
        // The token is stored with its Bearer prefix, ready to be used as the header value.
        bearer = "Bearer " + login.getString("token");
        return login;
    }

    public JSObject connectionConfig() throws Exception {
        return connectionConfig(new JSObject());
    }

    /**
     * Proves the device for the connection config (challenge, sign, send), asking with the given
     * fields (a "protocol", an "execution" with the intent and its capabilities); the start data
     * for startCore.
     */
    public JSObject connectionConfig(JSObject request) throws Exception {
        JSObject key = call("deviceProofPublicKey", new JSObject());
        String deviceId = UUID.randomUUID().toString();
        // The request is copied through its string form, so adding deviceId leaves the caller's
        // object unchanged.
        JSObject body = new JSObject(request.toString()).put("deviceId", deviceId);
        // The challenge commits to the exact body: SHA-256 of ControlServer's canonical form as
        // UTF-8, in lowercase hex. The config request below must therefore send this same body
        // object.
        String bodySha256 = hex(MessageDigest.getInstance("SHA-256").digest(ControlServer.canonical(body).getBytes(StandardCharsets.UTF_8)));
        JSObject challenge = control("/api/v1/device-proof/challenges", "POST", new JSObject().put("deviceId", deviceId)
                .put("method", "POST").put("path", "/api/v1/connection/config").put("bodySha256", bodySha256)
                .put("publicKeySpki", key.getString("publicKeySpki")), null);
        JSObject signature = call("deviceProofSign", new JSObject().put("payload", challenge.getString("payload")));
        // The proof header is JSON holding version 1, the challenge id and the signature,
        // base64url-encoded without padding.
        String proof = Base64.getUrlEncoder().withoutPadding().encodeToString(new JSObject().put("version", 1)
                .put("challengeId", challenge.getString("challengeId")).put("signature", signature.getString("signature"))
                .toString().getBytes(StandardCharsets.UTF_8));
        JSObject config = control("/api/v1/connection/config", "POST", body, proof);
        JSObject profile = config.getJSObject("profile");
        // The id is linghang- plus the device id, the prefix runCoreStart requires. The lease's
        // ISO instant becomes epoch milliseconds, so 1970-01-01T00:00:01Z gives 1000. Each start
        // gets a fresh attempt UUID.
        return new JSObject().put("id", "linghang-" + deviceId).put("engine", profile.getString("engine"))
                .put("config", config.getString("engineConfig")).put("profile", profile)
                .put("profileAuthorization", config.getJSObject("profileAuthorization"))
                .put("expiresAt", Instant.parse(config.getJSObject("lease").getString("expiresAt")).toEpochMilli())
                .put("leaseControl", config.getJSObject("leaseControl")).put("attempt", UUID.randomUUID().toString())
                .put("protocol", profile.getString("protocol"));
    }

    /** Starts the core; the user answers the VPN consent when it is asked. */
    public PluginCall startCore(JSObject start, boolean consent) throws Exception {
        PluginCall call = invoke("startCore", start);
        // Consent is answered after invoke and before settle, because the start call stays pending
        // while the plugin waits for the consent activity's result.
        boolean asked = AndroidHost.answerConsent(app, bridge, consent);
        if (verbose) System.out.println("  VPN consent asked: " + asked + ", granted: " + consent);
        settle(call);
        return call;
    }

    public long expiry(String id) {
        PluginCall status = new PluginCall("coreStatus", new JSObject().put("id", id));
        // coreStatus is called directly, without settle, because it resolves on the calling
        // thread. An absent expiresAt reads as 0.
        plugin.coreStatus(status);
        return status.getResolved().optLong("expiresAt");
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 gives 64 characters. A
        // negative byte prints unsigned, so -1 gives ff.
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
