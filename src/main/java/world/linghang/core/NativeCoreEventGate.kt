/*
 * Filters native core events so that only events for the current owner's id and attempt pass
 * through. capture stamps a matching event with the owner's generation at the moment it arrives,
 * and accepts checks that stamp again against the owner at delivery time. A delivery captured
 * before begin or stopping changed the generation is therefore dropped. close is permanent: later
 * begin calls are ignored and both checks fail.
 */
package world.linghang.core

internal class NativeCoreEventGate {
    data class Owner(val id: String, val attempt: String, val generation: Long, val stopping: Boolean = false)
    data class Delivery(val event: NativeCoreEvent, val generation: Long)

    @Volatile private var closed = false
    @Volatile private var owner: Owner? = null

    fun accepts(delivery: Delivery): Boolean {
        val current = owner ?: return false
        // While stopping, statuses 1 and 2 are no longer delivered.
        return !closed && current.generation == delivery.generation && current.id == delivery.event.id &&
            current.attempt == delivery.event.attempt &&
            (!current.stopping || delivery.event.status !in setOf(1, 2))
    }
    fun begin(id: String, attempt: String, generation: Long) {
        // After close this does nothing, so a closed gate never takes a new owner.
        if (!closed) owner = Owner(id, attempt, generation)
    }
    fun capture(event: NativeCoreEvent): Delivery? {
        val current = owner ?: return null
        if (!closed && event.id == current.id && event.attempt == current.attempt &&
            (!current.stopping || event.status !in setOf(1, 2))
        ) {
            return Delivery(event, current.generation)
        }
        return null
    }
    fun close() { closed = true; owner = null }
    /**
     * Moves the owner to a new generation, so deliveries captured under the old one fail accepts;
     * does nothing when there is no owner.
     */
    fun stopping(generation: Long) { owner = owner?.copy(generation = generation, stopping = true) }
}
