package world.linghang.core;

import com.getcapacitor.PluginCall;

public final class NamedCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object target;
    public final String name;

    public NamedCallable(int kind, Object target, String name) {
        this.kind = kind;
        this.target = target;
        this.name = name;
    }

    @Override
    public Object invoke() {
        // Kind 0 expects target to be a PluginCall; any other kind expects a LinghangCorePlugin,
        // otherwise the cast throws.
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runDeviceProofSign((PluginCall) target, name);
            default:
                return LinghangCorePlugin.runScheduleBackgroundTimer((LinghangCorePlugin) target, name);
        }
    }
}
