/*
 * Binds a VPN service to a one-argument Kotlin function. Kind 0 passes a String to
 * traceRenewalStage, and any other kind passes a Long to renewEngineLease.
 */
package world.linghang.core;

public final class ServiceValueHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final LinghangVpnService service;

    public ServiceValueHandler(LinghangVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 0:
                // A value of the wrong type for the chosen kind throws ClassCastException here.
                return LinghangVpnService.traceRenewalStage(service, (String) value);
            default:
                return LinghangVpnService.renewEngineLease(service, (Long) value);
        }
    }
}
