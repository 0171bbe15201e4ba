/*
 * Runs the device VPN for a native engine: it prepares the TUN interface, keeps the engine's
 * running time bound to a lease, and reports each phase change. A start passes its token to
 * onStartCommand, which enters the foreground and then posts the real start to the lifecycle
 * executor. There it checks the ownership and lease gates, builds the engine (which calls openTun
 * back while the phase is starting), marks the phase running and arms the deadline, health and
 * renewal timers. Timers on the deadlines executor and blocking renewals on leaseIO only post
 * their results back to the lifecycle, so phase, engine, device and leaseControl change there.
 * stopCore tears everything down and may keep the TUN open in a blocked phase. Companion functions
 * answer outside queries from the single live instance.
 */
package world.linghang.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import world.linghang.nativecore.Engine
import world.linghang.nativecore.LeaseTimeSource
import world.linghang.nativecore.Nativecore
import world.linghang.nativecore.Platform
import java.io.FileDescriptor
import java.io.PrintWriter
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.ArrayDeque
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Acts both as the Android VpnService and as the Platform the native engine calls into for TUN
 * setup, socket protection, interface listing and transport proof signing.
 */
class LinghangVpnService : VpnService(), Platform {
  companion object {
    /**
     * Set in onCreate and cleared in destroyService only if it still points at that same service;
     * when it is null, every companion query returns its stopped or empty default.
     */
    @Volatile
    private var instance: LinghangVpnService? = null

    /**
     * A missing instance yields a null phase, which the list contains, so it counts as inactive;
     * starting, running, blocked, stopping and error all count as active.
     */
    fun active(): Boolean =
      !listOf(
        null,
        "stopped",
      ).contains(instance?.phase)

    internal fun ownsNetwork(): Boolean = instance?.let { it.phase != "stopped" } ?: false
    /**
     * With no instance, or a stopped one, any start may proceed. Otherwise only a replacing start
     * for the same tunnelId may take over, and only from a blocked service whose engine is gone
     * but whose TUN device is still held.
     */
    fun canStart(service: String?, replacing: Boolean): Boolean =
      instance?.let { current ->
        current.phase == "stopped" || (
          replacing &&
            current.phase == "blocked" &&
            service == current.tunnelId &&
            current.engine == null &&
            current.device != null
          )
      } ?: true
    /**
     * Returns the lease expiry only to the caller whose id matches the current tunnel, and 0 to
     * everyone else.
     */
    fun expiry(service: String?): Long = instance?.takeIf { service == it.tunnelId }?.expiresAt ?: 0L

    /**
     * Other ids always see stopped. A running phase whose engine is missing or has exited is
     * reported as error before the one-second health check can stop it.
     */
    fun snapshot(service: String?): String {
      val current = instance ?: return "stopped"
      if (service != current.tunnelId) return "stopped"
      if (current.phase == "running" && current.engine?.isRunning != true) return "error"
      return current.phase
    }

    fun failure(service: String?): String? = diagnostic(service).failureCode

    fun failureStage(service: String?): String = diagnostic(service).stage.value

    /**
     * Hands out the health proof token only when the id matches, the phase is running, the TUN
     * descriptor is valid and the engine is running. After the isRunning call it rereads instance,
     * owner, phase and engine, so a stop that happens meanwhile yields null rather than a stale
     * owner.
     */
    fun probeOwner(service: String?): String? {
      val current = instance ?: return null
      val owner = current.healthProofOwner ?: return null
      if (service == null || service != current.tunnelId || current.phase != "running") return null
      val device = current.device ?: return null
      val fileDescriptor = device.fileDescriptor
      if (fileDescriptor == null || !fileDescriptor.valid()) return null
      val engine = current.engine ?: return null
      if (!runCatching { engine.isRunning }.getOrDefault(false) ||
        instance !== current ||
        current.healthProofOwner != owner ||
        current.phase != "running" ||
        current.engine !== engine
      ) return null
      return owner
    }

    /**
     * Returns the count of protected sockets for the matching tunnel, and 0 for any other id or
     * when no service exists.
     */
    fun protectedSockets(service: String?): Int =
      instance?.takeIf { service == it.tunnelId }?.protectedSocketCount?.get() ?: 0

    /**
     * With no service there is nothing to stop, so the callback gets true at once. Otherwise the
     * stop runs on that service's lifecycle, with completeStopNotOwned passed alongside as the
     * lambda that reports false.
     */
    fun stopOwned(
      service: String?,
      replacing: Boolean,
      replacement: JSONObject? = null,
      completed: (Boolean) -> Unit,
    ) {
      val current = instance ?: return completed(true)
      current.lifecycle.execute({
        completeStopNotOwned(completed)
      }) {
        stopOwnedCore(service, current, completed, replacement, replacing)
      }
    }

    fun completeStopNotOwned(completed: (Boolean) -> Unit): Any = completed(false)

    fun stopOwnedCore(
      service: String?,
      current: LinghangVpnService,
      completed: (Boolean) -> Unit,
      replacement: JSONObject?,
      replacing: Boolean,
    ): Any {
      // A caller that names a different tunnel cannot stop a live one. A null id stops whatever is
      // current, and a stopped instance accepts any id.
      if (service != null && service != current.tunnelId && current.phase != "stopped") {
        completed(false)
        return Unit
      }
      // If the replacement cannot be parsed, the context is null and the trigger falls back to
      // disconnect.
      val replacementContext = runCatching {
        NativeConnectionTraceStore.parseContext(replacement)
      }.getOrNull()
      // The replacement's trigger is used only when its attemptId equals the current trace's. For
      // example, the same attempt with trigger reconnect gives reconnect, while a different
      // attempt or a null trigger gives disconnect.
      val trigger =
        if (replacementContext?.attemptId == current.traceContext?.attemptId &&
          replacementContext?.trigger != null
        ) {
          replacementContext.trigger
        } else {
          "disconnect"
        }
      // A rollback is a plain disconnect of the owned tunnel that still holds a device and is not
      // being replaced.
      val rollback =
        !replacing && service != null && service == current.tunnelId &&
          current.device != null && trigger == "disconnect"
      // Reads the active network before teardown and keeps it only if it has VPN transport, so the
      // teardown record can name the default VPN being retired. Any error gives null.
      val owner =
        if (rollback) {
          runCatching {
            current.connectivity.activeNetwork?.takeIf { network ->
              current.connectivity.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
          }.getOrNull()
        } else {
          null
        }
      // Clears any older record first, so a stop that fails leaves no record behind.
      if (rollback) controlTeardown.set(null)
      val stopped = current.stopCore(replacing, trigger)
      // Only a rollback that reached the stopped phase publishes the record. It is valid for
      // 10,000 ms of elapsedRealtime and is consumed once by takeControlTeardown.
      if (rollback && stopped && current.phase == "stopped") {
        controlTeardown.set(ControlTeardown(owner, SystemClock.elapsedRealtime() + 10_000))
      }
      completed(stopped)
      // Uses the newest start id, so the stop is skipped if a later start command has already
      // arrived.
      if (current.phase == "stopped" && !PendingNativeStarts.hasPending()) {
        current.stopSelf(current.latestStartId)
      }
      return Unit
    }

    /**
     * Runs on the lifecycle after changed(). If the path key is unchanged, only ignoredPathUpdates
     * is counted. A real change updates the VPN's underlying network and notifies the engine.
     */
    @JvmStatic
    fun onPathChanged(service: LinghangVpnService): Any? = with(service) {
      val network = underlying()
      val key = pathKey(network)
      if (key == physicalPath) {
        ignoredPathUpdates++
        return Unit
      }
      physicalPath = key
      actualPathChanges++
      record("physical_path_changed")
      trace("network_change", "ok", "network_change")
      setUnderlyingNetworks(network?.let { arrayOf(it) })
      engine?.networkChanged()
    }

    /**
     * Runs every second through healthTask. It acts only when the phase is running but the engine
     * is missing or stopped. It then stops with replacing true, so a held TUN moves to the blocked
     * phase instead of being closed.
     */
    @JvmStatic
    fun checkEngineHealth(service: LinghangVpnService): Any? = with(service) {
      if (phase != "running" || engine?.isRunning == true) return Unit
      trace("core_start", "failed", "health", "NATIVE_CORE_EXIT")
      startup.coreStopped()
      recordStartupFailure()
      stopCore(true, "health")
    }

    /**
     * Runs as the lifecycle's closing task from onDestroy. The finally block clears instance even
     * when stopCore throws, unless a newer service already replaced it.
     */
    @JvmStatic
    fun destroyService(service: LinghangVpnService): Any? = with(service) {
      try {
        stopCore(false, "exit")
      } finally {
        if (instance === this) instance = null
      }
    }

    /**
     * A revoked VPN cannot be kept, so the device is closed (replacing false), and stopSelf
     * without an id stops the service regardless of queued starts.
     */
    @JvmStatic
    fun handleRevoke(service: LinghangVpnService): Any? = with(service) {
      trace("os_event", "revoked", "revoke", "OS_STOP")
      stopCore(false, "revoke")
      stopSelf()
    }

    @JvmStatic
    fun traceRenewalStage(service: LinghangVpnService, stage: String): Any? = with(service) {
      // Only the verified stage is traced as ok; every other stage is traced as started, under its
      // mapped trace name.
      trace(renewalTraceStage(stage), if (stage == "verified") "ok" else "started", "renewal")
    }

    /**
     * Passes the new expiry to the engine before storing it and rearming the deadline. A null
     * engine throws here, and the catch in applyLeaseRenewal turns that into a stop.
     */
    @JvmStatic
    fun renewEngineLease(service: LinghangVpnService, expiresAt: Long): Any? = with(service) {
      engine!!.renew(expiresAt)
      this.expiresAt = expiresAt
      armDeadline()
    }

    /**
     * Fired by leaseTask on the deadlines thread. It moves the blocking renewal to leaseIO. Once
     * onDestroy has shut down leaseIO, the rejected task is dropped.
     */
    @JvmStatic
    fun runLeaseRenewal(service: LinghangVpnService, control: LinghangLeaseControl) {
      with(service) {
        if (lifecycle.isOpen && phase == "running" && leaseControl === control) {
          try {
            // The renewal request runs off the lifecycle thread; results are applied back on it.
            leaseIO.execute { renewLease(this, control) }
          } catch (_: RejectedExecutionException) {
          }
        }
      }
    }

    /**
     * Runs on leaseIO, so it checks the state again before calling out. If the lease has already
     * run out, expiry is posted instead of trying a renewal. Otherwise the result or the error is
     * posted back, and the finally block always posts a rearm as well.
     */
    @JvmStatic
    fun renewLease(service: LinghangVpnService, control: LinghangLeaseControl) {
      with(service) {
        if (!lifecycle.isOpen || phase != "running" || leaseControl !== control) return
        if (leaseRemaining() <= 0) {
          lifecycle.execute { expireLease(this, control) }
          return
        }
        try {
          val renewal = control.renew()
          lifecycle.execute { applyLeaseRenewal(this, control, renewal) }
        } catch (error: Exception) {
          lifecycle.execute { handleRenewalFailure(this, control, error) }
        } finally {
          lifecycle.execute { rearmLeaseRenewal(this, control) }
        }
      }
    }

    @JvmStatic
    fun expireLease(service: LinghangVpnService, control: LinghangLeaseControl): Any? = with(service) {
      // Stops only if the same control is still current, holding a TUN device that is present.
      if (phase == "running" && leaseControl === control) {
        trace("deadline", "hard_expired", "lease_expiry", "LEASE_EXPIRED")
        stopCore(true, "lease_expiry")
      }
    }

    @JvmStatic
    fun applyLeaseRenewal(service: LinghangVpnService, control: LinghangLeaseControl, renewal: LinghangLeaseControl.Renewal): Any? = with(service) {
      // Applies the renewal only if the control that requested it is still current. A failure
      // while applying, including the engine rejecting the new expiry, stops the tunnel with
      // replacing true.
      if (phase == "running" && leaseControl === control) {
        try {
          renewalDiagnostic = "applying"
          control.applyRenewal(renewal) { expiresAt -> renewEngineLease(this, expiresAt) }
          renewalApplied++
          renewalDiagnostic = "applied"
          trace("lease_renew", "ok", "renewal")
        } catch (error: Exception) {
          renewalDiagnostic = "apply:${control.diagnostic(error)}"
          trace("lease_renew", "failed", "renewal", "LEASE_RENEW_FAILED")
          stopCore(true, "renewal")
        }
      }
    }

    /**
     * Only errors the control classifies as revoked stop the tunnel; other errors leave it running
     * until the deadline or the rearmed attempt. The traced result picks the trigger: revoked
     * gives revoke and hard_expired gives lease_expiry. A tracing error keeps the trigger as
     * renewal.
     */
    @JvmStatic
    fun handleRenewalFailure(service: LinghangVpnService, control: LinghangLeaseControl, error: Exception): Any? = with(service) {
      var reason = "renewal"
      if (phase == "running" && leaseControl === control) {
        renewalDiagnostic = control.diagnostic(error)
        val revoked = control.isRevoked(error)
        runCatching {
          val (result, failureCode) = control.traceFailure(error)
          trace(renewalTraceStage(control.renewalStage), result, "renewal", failureCode)
          when (result) {
            "revoked" -> reason = "revoke"
            "hard_expired" -> reason = "lease_expiry"
          }
        }
        if (revoked) stopCore(true, reason)
      }
    }

    @JvmStatic
    fun rearmLeaseRenewal(service: LinghangVpnService, control: LinghangLeaseControl): Any? = with(service) {
      // Rearms only while the same control is current, so a stop or a new start makes this rearm a
      // no-op.
      if (phase == "running" && leaseControl === control) {
        armLeaseRenewal(control)
      }
    }

    /**
     * Lives in the companion, so a record written by a stopping service can still be read after
     * that instance is gone.
     */
    private val controlTeardown = AtomicReference<ControlTeardown?>()

    /**
     * Each record can be taken only once; a record whose 10-second window has passed is discarded
     * and null is returned.
     */
    internal fun takeControlTeardown(): ControlTeardown? =
      controlTeardown.getAndSet(null)?.takeIf { SystemClock.elapsedRealtime() < it.until }

    /**
     * Uses the live startup state of the matching service first, then a failure retained for that
     * id, then an empty state.
     */
    private fun diagnostic(service: String?): NativeStartupDiagnostics.State =
      instance?.takeIf { service == it.tunnelId }?.startup?.state()
        ?: NativeStartupDiagnostics.retainedFailure(service)
        ?: NativeStartupDiagnostics.State()
  }

  /**
   * The until field is an elapsedRealtime time in milliseconds after which the record is ignored.
   */
  data class ControlTeardown(val retiringDefaultVpn: Network?, val until: Long)

  private lateinit var connectivity: ConnectivityManager
  /**
   * The TUN descriptor from openTun. It outlives the engine in the blocked phase and is closed
   * only by a stop that is not replacing.
   */
  private var device: ParcelFileDescriptor? = null
  /**
   * Volatile because companion queries read it from other threads.
   */
  @Volatile
  private var engine: Engine? = null
  /**
   * Id of the start request that owns the service; companion queries compare every caller's id
   * against it.
   */
  private var tunnelId: String? = null
  private var attempt: String? = null
  @Volatile
  private var traceContext: NativeTraceContext? = null
  @Volatile
  private var expiresAt = 0L
  @Volatile
  private var latestStartId = 0
  /**
   * worker runs all lifecycle work in order. deadlines runs the deadline, health and renewal
   * timers, which only post work back. leaseIO keeps the blocking renewal call off both of them.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val lifecycle = NativeLifecycle(worker)
  private val deadlines = Executors.newSingleThreadScheduledExecutor()
  private val leaseIO = Executors.newSingleThreadExecutor()
  /**
   * Gives the engine the upper end of the current lease time bounds; while the bounds are unknown
   * it gives Long.MAX_VALUE.
   */
  private val leaseTimeSource = object : LeaseTimeSource {
    override fun upperUnixMillis(): Long = LinghangControlChannel.leaseTime.bounds()?.upperUnixMillis ?: Long.MAX_VALUE
  }
  private var leaseTask: ScheduledFuture<*>? = null
  private var leaseControl: LinghangLeaseControl? = null
  private var deadlineTask: ScheduledFuture<*>? = null
  private var healthTask: ScheduledFuture<*>? = null
  private var vpnName: String? = null
  @Volatile
  private var renewalApplied = 0
  @Volatile
  private var renewalDiagnostic = "none"
  @Volatile
  private var healthProofOwner: String? = null
  /**
   * Last path key from pathKey; openTun sets it, so the first callback for the same network counts
   * as ignored.
   */
  private var physicalPath = ""
  private var actualPathChanges = 0
  private var ignoredPathUpdates = 0
  /**
   * Reset to zero at each start; protect counts each success here.
   */
  private val protectedSocketCount = AtomicInteger()
  /**
   * Holds at most 16 entries and is guarded by synchronizing on the deque itself.
   */
  private val history = ArrayDeque<String>()
  private val startup = NativeStartupDiagnostics()

  @Volatile
  private var engineName = "none"

  @Volatile
  private var protocolName = "none"

  /**
   * Takes one of these values: stopped, starting, running, blocked, stopping or error.
   */
  @Volatile
  private var phase = "stopped"

  /**
   * All four callbacks feed into changed(). The request in onCreate limits them to networks that
   * have internet and are not VPNs.
   */
  private val paths = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = changed()

    override fun onCapabilitiesChanged(
      network: Network,
      capabilities: NetworkCapabilities,
    ) = changed()

    override fun onLinkPropertiesChanged(
      network: Network,
      properties: LinkProperties,
    ) = changed()

    override fun onLost(network: Network) = changed()
  }

  /**
   * Posting to the lifecycle makes path handling run in order with starts and stops.
   */
  private fun changed() {
    lifecycle.execute { onPathChanged(this) }
  }

  /**
   * Registers itself as the instance before any start command, so companion queries see it at
   * once.
   */
  override fun onCreate() {
    super.onCreate()
    instance = this
    connectivity = getSystemService(ConnectivityManager::class.java)
    connectivity.registerNetworkCallback(
      NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build(),
      paths,
    )
  }

  /**
   * Looks up the prepared start by the intent's token. An unknown token ends here, and the service
   * stops only if it is idle.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    latestStartId = startId
    val start = PendingNativeStarts.take(intent?.getStringExtra("token")) ?: run {
      if (phase == "stopped" && !PendingNativeStarts.hasPending()) stopSelf(startId)
      return START_NOT_STICKY
    }
    NativeStartupDiagnostics.clearRetainedFailure(start.id)
    val traceContext = runCatching {
      NativeConnectionTrace.context(
        this,
        start.traceContext,
        trigger = "connect",
      )
    }.getOrNull()
    traceFor(traceContext, "native_start", "started")
    // Enters the foreground before any lifecycle work. If that fails, the start finishes false and
    // the failure is kept under the start's id.
    try {
      startForeground(7142, notification())
    } catch (error: Exception) {
      traceFor(traceContext, "native_start", "failed", failureCode = "NATIVE_START_FAILED")
      startup.failAt(NativeStartupDiagnostics.Stage.FOREGROUND, error)
      recordStartupFailure(start.id)
      start.finished(false)
      if (phase == "stopped") stopSelf(startId)
      return START_NOT_STICKY
    }
    // The real start runs on the lifecycle; the first lambda passed alongside it finishes the
    // start as false.
    lifecycle.execute({
      start.finished(false)
    }) {
      // There are three gates: the ownership rules in canStart, the caller not having cancelled,
      // and lease time remaining. A start whose expiry has already passed is refused.
      val granted =
        canStart(start.id, start.replaceNetworkLock) &&
          !start.cancelled.get() &&
          leaseRemaining(start.expires) > 0
      if (!granted) {
        start.finished(false)
        if (phase == "stopped") stopSelf(startId)
        return@execute
      }
      // The new tunnel's state is set before the engine exists, so openTun sees phase starting and
      // each trace and state event carries the new ids.
      phase = "starting"
      tunnelId = start.id
      attempt = start.attempt
      this.traceContext = traceContext
      expiresAt = start.expires
      protectedSocketCount.set(0)
      engineName = start.engine
      protocolName = start.protocol
      record("start")
      emitState()
      controlTeardown.set(null)
      startup.begin()
      renewalDiagnostic = "none"
      renewalApplied = 0
      try {
        trace("core_start", "started")
        engine =
          if (start.engine == "mihomo") {
            Nativecore.newMihomoEngineWithLeaseTimeSource(
              start.config,
              this,
              start.expires,
              leaseTimeSource,
            )
          } else {
            Nativecore.newEngineWithLeaseTimeSource(
              start.config,
              this,
              start.expires,
              leaseTimeSource,
            )
          }
        startup.enter(NativeStartupDiagnostics.Stage.START_ENGINE)
        // Cancellation is checked before and after start, and start must leave the engine running.
        // A failed check throws IllegalStateException, which goes to failedStart.
        check(!start.cancelled.get())
        engine!!.start()
        check(engine!!.isRunning)
        check(!start.cancelled.get())
        phase = "running"
        record("running")
        emitState()
        trace("core_start", "ok")
        armDeadline()
        // Checks engine health every second, starting one second after the start.
        healthTask = deadlines.scheduleWithFixedDelay({ healthCheck() }, 1, 1, TimeUnit.SECONDS)
        startup.enter(NativeStartupDiagnostics.Stage.LEASE_CONTROL)
        // Renewal is set up only when the start carries a binding; in that case profile must be
        // present, or the NullPointerException goes to failedStart.
        start.leaseControl?.let { binding ->
          val control = LinghangLeaseControl(
            context = this,
            value = binding,
            profile = start.profile!!,
            profileAuthorization = start.authorization,
            nowMillis = start.expires,
          ) { stage -> traceRenewalStage(this, stage) }
          leaseControl = control
          armLeaseRenewal(control)
          // armLeaseRenewal may stop the tunnel when no lease time is left, so the owner token is
          // issued only if the control is still current.
          if (phase == "running" && leaseControl === control) {
            healthProofOwner = UUID.randomUUID().toString()
          }
        }
        startup.enter(NativeStartupDiagnostics.Stage.RUNNING)
        trace("native_start", "ok")
        start.finished(true)
      } catch (error: Exception) {
        failedStart(start, error, startId)
      } catch (error: LinkageError) {
        failedStart(start, error, startId)
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Schedules a one-shot check at the lease's remaining time. The task captures the attempt and
   * the expiry, and does nothing if either has changed. If time is still left when it fires, it
   * rearms instead of stopping: for example, with 5,000 ms still left it schedules again for 5,000
   * ms.
   */
  private fun armDeadline() {
    deadlineTask?.cancel(false)
    val expected = expiresAt
    val currentAttempt = attempt
    deadlineTask =
      deadlines.schedule(
        {
          lifecycle.execute {
            if (phase == "running" && attempt == currentAttempt && expiresAt == expected) {
              if (leaseRemaining(expected) <= 0) {
                trace("deadline", "hard_expired", "lease_expiry", "LEASE_EXPIRED")
                stopCore(true, "lease_expiry")
              } else {
                armDeadline()
              }
            }
          }
        },
        leaseRemaining(expected),
        TimeUnit.MILLISECONDS,
      )
  }

  /**
   * Always cancels the previous renewal timer. Unknown bounds are treated as an expired lease and
   * stop the tunnel. Otherwise NativeRenewalPolicy picks the delay from the expiry and the upper
   * time bound.
   */
  private fun armLeaseRenewal(control: LinghangLeaseControl) {
    leaseTask?.cancel(false)
    leaseTask = null
    if (!lifecycle.isOpen || phase != "running" || leaseControl !== control) return
    val bounds = LinghangControlChannel.leaseTime.bounds()
    if (bounds == null || bounds.remainingUntil(expiresAt) <= 0) {
      trace("deadline", "hard_expired", "lease_expiry", "LEASE_EXPIRED")
      stopCore(true, "lease_expiry")
      return
    }
    leaseTask = deadlines.schedule(
      { runLeaseRenewal(this, control) },
      NativeRenewalPolicy.INSTANCE.nextRenewalDelayMillis(expiresAt, bounds.upperUnixMillis),
      TimeUnit.MILLISECONDS,
    )
  }

  /**
   * Returns 0 while the bounds are unknown, so every caller treats unknown time as expired.
   */
  private fun leaseRemaining(expiresAt: Long = this.expiresAt): Long {
    return LinghangControlChannel.leaseTime.bounds()
      ?.remainingUntil(expiresAt) ?: 0L
  }

  /**
   * Maps control stage names to trace stage names; any name not listed maps to lease_renew.
   */
  private fun renewalTraceStage(diagnostic: String): String = when (diagnostic) {
    "profile_identity" -> "authorization"
    "refresh" -> "auth_refresh"
    "signature" -> "signature_check"
    "device_proof" -> "device_proof"
    else -> "lease_renew"
  }

  /**
   * Fetches the presence dial detail only for this same start while it is still starting, and
   * accepts it only at 1 to 256 characters. A JSON parse error gives null. All tracing sits inside
   * runCatching, so it cannot block the cleanup that follows.
   */
  private fun failedStart(start: NativeStart, error: Throwable, startId: Int) {
    runCatching {
      val stage = NativeStartupDiagnostics.classify(error)
      val diagnostic = if (
        stage == "PRESENCE_DIAL_FAILED" &&
        phase == "starting" &&
        tunnelId == start.id &&
        attempt == start.attempt
      ) {
        try {
          engine?.presenceDialDiagnostic()
            ?.takeIf { it.length in 1..256 }
            ?.let(::JSONObject)
        } catch (_: Exception) {
          null
        } catch (_: LinkageError) {
          null
        }
      } else {
        null
      }
      NativeConnectionTrace.record(
        this,
        traceContext,
        "service",
        NativeConnectionTrace.startFailureStage(stage),
        "failed",
        failureCode = NativeConnectionTrace.authorizationCode(stage),
        diagnostic = diagnostic,
      )
    }
    startup.fail(error)
    recordStartupFailure()
    // A cancelled start closes the device (replacing false). Any other failure keeps an existing
    // TUN in the blocked phase.
    stopCore(!start.cancelled.get())
    start.finished(false)
    if (phase == "stopped") stopSelf(startId)
  }

  private fun healthCheck() {
    lifecycle.execute { checkEngineHealth(this) }
  }

  override fun openTun(optionsJSON: String): Int {
    val descriptor: ParcelFileDescriptor
    trace("tunnel_start", "started")
    try {
      check(phase == "starting")
      val options = JSONObject(optionsJSON)
      val builder = Builder()
        .setSession("领航·全球畅连")
        .setMtu(options.getInt("mtu").coerceIn(1280, 9000))
      // A missing array adds nothing; an entry with a prefix that is not a number throws.
      fun JSONObject.prefixes(name: String, add: (String, Int) -> Unit) {
        optJSONArray(name)?.let { values ->
          for (i in 0 until values.length()) {
            val parts = values.getString(i).split('/')
            check(parts.size == 2)
            add(parts[0], parts[1].toInt())
          }
        }
      }
      options.prefixes("addresses") { address, prefix ->
        builder.addAddress(address, prefix)
      }
      val routes = mutableListOf<IpPrefix>()
      options.prefixes("routes") { address, prefix ->
        routes += IpPrefix(InetAddress.getByName(address), prefix)
      }
      val underlying = underlying()
      // Keep attached LAN routes outside the VPN only on Wi-Fi.
      val preserved = underlying?.let { network ->
        val capabilities = connectivity.getNetworkCapabilities(network)
          ?: return@let emptyList()
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          return@let emptyList()
        }
        LocalNetworkRoutes.attached(connectivity.getLinkProperties(network))
      }.orEmpty()
      // From API 33 the Builder can exclude routes itself. Older versions get routes with the
      // preserved LAN prefixes already removed by LocalNetworkRoutes.
      if (Build.VERSION.SDK_INT >= 33) {
        routes.forEach(builder::addRoute)
        preserved.forEach(builder::excludeRoute)
      } else {
        LocalNetworkRoutes.subtract(routes, preserved).forEach { route ->
          builder.addRoute(route.address, route.prefixLength)
        }
      }
      options.optJSONArray("dnsServers")?.let { values ->
        for (i in 0 until values.length()) {
          builder.addDnsServer(values.getString(i))
        }
      }
      physicalPath = pathKey(underlying)
      setUnderlyingNetworks(underlying?.let { arrayOf(it) })
      // The new descriptor is stored before the old one is closed, so restarting from blocked
      // swaps the held TUN over to the new one.
      descriptor = builder.establish() ?: error("TUN_OPEN_FAILED")
      val previous = device
      device = descriptor
      previous?.close()
      trace("tun_ready", "ok")
      // Returns the raw fd, while the ParcelFileDescriptor stays in device and is closed only by
      // stopCore.
      return descriptor.fd
    } catch (error: Throwable) {
      trace("tunnel_start", "failed", failureCode = "TUN_START_FAILED")
      throw error
    }
  }

  /**
   * Picks among networks with internet that are not VPNs, preferring Wi-Fi. sortedByDescending on
   * a Boolean puts true first and keeps allNetworks order for ties. Returns null when none match.
   */
  private fun underlying(): Network? =
    connectivity.allNetworks
      .filter { network ->
        connectivity.getNetworkCapabilities(network)?.let { capabilities ->
          capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } == true
      }
      .sortedByDescending { network ->
        connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
      }
      .firstOrNull()

  /**
   * Returns an empty string when there is no network or no link properties.
   */
  override fun defaultInterface(): String =
    underlying()?.let(connectivity::getLinkProperties)?.interfaceName.orEmpty()

  /**
   * Lists interfaces that are up, as JSON, leaving out tun and utun names and vpnName. The scope
   * suffix is removed from each address: fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
   */
  override fun networkInterfaces(): String {
    val result = JSONArray()
    Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { network ->
      if (
        !network.isUp ||
        network.name == vpnName ||
        network.name.startsWith("tun") ||
        network.name.startsWith("utun")
      ) return@forEach
      val addresses = JSONArray()
      network.interfaceAddresses.forEach { address ->
        val host =
          address.address.hostAddress!!
            .substringBefore('%')
        addresses.put("$host/${address.networkPrefixLength.toInt()}")
      }
      // Interface flag bits: up = 1, loopback = 4, point-to-point = 8, multicast = 16.
      var flags = 1
      if (network.isLoopback) flags = flags or 4
      if (network.isPointToPoint) flags = flags or 8
      if (network.supportsMulticast()) flags = flags or 0x10
      result.put(
        JSONObject()
          .put("name", network.name)
          .put("index", network.index)
          .put("mtu", network.mtu)
          .put("flags", flags)
          .put("addresses", addresses),
      )
    }
    return result.toString()
  }

  /**
   * The key changes when the network or its interface name, MTU, addresses, routes or DNS servers
   * change. Lists are sorted, so a change in order alone is not a change. Without link properties
   * only the network id is used, and no network gives none.
   */
  private fun pathKey(network: Network?): String {
    if (network == null) return "none"
    val properties = connectivity.getLinkProperties(network) ?: return network.toString()
    return listOf(
      network.toString(),
      properties.interfaceName,
      properties.mtu.toString(),
      properties.linkAddresses.map { it.toString() }.sorted().joinToString(","),
      properties.routes.map { it.toString() }.sorted().joinToString(","),
      properties.dnsServers.map { address -> address.hostAddress }.sortedBy { it }.joinToString(","),
    ).joinToString("|")
  }

  /**
   * The active marker is logged only when the counter goes from 0 to 1 after a start; every
   * failure is logged.
   */
  override fun protect(socket: Int): Boolean =
    super.protect(socket).also { protected ->
      if (protected) {
        if (protectedSocketCount.getAndIncrement() == 0) {
          Log.i("LinghangCore", "SOCKET_PROTECTION_ACTIVE")
        }
      } else {
        Log.e("LinghangCore", "SOCKET_PROTECTION_FAILED")
      }
    }

  override fun signTransportProof(messageBase64: String): String =
    LinghangDeviceProof.signTransport(messageBase64)

  override fun underNetworkExtension(): Boolean = false

  /**
   * Stamps each event with wall-clock time and the current engine and protocol names. Errors are
   * ignored, so this record keeping cannot break lifecycle work.
   */
  private fun record(event: String) {
    try {
      synchronized(history) {
        if (history.size >= 16) history.removeFirst()
        history.addLast(
          "${System.currentTimeMillis()} $event $engineName $protocolName",
        )
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Order: drop the path callbacks, shut down the timer and renewal executors so nothing new is
   * posted, cancel this attempt's pending start, then close the lifecycle with the final stop.
   */
  override fun onDestroy() {
    trace("app_exit", "started", "exit", "OS_STOP")
    try {
      connectivity.unregisterNetworkCallback(paths)
    } catch (_: Exception) {
    }
    deadlines.shutdownNow()
    leaseIO.shutdownNow()
    PendingNativeStarts.cancel(attempt)
    lifecycle.close { destroyService(this) }
    super.onDestroy()
  }

  override fun onRevoke() {
    // Revocation is handled on the lifecycle, so it runs in order with any start or stop already
    // queued.
    lifecycle.execute { handleRevoke(this) }
    super.onRevoke()
  }

  /**
   * Cancels every timer and the lease control before touching the engine, so none of them act on a
   * half-stopped service. If close throws, engine stays set; a LinkageError is also recorded as a
   * startup failure.
   */
  private fun stopCore(replacing: Boolean = false, trigger: String? = "health"): Boolean {
    var clean: Boolean
    healthProofOwner = null
    trace("native_stop", "started", trigger)
    leaseTask?.cancel(false)
    leaseTask = null
    leaseControl?.clear()
    leaseControl = null
    deadlineTask?.cancel(false)
    deadlineTask = null
    healthTask?.cancel(false)
    healthTask = null
    phase = "stopping"
    emitState()
    try {
      engine?.close()
      engine = null
      clean = true
    } catch (_: Exception) {
      clean = false
    } catch (error: LinkageError) {
      clean = false
      startup.fail(error)
      recordStartupFailure()
    }
    // After a clean close with replacing true and a device held, the TUN stays open in blocked,
    // and the notification is rebuilt with the blocked text.
    if (clean && replacing && device != null) {
      phase = "blocked"
      record("blocked")
      emitState()
      trace("cleanup", "held", trigger, "PROTECTION_HELD")
      getSystemService(NotificationManager::class.java).notify(7142, notification())
      return true
    }
    // Only a stop that is not replacing closes the device. A replacing stop without a device
    // leaves nothing to close and ends stopped.
    if (!replacing) {
      try {
        device?.close()
        device = null
      } catch (_: Exception) {
        clean = false
      }
      vpnName = null
    }
    // The phase is stopped only after a clean close that leaves no device; otherwise it is error.
    // The return value is whether cleanup was clean.
    phase = if (clean && device == null) "stopped" else "error"
    record(phase)
    emitState()
    trace("native_stop", if (clean) "stopped" else "failed", trigger, if (!clean) "CLEANUP_FAILED" else null)
    trace(
      "network_restore",
      if (clean && device == null) "deferred" else "failed",
      trigger,
      if (clean && device == null) "OWNERSHIP_UNCONFIRMED" else "RESTORE_FAILED",
    )
    return clean
  }

  /**
   * Codes: stopped 0, running 1, starting 2; blocked, stopping and error all share 3.
   */
  private fun emitState() {
    NativeCoreEvents.emit(
      tunnelId,
      attempt,
      when (phase) {
        "stopped" -> 0
        "running" -> 1
        "starting" -> 2
        else -> 3
      },
    )
  }

  /**
   * The body text depends on phase, so stopCore rebuilds the notification after entering blocked.
   */
  private fun notification(): Notification {
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel("linghang-vpn", "领航连接", NotificationManager.IMPORTANCE_LOW),
    )
    val text =
      if (phase == "blocked") {
        "连接中断，已暂停网络；打开领航重试或恢复本地网络"
      } else {
        "加密连接正在运行"
      }
    return Notification.Builder(this, "linghang-vpn")
      .setContentTitle("领航 · 全球畅连")
      .setContentText(text)
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setOngoing(true)
      .build()
  }

  /**
   * Output for dumpsys: phase, startup stage, lease, counters and the recent history.
   */
  override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<String>) {
    writer.println("LinghangCore phase=$phase engine=$engineName protocol=$protocolName")
    startup.state().also { state ->
      writer.println(
        "startupStage=${state.stage.value} failureCode=${state.failureCode}",
      )
    }
    writer.println("leaseExpiresAt=$expiresAt renewalApplied=$renewalApplied renewalDiagnostic=$renewalDiagnostic")
    writer.println("protectedSockets=${protectedSocketCount.get()} actualPathChanges=$actualPathChanges ignoredPathUpdates=$ignoredPathUpdates")
    if (protectedSocketCount.get() > 0) writer.println("SOCKET_PROTECTION_ACTIVE")
    synchronized(history) { history.forEach(writer::println) }
  }

  private fun trace(
    stage: String,
    result: String,
    intentStage: String? = null,
    failureCode: String? = null,
  ) {
    // Uses the current traceContext, so it traces under whichever start owns the service now.
    traceFor(traceContext, stage, result, intentStage, failureCode)
  }

  private fun traceFor(
    context: NativeTraceContext?,
    stage: String,
    result: String,
    intentStage: String? = null,
    failureCode: String? = null,
  ) {
    // A failure while recording a trace is swallowed, so tracing never interrupts start or stop.
    runCatching {
      NativeConnectionTrace.record(
        this,
        context,
        "service",
        stage,
        result,
        intentStage = intentStage,
        failureCode = failureCode,
      )
    }
  }

  /**
   * Defaults to the current tunnelId. The foreground failure in onStartCommand passes start.id
   * because that start has not been assigned to tunnelId yet.
   */
  private fun recordStartupFailure(startRequestId: String? = tunnelId) {
    val diagnostic = startup.state()
    startRequestId?.let { NativeStartupDiagnostics.retainFailure(it, diagnostic) }
    record("start_failed:${diagnostic.stage.value}:${diagnostic.failureCode}")
  }

}
