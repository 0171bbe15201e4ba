/*
 * Runs actions on the given executor until a one-shot close, then sends new and still-queued
 * actions to their onDiscard callback instead. Both methods hold the same lock, so a submission
 * never interleaves with the closed flag changing; close submits the cleanup and then shuts the
 * executor down.
 */
package world.linghang.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

internal class NativeLifecycle(private val executor: ExecutorService) {
    private val lock = Any()

    @Volatile
    private var closed = false

    val isOpen: Boolean
        get() = !closed

    fun close(cleanup: () -> Unit) {
        synchronized(lock) {
            if (closed) return
            closed = true
            try {
                executor.execute { runCleanup(cleanup) }
            } catch (_: RejectedExecutionException) {
                // The executor already refuses tasks, so cleanup runs here on the caller's thread
                // while the lock is held.
                cleanup()
            } finally {
                executor.shutdown()
            }
        }
    }

    fun execute(onDiscard: () -> Unit = {}, action: () -> Unit): Boolean {
        synchronized(lock) {
            if (closed) {
                onDiscard()
                return false
            }
            return try {
                executor.execute {
                    // Checked again when the task runs: a task queued before close but run after
                    // it is discarded, not executed.
                    if (closed) {
                        onDiscard()
                    } else {
                        action()
                    }
                }
                true
            } catch (_: RejectedExecutionException) {
                onDiscard()
                false
            }
        }
    }

    companion object {
        @JvmStatic
        fun runCleanup(cleanup: () -> Unit) {
            cleanup()
        }
    }
}
