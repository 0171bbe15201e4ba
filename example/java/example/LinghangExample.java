/*
 * Runs a whole session against a local control server under Robolectric. It reads the account and
 * timing values from JSON input, starts the server with them, then walks the plugin through these
 * steps in order: login, device proof, core start with VPN consent, lease renewal, trace export,
 * native session storage, stop, cancel, and the two activity launches. Later steps depend on
 * values that earlier ones resolved.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;
import standin.ControlServer;

/**
 * The example: does the Capacitor bridge's part under Robolectric. It loads LinghangCorePlugin as
 * the bridge would, hands it the web layer's calls (account from example/session.json) and prints
 * what each call resolves or rejects and the events the plugin sends.
 */
@RunWith(RobolectricTestRunner.class)
public class LinghangExample {
    @Test
    public void run() throws Exception {
        // The input path comes from the example.input system property, defaulting to
        // example/session.json, and is read as UTF-8 JSON.
        JSObject input = new JSObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example.input", "example/session.json"))), StandardCharsets.UTF_8));
        ControlServer server = ControlServer.start(input.getString("email"), input.getString("password"), input.getLong("leaseMillis"), input.getLong("tokenMillis"));
        WebLayer web = new WebLayer(RuntimeEnvironment.getApplication());
        web.verbose = true;
        try {
            session(web, input);
        } finally {
            // This runs even when a step throws, so the plugin's threads and the server are
            // released every time.
            web.finish();
            server.stop();
        }
    }

    private static void session(WebLayer web, JSObject input) throws Exception {
        web.call("readPublicReleaseFeed", new JSObject());
        JSObject login = web.login(input.getString("email"), input.getString("password"));
        web.control("/api/v1/account", "GET", null, null);
        JSObject capabilities = new JSObject().put("exitProbe", true);
        // The intent that beginExecution resolves is bound into the connection config request here
        // and later handed back unchanged to cancelExecution.
        JSObject intent = web.call("beginExecution", new JSObject().put("capabilities", capabilities)).getJSObject("intent");
        JSObject start = web.connectionConfig(new JSObject().put("execution", new JSObject().put("intent", intent).put("capabilities", capabilities)));
        System.out.println("  profile bound to the intent: " + start.getJSObject("profile").has("execution"));
        // This is a one-shot 300 ms timer. Its backgroundTimer event is printed by whichever later
        // settle drains the bridge's events after it fires.
        web.call("scheduleBackgroundTimer", new JSObject().put("id", UUID.randomUUID().toString()).put("delay", 300));
        String id = start.getString("id");
        web.startCore(start, true);
        // The first expiry is kept so the wait below ends as soon as coreStatus reports a later
        // one, which means the lease was renewed. The wait is bounded by leaseMillis.
        long firstExpiry = web.call("coreStatus", new JSObject().put("id", id)).getLong("expiresAt");
        System.out.println("… waiting for the lease to renew");
        AndroidHost.run(web.app, input.getLong("leaseMillis"), () -> web.expiry(id) > firstExpiry);
        web.call("coreStatus", new JSObject().put("id", id));
        JSObject trace = web.call("exportCoreTrace", new JSObject());
        // The exported trace is a JSON string whose records array is counted.
        System.out.println("  trace records: " + new JSObject(trace.getString("trace")).getJSONArray("records").length());
        web.call("writeNativeSession", new JSObject().put("value", "session-" + login.getString("accountId")));
        web.call("readNativeSession", new JSObject());
        web.call("stopCore", new JSObject().put("id", id));
        web.call("coreStatus", new JSObject().put("id", id));
        web.call("cancelExecution", intent);
        web.call("openOfficialDownloads", new JSObject());
        // Robolectric records started activities instead of launching them, so each
        // getNextStartedActivity returns the intents in the order the two open calls started them.
        System.out.println("  browser opens " + shadowOf(web.app).getNextStartedActivity().getData());
        web.call("openBackgroundSettings", new JSObject());
        System.out.println("  settings open " + shadowOf(web.app).getNextStartedActivity().getAction());
    }
}
