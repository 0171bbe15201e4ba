/*
 * Process-wide fan-out of native status events to registered listeners. Listeners sit in a
 * copy-on-write set, so one added or removed during emit does not change the pass already running,
 * and the same lambda instance is held only once.
 */
package world.linghang.core

import java.util.concurrent.CopyOnWriteArraySet

internal object NativeCoreEvents {
    private val listeners = CopyOnWriteArraySet<(NativeCoreEvent) -> Unit>()

    fun listen(listener: (NativeCoreEvent) -> Unit): () -> Unit {
        listeners.add(listener)
        // The returned function unregisters the listener.
        return { removeListener(listener) }
    }

    @JvmStatic
    fun removeListener(listener: (NativeCoreEvent) -> Unit): Boolean = listeners.remove(listener)

    fun emit(id: String?, attempt: String?, status: Int) {
        val invocationId = id ?: return
        val invocationAttempt = attempt ?: return
        // Events with a null id or attempt, or a status outside 0..3, are dropped before any
        // listener sees them.
        if (status !in 0..3) return
        val event = NativeCoreEvent(invocationId, invocationAttempt, status)
        listeners.forEach {
            try {
                it(event)
            } catch (e: Exception) {
                // A failing listener must not stop delivery to the others.
            }
        }
    }
}
