package world.linghang.core;

public final class PluginEventHandler implements callbacks.Dispatcher {
    public final int kind;
    public final LinghangCorePlugin plugin;

    public PluginEventHandler(LinghangCorePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public Object dispatch(Object action) {
        // Kind 0 expects a callbacks.Action argument; every other kind expects a NativeCoreEvent,
        // and a mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runBackgroundTimerAction(plugin, (callbacks.Action) action);
            default:
                return LinghangCorePlugin.handleCoreEvent(plugin, (NativeCoreEvent) action);
        }
    }
}
