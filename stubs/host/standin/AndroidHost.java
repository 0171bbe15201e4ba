// Stand-in for what an Android device does around the app under Robolectric: the Keystore
// provider and a validated Wi-Fi network, a main thread whose clock keeps pace with real time,
// and starting (and destroying) the services the app asks for, as the system would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.Bridge;

import java.lang.management.ManagementFactory;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

public final class AndroidHost {
    private static ServiceController<? extends Service> running;
    private static int startId;

    private AndroidHost() {
    }

    public static void prepare(Application app) {
        tick();
        AndroidKeyStoreProvider.install();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main thread for the given real time, or until the condition holds. */
    public static void run(Application app, long millis, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.currentTimeMillis();
            tick();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) start(started);
            if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                running = null;
            }
            if (now >= end || done.getAsBoolean()) return;
            Thread.sleep(20);
        }
    }

    /** The main thread runs what is due, its monotonic clock set to the process's real uptime. */
    private static void tick() {
        long behind = ManagementFactory.getRuntimeMXBean().getUptime() - SystemClock.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) throws Exception {
        if (running == null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            running = Robolectric.buildService(type, intent).create();
        }
        running.withIntent(intent).startCommand(0, ++startId);
    }

    /** The user answers the VPN consent dialog once the app has shown it; true when it was shown. */
    public static boolean answerConsent(Application app, Bridge bridge, boolean granted) throws Exception {
        run(app, 10_000, () -> shadowOf(bridge.getActivity()).peekNextStartedActivityForResult() != null);
        if (shadowOf(bridge.getActivity()).getNextStartedActivityForResult() == null) return false;
        if (granted) ShadowVpnService.setPrepareResult(null);
        bridge.sendActivityResult(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        return true;
    }

    /** The system destroys the app's running service, as when the app's process ends. */
    public static void destroyService() {
        if (running != null) running.destroy();
        running = null;
    }

    /** The service the system is running for the app, or null. */
    public static Service service() {
        return running == null ? null : running.get();
    }
}
