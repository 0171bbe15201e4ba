// Stand-in for the device's answer to VpnService.protect(int), which Robolectric leaves to a
// native call: a socket is protected from the tunnel when it is a descriptor this process has open.
package standin;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.net.NetworkUtilsInternal", isInAndroidSdk = false)
public class ShadowSocketProtection {
    @Implementation
    protected static boolean protectFromVpn(int socket) {
        return socket >= 0 && new File("/proc/self/fd/" + socket).exists();
    }
}
