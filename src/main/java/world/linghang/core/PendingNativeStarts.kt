/*
 * Holds at most one pending native start: put refuses a second with CORE_BUSY and wraps the
 * finished callback so that finishing, cancelling or removing reports an outcome once.
 */
package world.linghang.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal object PendingNativeStarts {
  private val requests = ConcurrentHashMap<String, NativeStart>()

  fun cancel(name: String?) {
    // A null name does nothing.
    val start = name?.let(requests::remove)
    start?.cancelled?.set(true)
    start?.finished?.invoke(false)
  }

  fun hasPending(): Boolean = requests.isNotEmpty()

  @Synchronized
  fun put(token: String, value: NativeStart) {
    if (requests.isNotEmpty()) error("CORE_BUSY")
    val finished = AtomicBoolean(false)
    // The wrapped callback runs at most once and clears the pending entry.
    requests[token] = value.copy(
      finished = { success -> finishOnce(finished, token, value, success) }
    )
  }

  @JvmStatic
  fun finishOnce(finished: AtomicBoolean, token: String, value: NativeStart, success: Boolean): Any {
    // The first of finish, cancel or remove wins; later calls skip the callback.
    if (finished.compareAndSet(false, true)) {
      requests.remove(token)
      value.finished(success)
    }
    return Unit
  }

  fun remove(token: String) {
    requests.remove(token)?.finished?.invoke(false)
  }

  /**
   * Reads without removing; the entry stays pending.
   */
  fun take(name: String?): NativeStart? = name?.let(requests::get)
}
