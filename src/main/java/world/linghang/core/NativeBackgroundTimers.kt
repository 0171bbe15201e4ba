/*
 * Runs up to 16 delayed one-shot or repeating callbacks on one scheduler thread, keyed by id, and
 * passes each firing through the supplied dispatch function. A firing runs its callback only while
 * its own Entry is still mapped to the id and the timers are open, so cancel and close silence
 * tasks already queued. close is final.
 */
package world.linghang.core

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class NativeBackgroundTimers(private val dispatch: (() -> Unit) -> Unit) {
    class Entry { var future: ScheduledFuture<*>? = null }
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val lock = Any()
    private val entries = mutableMapOf<String, Entry>()
    private var closed = false

    fun schedule(id: String, delay: Long, repeating: Boolean, callback: () -> Unit) {
        synchronized(lock) {
            // Ids must be 36 characters of lowercase hex or hyphens and delays 1 to 60000 ms,
            // otherwise IllegalArgumentException is thrown.
            require(
                Pattern.compile("[a-f0-9-]{36}").matcher(id).matches() &&
                    delay in 1L..60_000L
            )
            check(!closed && entries.size < 16 && !entries.containsKey(id))
            val entry = Entry()
            entries[id] = entry
            // Fires only if the timer is still the registered one and not closed.
            val task = Runnable {
                dispatch { runEntry(this, id, entry, repeating, callback) }
            }
            entry.future = if (repeating) executor.scheduleWithFixedDelay(
                task, delay, delay, TimeUnit.MILLISECONDS) else executor.schedule(
                task, delay, TimeUnit.MILLISECONDS)
        }
    }

    fun cancel(id: String) { synchronized(lock) {
        entries.remove(id)?.future?.cancel(false)
    } }

    fun close() { synchronized(lock) {
        closed = true
        for (entry in entries.values) entry.future?.cancel(false)
        entries.clear()
        executor.shutdownNow()
    } }

    companion object {
        @JvmStatic
        fun runEntry(timers: NativeBackgroundTimers, id: String, entry: Entry, repeating: Boolean, callback: () -> Unit): Any? = with(timers) {
            // The callback runs while the lock is held. A one-shot entry is removed first, so its
            // id can be scheduled again.
            synchronized(lock) { if (!closed && entries[id] === entry) {
                if (!repeating) entries.remove(id)
                callback()
            } }
            Unit
        }
    }
}
