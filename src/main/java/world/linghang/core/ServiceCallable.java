/*
 * Defers one of four VPN service steps as a Kotlin no-argument function that holds only the
 * service. Kinds 0 to 2 pick path change, destroy and revoke, and any other kind runs the engine
 * health check.
 */
package world.linghang.core;

public final class ServiceCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final LinghangVpnService service;

    public ServiceCallable(LinghangVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return LinghangVpnService.onPathChanged(service);
            case 1:
                return LinghangVpnService.destroyService(service);
            case 2:
                return LinghangVpnService.handleRevoke(service);
            default:
                return LinghangVpnService.checkEngineHealth(service);
        }
    }
}
