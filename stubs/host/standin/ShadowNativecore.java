// Stand-in for the Go core behind world.linghang.nativecore (a whole engine, not here): the
// package's natives, as Robolectric shadows. Creating an engine keeps its config, platform, lease
// deadline and time source; see ShadowEngine for what the engine then does.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import world.linghang.nativecore.Engine;
import world.linghang.nativecore.LeaseTimeSource;
import world.linghang.nativecore.Nativecore;
import world.linghang.nativecore.Platform;

@Implements(Nativecore.class)
public class ShadowNativecore {
    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static Engine newEngineWithLeaseTimeSource(String config, Platform platform, long lease, LeaseTimeSource time) {
        return new Engine(config, platform, lease, time);
    }

    @Implementation
    protected static Engine newMihomoEngineWithLeaseTimeSource(String config, Platform platform, long lease, LeaseTimeSource time) {
        return new Engine(config, platform, lease, time);
    }
}
