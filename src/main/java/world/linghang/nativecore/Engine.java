/*
 * Wraps an engine object that lives behind the Seq bridge and is addressed by an integer refnum.
 * Each constructor gets that refnum, either from a native factory or from the caller, and
 * registers this wrapper with Seq.trackGoRef. Every native method then acts on the engine that
 * refnum refers to.
 */
package world.linghang.nativecore;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
    static { Nativecore.touch(); }

    public final int refnum;

    public Engine(String runtimeMeta, Platform platform, long leaseTTLMilliseconds) {
        this.refnum = __NewEngine(runtimeMeta, platform, leaseTTLMilliseconds);
        Seq.trackGoRef(refnum, this);
    }

    public Engine(String runtimeMeta, Platform platform, long leaseTTLMilliseconds, LeaseTimeSource leaseTimeSource) {
        this.refnum = __NewEngineWithLeaseTimeSource(runtimeMeta, platform, leaseTTLMilliseconds, leaseTimeSource);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a refnum that already exists, such as one backing an engine returned by a Nativecore
     * factory.
     */
    public Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewEngine(String runtimeMeta, Platform platform, long leaseTTLMilliseconds);
    private static native int __NewEngineWithLeaseTimeSource(String runtimeMeta, Platform platform, long leaseTTLMilliseconds, LeaseTimeSource leaseTimeSource);

    public native void start();

    public native void renew(long leaseExpiryMilliseconds);

    public native void close();

    public native void networkChanged();

    public native String presenceDialDiagnostic();

    public native boolean isRunning();

    /**
     * Raises the Seq reference count for refnum before returning it.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        Engine that = (Engine)o;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }
}
