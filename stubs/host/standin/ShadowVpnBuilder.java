// Stand-in for the TUN device behind VpnService.Builder, which on the JVM reaches libcore-only
// address parsing and the system's VPN service: text addresses are parsed by the JVM, and
// establish opens a plain file as the device. The last built configuration stays readable.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last established device was built with: "mtu", "address a/n", "route a/n", "dns a". */
    public static volatile List<String> established = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> settings = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        settings.add("mtu " + mtu);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
        InetAddress.getByName(address);
        settings.add("address " + address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(android.net.IpPrefix prefix) {
        settings.add("route " + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(android.net.IpPrefix prefix) {
        settings.add("exclude " + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        InetAddress.getByName(address);
        settings.add("dns " + address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        established = new ArrayList<>(settings);
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
