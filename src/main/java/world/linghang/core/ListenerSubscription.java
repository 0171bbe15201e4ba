/*
 * Wraps a one-argument Kotlin function so that a later no-argument call hands it to one of two
 * static methods. Kind 0 completes a stop that is not owned, and any other kind removes the
 * function as a core-event listener.
 */
package world.linghang.core;

public final class ListenerSubscription implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.functions.Function1 source;

    public ListenerSubscription(kotlin.jvm.functions.Function1 source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return LinghangVpnService.Companion.completeStopNotOwned(source);
            default:
                return NativeCoreEvents.removeListener(source);
        }
    }
}
