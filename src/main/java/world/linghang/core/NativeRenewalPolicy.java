/*
 * Stateless singleton holding the lease-renewal timing rules. One check says when the remaining
 * lease is short enough to refresh the token, and the other spaces out renewal attempts.
 */
package world.linghang.core;

public final class NativeRenewalPolicy {
    public static final NativeRenewalPolicy INSTANCE = new NativeRenewalPolicy();
    public static final long HTTP_BUDGET_MILLIS = 60000L;
    public static final long MAXIMUM_LEASE_MILLIS = 300000L;

    private NativeRenewalPolicy() {
    }

    public boolean shouldRefreshToken(long leaseExpiresAtMillis, long nowMillis) {
        // Refreshes once 360000 ms or less remain. For example, expiry at 400000 with now at 50000
        // leaves 350000, which returns true.
        return leaseExpiresAtMillis - nowMillis <= MAXIMUM_LEASE_MILLIS + HTTP_BUDGET_MILLIS;
    }

    public long nextRenewalDelayMillis(long leaseExpiresAtMillis, long nowMillis) {
        long remaining = leaseExpiresAtMillis - nowMillis;
        // A lease already past expiry is clamped to zero, so renewal is due at once instead of
        // getting a negative delay.
        if (remaining < 0L) {
            remaining = 0L;
        }
        if (remaining == 0L) {
            return 0L;
        }
        // The delay is a third of the remaining time, floored at 5000 and capped at 45000. So
        // 30000 remaining gives 10000, 9000 gives 5000, and 300000 gives 45000.
        long delay = remaining / 3L;
        if (delay < 5000L) {
            delay = 5000L;
        }
        return Math.min(45000L, delay);
    }
}
