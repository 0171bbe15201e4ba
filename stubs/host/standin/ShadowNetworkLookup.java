// Stand-in for Android's per-network name lookup and socket factory, which on the JVM reach
// libcore-only methods: a lookup through the machine's resolver (and its hosts file), and plain
// sockets, since a JVM has no per-network binding.
package standin;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Network.class)
public class ShadowNetworkLookup {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected SocketFactory getSocketFactory() {
        return SocketFactory.getDefault();
    }
}
