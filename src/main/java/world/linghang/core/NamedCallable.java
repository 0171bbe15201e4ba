package world.linghang.core;

import com.getcapacitor.C_2;

public final class NamedCallable implements callbacks.Action {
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
        // Kind 0 expects target to be a C_2; any other kind expects a LinghangCorePlugin,
        // otherwise the cast throws.
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runDeviceProofSign((C_2) target, name);
            default:
                return LinghangCorePlugin.runScheduleBackgroundTimer((LinghangCorePlugin) target, name);
        }
    }
}
