package world.linghang.core;

public final class PluginEventHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final LinghangCorePlugin plugin;

    public PluginEventHandler(LinghangCorePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public Object invoke(Object action) {
        // Kind 0 expects a kotlin.jvm.functions.Function0 argument; every other kind expects a NativeCoreEvent,
        // and a mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runBackgroundTimerAction(plugin, (kotlin.jvm.functions.Function0) action);
            default:
                return LinghangCorePlugin.handleCoreEvent(plugin, (NativeCoreEvent) action);
        }
    }
}
