/*
 * An event id and attempt, paired with an integer status.
 */
package world.linghang.core

internal data class NativeCoreEvent(val id: String, val attempt: String, val status: Int)
