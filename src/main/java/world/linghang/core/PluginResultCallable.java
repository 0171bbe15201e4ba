/*
 * Defers a plugin step that needs only its PluginCall, as a Kotlin no-argument function. Kind 0
 * runs runDeviceProofPublicKey and any other kind runs runHandoffCancelled.
 */
package world.linghang.core;

import com.getcapacitor.PluginCall;

public final class PluginResultCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final PluginCall context;

    public PluginResultCallable(PluginCall context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runDeviceProofPublicKey(context);
            default:
                return LinghangCorePlugin.runHandoffCancelled(context);
        }
    }
}
