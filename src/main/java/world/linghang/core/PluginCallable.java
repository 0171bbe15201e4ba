/*
 * Defers one of four plugin operations as a Kotlin no-argument function. It holds the plugin and
 * its PluginCall and passes both to the static method that kind selects.
 */
package world.linghang.core;

import com.getcapacitor.PluginCall;

public final class PluginCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final LinghangCorePlugin plugin;
    public final PluginCall context;

    public PluginCallable(LinghangCorePlugin plugin, PluginCall context, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.context = context;
    }

    /**
     * This two-argument form always sets kind 3, which invoke treats like any other unmatched kind
     * and sends to runCoreTraceExport.
     */
    public PluginCallable(PluginCall context, LinghangCorePlugin plugin) {
        this.kind = 3;
        this.context = context;
        this.plugin = plugin;
    }

    @Override
    public Object invoke() {
        // Every target takes the call first and the plugin second, which is the reverse of the
        // three-argument constructor's order.
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runReadPublicReleaseFeed(context, plugin);
            case 1:
                return LinghangCorePlugin.runNativeSessionRead(context, plugin);
            case 2:
                return LinghangCorePlugin.runControlRequest(context, plugin);
            default:
                return LinghangCorePlugin.runCoreTraceExport(context, plugin);
        }
    }
}
