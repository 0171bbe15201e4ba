package world.linghang.core;

import com.getcapacitor.C_2;

public final class PluginResultCallable implements callbacks.Action {
    public final int kind;
    public final C_2 context;

    public PluginResultCallable(C_2 context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object invoke() {
        // Kind 0 returns the device proof public key; any other kind reports a cancelled handoff.
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runDeviceProofPublicKey(context);
            default:
                return LinghangCorePlugin.runHandoffCancelled(context);
        }
    }
}
