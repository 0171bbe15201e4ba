/*
 * A ThreadFactory that delegates each thread creation to NativeConnectionTrace.newThread, passing
 * the task through unchanged.
 */
package world.linghang.core;

import java.util.concurrent.ThreadFactory;

public final class TracedThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable command) {
        return NativeConnectionTrace.newThread(command);
    }
}
