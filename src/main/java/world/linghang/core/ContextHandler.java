/*
 * Binds three captured arguments to a one-argument Kotlin function whose input is a Boolean. On
 * each call it forwards that flag, together with the captured values, to one of two static methods
 * chosen by kind.
 */
package world.linghang.core;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ContextHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ContextHandler(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public Object invoke(Object event) {
        // Unboxing assumes event is a non-null Boolean. A null throws NullPointerException and any
        // other type throws ClassCastException, both before any dispatch happens.
        boolean notice = (Boolean) event;
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runCoreStopResult(
                        (LinghangCorePlugin) first,
                        (NativeTraceContext) second,
                        (PluginCall) third,
                        notice
                );
            // Every kind other than 0 routes to finishOnce, which requires first to be an
            // AtomicBoolean, second a String and third a NativeStart.
            default:
                return PendingNativeStarts.finishOnce(
                        (AtomicBoolean) first,
                        (String) second,
                        (NativeStart) third,
                        notice
                );
        }
    }
}
