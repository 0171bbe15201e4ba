/*
 * Exposes the native core to the web layer through Capacitor. Most plugin methods queue work on
 * the work pool and return at once, and the call settles later. coreStatus, beginExecution and the
 * two background-timer methods instead settle on the calling thread. Starting the core verifies
 * the profile and configuration, parks a NativeStart under a token, and then either starts the VPN
 * service or first asks for consent under a permission gate with a deadline. One shared generation
 * counter stamps each start, consent wait and stop for the event gate.
 */
package world.linghang.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * The Capacitor plugin the web layer calls. Each method hands its work to a callable on the
 * plugin's own threads, off the bridge thread.
 */
@CapacitorPlugin(name = "LinghangCore")
public class LinghangCorePlugin extends Plugin {
    static final String CORE_STATE_EVENT = "coreStateChange";
    static final String TIMER_EVENT = "backgroundTimer";
    /**
     * This is the VPN consent deadline: 120,000 ms, or two minutes, after which the pending start
     * is cancelled.
     */
    private static final long CONSENT_MILLIS = 120_000L;

    /**
     * This is a cached pool, so each queued call gets an idle or new thread and a slow control
     * request does not hold up the others.
     */
    private final ExecutorService work = Executors.newCachedThreadPool();
    private final ScheduledExecutorService consentTimeouts = Executors.newSingleThreadScheduledExecutor();
    /**
     * Activity starts and listener notifications are posted to the main looper through this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every start, consent wait and stop increments this counter, so each stage's value is newer
     * than any taken before it.
     */
    private final AtomicLong generation = new AtomicLong();
    private final NativeCoreEventGate eventGate = new NativeCoreEventGate();
    private final NativePendingPermissionGate permissionGate = new NativePendingPermissionGate();
    private final NativeExecutionIntent execution = new NativeExecutionIntent();
    private NativeBackgroundTimers timers;
    private Function0 unsubscribe;
    /**
     * This holds the token of the most recent start. The consent callback and cancelExecution read
     * it from other threads.
     */
    private volatile String pendingToken;
    /**
     * The generation owning the current consent wait. onVpnConsent checks the permission gate
     * against it.
     */
    private volatile long consentGeneration;

    @Override
    public void load() {
        // timers and unsubscribe are set only here, so the timer methods and handleOnDestroy rely
        // on the bridge having called load.
        timers = new NativeBackgroundTimers(new PluginEventHandler(this, 0));
        unsubscribe = NativeCoreEvents.INSTANCE.listen(new PluginEventHandler(this, 1));
    }

    @Override
    protected void handleOnDestroy() {
        timers.close();
        eventGate.close();
        permissionGate.cancel();
        unsubscribe.invoke();
        execution.cancelAll();
        // shutdownNow drops the scheduled consent timeout, while work.shutdown lets calls already
        // queued run to completion.
        consentTimeouts.shutdownNow();
        work.shutdown();
    }

    @PluginMethod
    public void startCore(PluginCall call) {
        // This returns at once. The call settles later from a pool thread.
        work.execute(new PluginRunnable(this, call, 0));
    }

    @PluginMethod
    public void stopCore(PluginCall call) {
        work.execute(new PluginRunnable(this, call, 1));
    }

    @PluginMethod
    public void coreStatus(PluginCall call) {
        String id = call.getString("id");
        // Resolves at once on the calling thread with the service companion's current values for
        // this id.
        call.resolve(new JSObject()
                .put("state", LinghangVpnService.Companion.snapshot(id))
                .put("failure", LinghangVpnService.Companion.failure(id))
                .put("failureStage", LinghangVpnService.Companion.failureStage(id))
                .put("expiresAt", LinghangVpnService.Companion.expiry(id))
                .put("protectedSockets", LinghangVpnService.Companion.protectedSockets(id))
                .put("probeOwner", LinghangVpnService.Companion.probeOwner(id)));
    }

    @PluginMethod
    public void beginExecution(PluginCall call) {
        JSObject capabilities = call.getObject("capabilities");
        // Without a capabilities object nothing is begun, and the call is rejected.
        if (capabilities == null) {
            call.reject("INVALID_INPUT");
            return;
        }
        JSONObject intent = execution.begin(capabilities);
        call.resolve(new JSObject().put("intent", intent));
    }

    @PluginMethod
    public void cancelExecution(PluginCall call) {
        work.execute(new PluginRunnable(this, call, 2));
    }

    @PluginMethod
    public void scheduleBackgroundTimer(PluginCall call) {
        String id = call.getString("id");
        // delay is read as a Long, so an absent value shows up as null rather than 0.
        Long delay = call.getLong("delay");
        if (id == null || delay == null) {
            call.reject("INVALID_INPUT");
            return;
        }
        try {
            // repeating defaults to false. An IllegalArgumentException from the timers maps to
            // INVALID_INPUT, and an IllegalStateException maps to SERVICE_UNAVAILABLE.
            timers.schedule(id, delay, call.getBoolean("repeating", false), new NamedCallable(1, this, id));
            call.resolve();
        } catch (IllegalArgumentException error) {
            call.reject("INVALID_INPUT");
        } catch (IllegalStateException error) {
            call.reject("SERVICE_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void cancelBackgroundTimer(PluginCall call) {
        String id = call.getString("id");
        // A call without an id still resolves, so cancelling never rejects.
        if (id != null) timers.cancel(id);
        call.resolve();
    }

    @PluginMethod
    public void controlRequest(PluginCall call) {
        work.execute(() -> new PluginCallable(this, call, 2).invoke());
    }

    @PluginMethod
    public void readPublicReleaseFeed(PluginCall call) {
        work.execute(() -> new PluginCallable(this, call, 0).invoke());
    }

    @PluginMethod
    public void exportCoreTrace(PluginCall call) {
        work.execute(() -> new PluginCallable(call, this).invoke());
    }

    @PluginMethod
    public void deviceProofPublicKey(PluginCall call) {
        work.execute(() -> new PluginResultCallable(call, 0).invoke());
    }

    @PluginMethod
    public void deviceProofSign(PluginCall call) {
        work.execute(() -> new NamedCallable(0, call, call.getString("payload")).invoke());
    }

    @PluginMethod
    public void writeNativeSession(PluginCall call) {
        work.execute(() -> new ContextCallable(this, call, call.getString("value"), 0).invoke());
    }

    @PluginMethod
    public void readNativeSession(PluginCall call) {
        work.execute(() -> new PluginCallable(this, call, 1).invoke());
    }

    @PluginMethod
    public void openOfficialDownloads(PluginCall call) {
        work.execute(new PluginRunnable(call, this));
    }

    @PluginMethod
    public void openBackgroundSettings(PluginCall call) {
        work.execute(new PluginRunnable(this, call, 4));
    }

    /**
     * Runs on a work thread. It validates the input, checks the service can take this id, verifies
     * the profile, parks the start, and then starts the service or asks for consent. Every failure
     * before the park rejects and returns with nothing parked.
     */
    public static void runCoreStart(PluginCall call, LinghangCorePlugin plugin) {
        Context context = plugin.getContext();
        String id = call.getString("id");
        String engine = call.getString("engine");
        String config = call.getString("config");
        JSObject profile = call.getObject("profile");
        Long expires = call.getLong("expiresAt");
        boolean replacing = call.getBoolean("replaceNetworkLock", false);
        // id, engine, config, profile and expiresAt must all be present, and id must carry the
        // linghang- prefix. replaceNetworkLock defaults to false.
        if (id == null || !id.startsWith("linghang-") || engine == null || config == null || profile == null || expires == null) {
            call.reject("INVALID_INPUT");
            return;
        }
        if (!LinghangVpnService.Companion.canStart(id, replacing)) {
            call.reject("CORE_BUSY");
            return;
        }
        JSObject authorization = call.getObject("profileAuthorization");
        JSObject leaseControl = call.getObject("leaseControl");
        try {
            // The profile is checked against the lease time bounds, the device-proof key id and
            // the authorization keys. The config is checked against the policy, and the profile is
            // then bound to this id and the lease control. Any exception in these steps gives
            // PROFILE_AUTHORIZATION_REQUIRED.
            NativeControlTimeBounds bounds = LinghangControlChannel.INSTANCE.leaseBounds(true);
            String keyId = LinghangDeviceProof.INSTANCE.publicKey().getString("keyId");
            NativeSignedConnectionProfile.INSTANCE.verify(profile, authorization, LinghangLeaseControlKt.profileAuthorizationKeys(context),
                    expires, keyId, bounds.getUpperUnixMillis(), bounds.getLowerUnixMillis());
            NativeConfigurationPolicy.INSTANCE.verify(profile, new JSONObject(config), LinghangLeaseControlKt.profileConfigurationPolicy(context));
            NativeSignedConnectionProfile.INSTANCE.bindControlContext(profile, id, leaseControl);
            // Only a profile with an execution field goes to acceptVerified. It receives the id
            // without its linghang- prefix, together with the key id.
            if (profile.has("execution")) {
                plugin.execution.acceptVerified(profile, id.substring("linghang-".length()), keyId);
            }
        } catch (Exception error) {
            call.reject("PROFILE_AUTHORIZATION_REQUIRED");
            return;
        }
        // attempt defaults to the empty string and also serves as the token the start is parked
        // under.
        String attempt = call.getString("attempt", "");
        String token = attempt;
        NativeStart start = new NativeStart(id, engine, config, expires, new AtomicBoolean(false), attempt, replacing,
                call.getString("protocol", "unknown"), leaseControl, profile, authorization, call.getObject("traceContext"),
                success -> {
                    // This completion settles the start call. Success resolves with the id and
                    // attempt. Failure rejects with the service's failure code, or with
                    // NATIVE_START_FAILED when that code is null or none.
                    if (success) {
                        call.resolve(new JSObject().put("id", id).put("attempt", attempt));
                    } else {
                        String failure = LinghangVpnService.Companion.failure(id);
                        call.reject(failure == null || failure.equals("none") ? "NATIVE_START_FAILED" : failure);
                    }
                    return Unit.INSTANCE;
                });
        try {
            // If PendingNativeStarts refuses the token it throws IllegalStateException, which is
            // reported as CORE_BUSY.
            PendingNativeStarts.INSTANCE.put(token, start);
        } catch (IllegalStateException busy) {
            call.reject("CORE_BUSY");
            return;
        }
        // pendingToken is set before the service starts or consent is asked, so the consent
        // callback and cancelExecution find this start.
        plugin.pendingToken = token;
        plugin.eventGate.begin(id, attempt, plugin.generation.incrementAndGet());
        // VpnService.prepare returns null when the app already holds VPN consent, and the service
        // then starts at once. Otherwise it returns the consent activity's intent.
        Intent consent = VpnService.prepare(context);
        if (consent == null) {
            startService(context, token);
            return;
        }
        // The consent wait takes its own, newer generation as the gate's owner. Its deadline is
        // two minutes ahead on the nanoTime clock.
        long owner = plugin.generation.incrementAndGet();
        plugin.consentGeneration = owner;
        plugin.permissionGate.begin(call, owner, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CONSENT_MILLIS));
        plugin.consentTimeouts.schedule(() -> {
            // Consent that never came: the same owner is still pending after its deadline.
            if (plugin.permissionGate.accepts(call, owner, Long.MIN_VALUE)) {
                plugin.permissionGate.cancel();
                plugin.cancelStart(call, token);
            }
        }, CONSENT_MILLIS, TimeUnit.MILLISECONDS);
        // startActivityForResult is posted to the main thread. The result comes back to
        // onVpnConsent, which is named here.
        plugin.main.post(() -> plugin.startActivityForResult(call, consent, "onVpnConsent"));
    }

    @ActivityCallback
    private void onVpnConsent(PluginCall call, ActivityResult result) {
        // Only the pending owner's consent, given before its deadline, starts the service; an
        // answer for a call that no longer owns the gate does nothing.
        if (!permissionGate.accepts(call, consentGeneration, Long.MIN_VALUE)) return;
        // A failed claim and a result other than RESULT_OK both cancel the gate and remove the
        // parked start under pendingToken.
        if (permissionGate.claim(call, consentGeneration, System.nanoTime()) && result.getResultCode() == Activity.RESULT_OK) {
            startService(getContext(), pendingToken);
        } else {
            permissionGate.cancel();
            cancelStart(call, pendingToken);
        }
    }

    private void cancelStart(PluginCall call, String token) {
        new PluginResultCallable(call, 1).invoke();
        PendingNativeStarts.INSTANCE.remove(token);
    }

    private static void startService(Context context, String token) {
        // The service receives only the token as an extra. The start data stays in
        // PendingNativeStarts under that token.
        context.startForegroundService(new Intent(context, LinghangVpnService.class).putExtra("token", token));
    }

    public static void runCoreStop(PluginCall call, LinghangCorePlugin plugin) {
        JSObject replacement = call.getObject("traceContext");
        // The call's traceContext is both the replacement handed to the service and the basis of
        // the disconnect trace.
        NativeTraceContext trace = NativeConnectionTrace.INSTANCE.context(plugin.getContext(), replacement, null, "disconnect");
        // The stop takes a new generation before the service is asked, so the event gate sees it
        // as newer than the start it ends.
        plugin.eventGate.stopping(plugin.generation.incrementAndGet());
        LinghangVpnService.Companion.stopOwned(call.getString("id"), false, replacement, new ContextHandler(plugin, trace, call, 0));
    }

    public static Object runCoreStopResult(LinghangCorePlugin plugin, NativeTraceContext trace, PluginCall call, boolean stopped) {
        // A failed stop is recorded with CLEANUP_FAILED but still resolves, with stopped false,
        // rather than rejecting.
        NativeConnectionTrace.INSTANCE.record(plugin.getContext(), trace, "host", "stop", stopped ? "stopped" : "failed",
                stopped ? null : "CLEANUP_FAILED", "disconnect", null);
        call.resolve(new JSObject().put("stopped", stopped));
        return Unit.INSTANCE;
    }

    public static void runExecutionCancel(PluginCall call, LinghangCorePlugin plugin) {
        // The parked start and the consent wait are cancelled only when execution.cancel returns
        // true. In either case the call resolves with that result.
        boolean cancelled = plugin.execution.cancel(call.getData());
        if (cancelled) {
            PendingNativeStarts.INSTANCE.cancel(plugin.pendingToken);
            plugin.permissionGate.cancel();
        }
        call.resolve(new JSObject().put("cancelled", cancelled));
    }

    public static void runOpenOfficialDownloads(PluginCall call, LinghangCorePlugin plugin) {
        plugin.open(call, new Intent(Intent.ACTION_VIEW, Uri.parse("https://node.control.example/downloads")));
    }

    public static void runOpenBackgroundSettings(PluginCall call, LinghangCorePlugin plugin) {
        Context context = plugin.getContext();
        // The package: URI names this app, so the settings screen asks about its battery
        // optimization.
        plugin.open(call, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())));
    }

    private void open(PluginCall call, Intent intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK allows the start from a context that may not be an activity.
            // A RuntimeException, such as no activity for the intent, rejects with
            // SERVICE_UNAVAILABLE.
            getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (RuntimeException error) {
            call.reject("SERVICE_UNAVAILABLE");
        }
    }

    public static Object runReadPublicReleaseFeed(PluginCall call, LinghangCorePlugin plugin) {
        // The control channel settles the call itself, so this method returns without touching it.
        LinghangControlChannel.INSTANCE.readPublicFeed(plugin.getContext(), call);
        return Unit.INSTANCE;
    }

    public static Object runControlRequest(PluginCall call, LinghangCorePlugin plugin) {
        LinghangControlChannel.INSTANCE.request(plugin.getContext(), call);
        return Unit.INSTANCE;
    }

    public static Object runCoreTraceExport(PluginCall call, LinghangCorePlugin plugin) {
        call.resolve(new JSObject().put("trace", NativeConnectionTrace.INSTANCE.export(plugin.getContext())));
        return Unit.INSTANCE;
    }

    private static SharedPreferences session(LinghangCorePlugin plugin) {
        // Read and write share the private preferences file linghang-native-session and its
        // session key.
        return plugin.getContext().getSharedPreferences("linghang-native-session", Context.MODE_PRIVATE);
    }

    public static Object runNativeSessionWrite(LinghangCorePlugin plugin, PluginCall call, String value) {
        // commit writes synchronously, and its false result becomes a SERVICE_UNAVAILABLE
        // rejection.
        if (session(plugin).edit().putString("session", value).commit()) call.resolve();
        else call.reject("SERVICE_UNAVAILABLE");
        return Unit.INSTANCE;
    }

    public static Object runNativeSessionRead(PluginCall call, LinghangCorePlugin plugin) {
        // If no session was ever written, the value is null.
        call.resolve(new JSObject().put("value", session(plugin).getString("session", null)));
        return Unit.INSTANCE;
    }

    public static Object runDeviceProofPublicKey(PluginCall call) {
        try {
            call.resolve(LinghangDeviceProof.INSTANCE.publicKey());
        } catch (Exception error) {
            call.reject("DEVICE_PROOF_UNAVAILABLE");
        }
        return Unit.INSTANCE;
    }

    public static Object runDeviceProofSign(PluginCall call, String payload) {
        try {
            // A null payload is replaced by the empty string before signing.
            call.resolve(LinghangDeviceProof.INSTANCE.sign(payload == null ? "" : payload));
        } catch (Exception error) {
            // Malformed-input exceptions (argument, JSON and date-time errors) map to
            // INVALID_INPUT. Any other failure maps to DEVICE_PROOF_UNAVAILABLE.
            boolean invalid = error instanceof IllegalArgumentException || error instanceof org.json.JSONException
                    || error instanceof java.time.DateTimeException;
            call.reject(invalid ? "INVALID_INPUT" : "DEVICE_PROOF_UNAVAILABLE");
        }
        return Unit.INSTANCE;
    }

    public static Object runHandoffCancelled(PluginCall call) {
        call.reject("HANDOFF_CANCELLED");
        return Unit.INSTANCE;
    }

    public static Object runScheduleBackgroundTimer(LinghangCorePlugin plugin, String id) {
        plugin.notifyListeners(TIMER_EVENT, new JSObject().put("id", id));
        return Unit.INSTANCE;
    }

    public static Object runBackgroundTimerAction(LinghangCorePlugin plugin, Function0 action) {
        // The timer's action is posted to run on the main thread.
        plugin.main.post(new CallbackRunnable(action, 0));
        return Unit.INSTANCE;
    }

    public static void runBackgroundTimerCallback(Function0 callback) {
        callback.invoke();
    }

    public static Object handleCoreEvent(LinghangCorePlugin plugin, NativeCoreEvent event) {
        // capture returns null for an event the gate drops at once. A captured delivery is checked
        // again with accepts on the main thread before listeners hear it, because the gate's state
        // can change in between.
        NativeCoreEventGate.Delivery delivery = plugin.eventGate.capture(event);
        if (delivery == null) return Unit.INSTANCE;
        plugin.main.post(() -> {
            if (plugin.eventGate.accepts(delivery)) {
                plugin.notifyListeners(CORE_STATE_EVENT, new JSObject()
                        .put("id", event.getId()).put("attempt", event.getAttempt()).put("status", event.getStatus()));
            }
        });
        return Unit.INSTANCE;
    }
}
