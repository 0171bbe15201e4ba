/*
 * Adapts a Kotlin no-argument function to a Runnable, and uses kind to pick which static entry
 * point receives that function when it runs.
 */
package world.linghang.core;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final kotlin.jvm.functions.Function0 callback;

    public CallbackRunnable(kotlin.jvm.functions.Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Kind 0 goes to the background-timer path. Every other kind falls through to the cleanup
        // call below.
        if (kind == 0) {
            LinghangCorePlugin.runBackgroundTimerCallback(callback);
            return;
        }
        NativeLifecycle.runCleanup(callback);
    }
}
