/*
 * Packs three untyped arguments and a kind code into a Kotlin no-argument function, so that a call
 * to one of three static methods can be deferred and run later.
 */
package world.linghang.core;

import com.getcapacitor.PluginCall;

public final class ContextCallable implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The three values are kept as plain Objects. Their real types are fixed only by kind and are
     * checked by the casts in invoke.
     */
    public ContextCallable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return LinghangCorePlugin.runNativeSessionWrite((LinghangCorePlugin) first, (PluginCall) second, (String) third);
            case 1:
                return LinghangVpnService.applyLeaseRenewal((LinghangVpnService) first, (LinghangLeaseControl) second, (LinghangLeaseControl.Renewal) third);
            // Any kind other than 0 or 1 is treated as the renewal-failure case, so third must
            // then be an Exception or the cast throws ClassCastException.
            default:
                return LinghangVpnService.handleRenewalFailure((LinghangVpnService) first, (LinghangLeaseControl) second, (Exception) third);
        }
    }
}
