package world.linghang.core;

public final class ListenerSubscription implements callbacks.Action {
    public final int kind;
    public final callbacks.Dispatcher source;

    public ListenerSubscription(callbacks.Dispatcher source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Object invoke() {
        // Kind 0 completes a not-owned stop with source; any other kind removes source as a core
        // event listener.
        switch (kind) {
            case 0:
                return LinghangVpnService.Companion.completeStopNotOwned(source);
            default:
                return NativeCoreEvents.removeListener(source);
        }
    }
}
