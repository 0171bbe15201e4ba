/*
 * Defers a lease operation on a VPN service and its lease control as a Kotlin no-argument
 * function. Kind chooses between expiring the lease and re-arming its renewal.
 */
package world.linghang.core;

public final class LeaseCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final LinghangVpnService service;
    public final LinghangLeaseControl control;

    public LeaseCallable(LinghangVpnService service, LinghangLeaseControl control, int kind) {
        this.kind = kind;
        this.service = service;
        this.control = control;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return LinghangVpnService.expireLease(service, control);
            // Every kind other than 0 re-arms renewal instead of expiring the lease.
            default:
                return LinghangVpnService.rearmLeaseRenewal(service, control);
        }
    }
}
