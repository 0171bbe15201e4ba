/*
 * Entry point of the bound package. Its static initializer prepares Seq and then runs native
 * setup. Its static factories return Engine wrappers built natively from runtime metadata, a
 * Platform and a lease TTL, optionally with a LeaseTimeSource. The nested proxy classes stand for
 * Platform and LeaseTimeSource objects held on the Go side, forwarding each interface call to
 * native code through their refnum.
 */
package world.linghang.nativecore;

import go.Seq;

public abstract class Nativecore {
    static {
        // Seq is touched first so its static setup has run before _init calls into native code.
        Seq.touch();
        _init();
    }

    private Nativecore() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    public static final String CoreVersion = "1.14.3";
    
    public static final String MihomoCoreVersion = "1.19.33";
    
    public static native Engine newEngine(String runtimeMeta, Platform platform, long leaseTTLMilliseconds);

    public static native Engine newEngineWithLeaseTimeSource(String runtimeMeta, Platform platform, long leaseTTLMilliseconds, LeaseTimeSource leaseTimeSource);

    public static native Engine newMihomoEngine(String runtimeMeta, Platform platform, long leaseTTLMilliseconds);

    public static native Engine newMihomoEngineWithLeaseTimeSource(String runtimeMeta, Platform platform, long leaseTTLMilliseconds, LeaseTimeSource leaseTimeSource);

    public static native String version();

    public static native String mihomoVersion();
    /**
     * Implements Platform by forwarding each call to the Go object behind refnum; the constructor
     * registers this proxy with Seq.
     */
    public static final class proxyPlatform implements Seq.Proxy, Platform {
        public final int refnum;

        @Override public final native   String defaultInterface() ;

        @Override public final native   String networkInterfaces() ;

        @Override public final native   boolean protect(int fd) ;

        @Override public final native   int openTun(String runtimeMetaJSON) ;

        @Override public final native   String signTransportProof(String challengeBase64) ;

        @Override public final native   boolean underNetworkExtension() ;

        public proxyPlatform(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    }
    /**
     * Follows the same pattern for LeaseTimeSource.
     */
    public static final class proxyLeaseTimeSource implements Seq.Proxy, LeaseTimeSource {
        public final int refnum;

        @Override public final native   long upperUnixMillis() ;

        public proxyLeaseTimeSource(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    }
}
