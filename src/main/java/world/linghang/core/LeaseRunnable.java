/*
 * The Runnable form of the lease wrappers. It holds a VPN service and its lease control and, when
 * run, calls renewLease for kind 0 or runLeaseRenewal for any other kind.
 */
package world.linghang.core;

public final class LeaseRunnable implements Runnable {
    public final int kind;
    public final LinghangVpnService service;
    public final LinghangLeaseControl control;

    public LeaseRunnable(LinghangVpnService service, LinghangLeaseControl control, int kind) {
        this.kind = kind;
        this.service = service;
        this.control = control;
    }

    @Override
    public void run() {
        // run returns nothing, so both branches discard whatever the static calls produce.
        switch (kind) {
            case 0:
                LinghangVpnService.renewLease(service, control);
                break;
            default:
                LinghangVpnService.runLeaseRenewal(service, control);
                break;
        }
    }
}
