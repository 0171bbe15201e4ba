/*
 * The Runnable counterpart of PluginCallable. It stores a plugin and its PluginCall and, when run,
 * hands both to one of five static plugin operations chosen by kind, returning no result.
 */
package world.linghang.core;

import com.getcapacitor.PluginCall;

public final class PluginRunnable implements Runnable {
    public final int kind;
    public final LinghangCorePlugin plugin;
    public final PluginCall context;

    public PluginRunnable(LinghangCorePlugin plugin, PluginCall context, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.context = context;
    }

    /**
     * The two-argument constructor fixes kind 3, which selects runOpenOfficialDownloads in run.
     */
    public PluginRunnable(PluginCall context, LinghangCorePlugin plugin) {
        this.kind = 3;
        this.context = context;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                LinghangCorePlugin.runCoreStart(context, plugin);
                break;
            case 1:
                LinghangCorePlugin.runCoreStop(context, plugin);
                break;
            case 2:
                LinghangCorePlugin.runExecutionCancel(context, plugin);
                break;
            case 3:
                LinghangCorePlugin.runOpenOfficialDownloads(context, plugin);
                break;
            // Kinds outside 0 to 3 all reach runOpenBackgroundSettings. As in every branch here,
            // the call is passed before the plugin.
            default:
                LinghangCorePlugin.runOpenBackgroundSettings(context, plugin);
                break;
        }
    }
}
