/*
 * Holds at most one pending owner, matched by call identity, generation and deadline; begin throws
 * if one is already set. claim succeeds at most once per begin and only before the deadline, and
 * an expired owner stays set until cancel.
 */
package world.linghang.core

internal class NativePendingPermissionGate {
    data class Owner(val call: Any, val generation: Long, val deadlineNanos: Long)

    private var owner: Owner? = null

    @Synchronized
    fun begin(call: Any, generation: Long, deadlineNanos: Long) {
        check(owner == null)
        owner = Owner(call, generation, deadlineNanos)
    }

    @Synchronized
    fun cancel() {
        owner = null
    }

    @Synchronized
    fun accepts(call: Any, generation: Long, nowNanos: Long): Boolean {
        val current = owner ?: return false
        return current.call === call &&
            current.generation == generation &&
            nowNanos < current.deadlineNanos
    }

    @Synchronized
    fun claim(call: Any, generation: Long, nowNanos: Long): Boolean {
        if (!accepts(call, generation, nowNanos)) return false
        owner = null
        return true
    }
}
