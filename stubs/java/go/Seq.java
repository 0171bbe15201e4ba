// Stand-in for gomobile's Go runtime bridge (go.Seq), which comes with the Go core and is not here.
// It keeps the Java objects that stand for Go references, as the real one does across JNI.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    /** A Java handle to a Go object, identified by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> tracked = new ConcurrentHashMap<>();

    private Seq() {
    }

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
        tracked.put(refnum, proxy);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        tracked.put(refnum, proxy);
    }
}
