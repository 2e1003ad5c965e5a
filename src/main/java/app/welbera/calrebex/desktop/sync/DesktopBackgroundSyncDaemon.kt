/*
 * Runs desktop LAN sync: it announces this PC and listens for peers, accepts TLS connections on
 * port 43885 and hands each one to the sync executor as a server session, and sends outgoing syncs
 * to trusted discovered peers. start() sets up the scope, discovery, server socket and vault
 * hooks, and stop() tears them down; triggerSyncNow does nothing until start has run. Two
 * counters, one for scheduled outgoing jobs and one for running sessions, feed isSyncing. The
 * executor's callbacks read the vault's seal state on each call and choose the sealed or unsealed
 * vault path from it.
 */
package app.welbera.calrebex.desktop.sync

import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.core.sync.engine.PeerSyncScheduler
import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.model.PeerPlatform
import app.welbera.calrebex.core.sync.model.SyncProgressEvent
import app.welbera.calrebex.core.sync.net.LanDiscoveryAnnouncer
import app.welbera.calrebex.core.sync.net.LanDiscoveryListener
import app.welbera.calrebex.core.sync.net.SyncEngineExecutor
import app.welbera.calrebex.core.sync.net.TlsSecurityHelper
import app.welbera.calrebex.core.sync.util.SyncLogger
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.ui.DesktopAuthRequest
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import java.util.prefs.Preferences
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All network state below is null before start() and after stop(); only vaultState and the lazily
 * built identity outlive a restart.
 */
class DesktopBackgroundSyncDaemon(private val vaultState: DesktopVaultState) {
    private var daemonScope: CoroutineScope? = null
    private var serverSocket: ServerSocket? = null
    private var announcer: LanDiscoveryAnnouncer? = null
    /**
     * triggerSyncNow reads discovered peers from this listener, and returns at once while it is
     * null.
     */
    var listener: LanDiscoveryListener? = null
        private set

    // Persistent device ID of this PC
    val localDeviceId: String = vaultState.persistentDeviceId

    // Interactive pairing trust requests for PIN matching/trust verification
    private val _pendingAuthRequest = MutableStateFlow<DesktopAuthRequest?>(null)
    // One request is shown at a time; a second session waits for the first to be answered.
    private val authRequestLock = Mutex()
    /**
     * A UI observer answers a request by completing its deferred, which resumes the await in
     * onAuthorizationRequested.
     */
    val pendingAuthRequest: StateFlow<DesktopAuthRequest?> = _pendingAuthRequest.asStateFlow()

    private val _activePin = MutableStateFlow<String?>(null)
    /**
     * Holds the PIN of the current outgoing session from the executor's PIN callback until
     * performSyncWithPeer's finally clears it.
     */
    val activePin: StateFlow<String?> = _activePin.asStateFlow()

    private val _syncStatus = MutableStateFlow("LAN Sync Ready")
    val syncStatus: StateFlow<String> = _syncStatus.asStateFlow()

    // Observable stream of sync progress events
    private val _syncProgressEvents = MutableSharedFlow<SyncProgressEvent>(extraBufferCapacity = 16)
    /**
     * The extra buffer lets tryEmit in reportProgress hand events to slow collectors without
     * suspending; with no replay, events sent while nobody collects are not kept.
     */
    val syncProgressEvents: SharedFlow<SyncProgressEvent> = _syncProgressEvents
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    @Volatile private var scheduledSyncJobs = AtomicInteger(0)
    /**
     * Counts sessions between a Started event and the Completed, Failed or Idle event that ends
     * them.
     */
    private val activeSyncSessions = AtomicInteger(0)

    // Load or generate persistent X509 TLS Identity
    private val identity by lazy {
        // Gives a pair whose first element is the key pair and whose second is the certificate,
        // stored under the vault directory; lazy, so the first use does the disk work.
        TlsSecurityHelper.loadOrGeneratePersistentIdentity(vaultState.vaultStorageDir, localDeviceId)
    }
    val keyPair by lazy { identity.first }
    val selfCert by lazy { identity.second }
    val fingerprint by lazy { TlsSecurityHelper.computeFingerprint(selfCert) }

    // Local device config representing this PC
    val localDevice by lazy {
        PeerDevice(
            deviceId = localDeviceId,
            deviceName = "CalreBex PC (" + System.getProperty("os.name") + ")",
            platform = if (System.getProperty("os.name").lowercase().contains("win")) {
                PeerPlatform.DESKTOP_WINDOWS
            } else {
                PeerPlatform.DESKTOP_LINUX
            },
            hostAddress = "0.0.0.0",
            port = 43885,
            certFingerprint = fingerprint
        )
    }

    /**
     * The callbacks follow the seal state at the moment they are called: unsealed uses the full
     * manifest and real payloads, while sealed uses the sealed manifest, sends no payload (null)
     * and stores incoming data through the sealed write.
     */
    val syncExecutor by lazy {
        SyncEngineExecutor(
            localVaultDir = vaultState.vaultStorageDir,
            localPeerInfo = localDevice,
            peerStore = vaultState.peerStore,
            localManifestProvider = {
                if (vaultState.sealState.value == CalreBexState.UNSEALED) {
                    vaultState.buildSyncManifest()
                } else {
                    vaultState.buildSealedSyncManifest()
                }
            },
            onLocalManifestUpdated = { plan ->
                vaultState.applySyncPlan(plan)
            },
            localPayloadProvider = { item ->
                if (vaultState.sealState.value == CalreBexState.UNSEALED) {
                    vaultState.readSyncPayload(item)
                } else {
                    null
                }
            },
            onIncomingPayload = { item, data ->
                if (vaultState.sealState.value == CalreBexState.UNSEALED) {
                    vaultState.writeSyncPayload(item, data)
                } else {
                    vaultState.writeSealedSyncPayload(item, data)
                }
            },
            onAuthorizationRequested = { peer, pin ->
                authRequestLock.withLock {
                    val deferred = CompletableDeferred<Boolean>()
                    // The Boolean from await becomes the callback's result, because try returns
                    // its body's value and withLock returns the block's value.
                    _pendingAuthRequest.value = DesktopAuthRequest(peer, pin, deferred)
                    // Cleared in finally, so a cancelled session leaves no request on screen.
                    try { deferred.await() } finally { _pendingAuthRequest.value = null }
                }
            },
            onSyncProgress = { event -> reportProgress(event) }
        )
    }

    // Session events from the executor (which reports Failed itself once a session has started)
    // and the Failed event of an outgoing connection that never started one all pass here.
    private fun reportProgress(event: SyncProgressEvent) {
        // A terminal event decrements with a floor at zero, so one without a matching Started
        // cannot push the count negative; for example, at 0 a Failed from a refused connection
        // leaves it at 0.
        when (event) {
            is SyncProgressEvent.Started -> activeSyncSessions.incrementAndGet()
            is SyncProgressEvent.Completed,
            is SyncProgressEvent.Failed,
            is SyncProgressEvent.Idle -> {
                activeSyncSessions.updateAndGet { count -> (count - 1).coerceAtLeast(0) }
            }
            is SyncProgressEvent.Progress -> Unit
        }
        // isSyncing is updated before the event goes out, so a collector that reacts to the event
        // reads the current flag.
        updateSyncingState()
        _syncProgressEvents.tryEmit(event)
    }

    private val peerScheduler = PeerSyncScheduler(
        maxConcurrency = 2,
        minIntervalBetweenAttemptsMs = 15_000L
    )
    private val syncPreferences = Preferences.userNodeForPackage(DesktopBackgroundSyncDaemon::class.java)
    /**
     * The v2 key is read first, then the older key, then true. If only the old key holds false,
     * this gives false; the setter writes only v2, so after one call the old key no longer counts.
     */
    private val _automaticSyncEnabled = MutableStateFlow(
        syncPreferences.getBoolean(
            "automatic_sync_enabled_v2",
            syncPreferences.getBoolean("automatic_sync_enabled", true)
        )
    )
    val automaticSyncEnabled: StateFlow<Boolean> = _automaticSyncEnabled.asStateFlow()

    /**
     * Saves first and then publishes the value; nothing is started or cancelled here, and the
     * change takes effect on the next onSyncNeeded or triggerSyncNow.
     */
    fun setAutomaticSyncEnabled(enabled: Boolean) {
        syncPreferences.putBoolean("automatic_sync_enabled_v2", enabled)
        _automaticSyncEnabled.value = enabled
    }

    private suspend fun performSyncWithPeer(peer: PeerDevice) {
        _syncStatus.value = "Auto-syncing with ${peer.deviceName} (${peer.hostAddress})..."
        // Set to true only after the socket exists. Before that point the executor has seen
        // nothing, so the catch reports Failed itself, and after it the executor's own report is
        // not repeated.
        var sessionStarted = false
        try {
            val clientSslContext = TlsSecurityHelper.createClientSslContext(null)
            SyncLogger.i("DesktopDaemon", "Initiating sync to ${peer.deviceName} (${peer.hostAddress}:${peer.port})...")
            val socket = clientSslContext.socketFactory.createSocket(peer.hostAddress, peer.port)
            sessionStarted = true
            // The PIN callback publishes the PIN and a status line, and the finally clears the PIN
            // on success and failure alike.
            val plan = syncExecutor.syncWithRemotePeer(socket, peer) { pin ->
                _activePin.value = pin
                _syncStatus.value = "Confirming PIN: $pin on ${peer.deviceName}..."
            }
            SyncLogger.i("DesktopDaemon", "Sync finished with ${peer.deviceName}! Pulled: ${plan.pulls.size}, Pushed: ${plan.pushes.size}, Conflicts: ${plan.conflicts.size}")
            _syncStatus.value = "Sync complete with ${peer.deviceName}! Pulled: ${plan.pulls.size}, Pushed: ${plan.pushes.size}"
        } catch (e: Exception) {
            if (!sessionStarted) reportProgress(SyncProgressEvent.Failed(peer.deviceName, e.message ?: e.javaClass.simpleName))
            SyncLogger.w("DesktopDaemon", "Sync failed with ${peer.deviceName} (${peer.hostAddress}:${peer.port})", e)
            _syncStatus.value = "Sync error with ${peer.deviceName}: ${e.message}"
        } finally {
            _activePin.value = null
        }
    }

    fun start(parentScope: CoroutineScope) {
        // Calling stop() first means a second start() does not leave the old scope, sockets or
        // discovery running.
        stop()

        // A new SupervisorJob replaces the parent's Job in the combined context, so cancelling
        // parentScope does not cancel this scope; only stop() does.
        val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob() + Dispatchers.IO)
        daemonScope = scope

        // Launch LAN discovery
        val newAnnouncer = LanDiscoveryAnnouncer(localDevice)
        val newListener = LanDiscoveryListener(localDeviceId)
        announcer = newAnnouncer
        listener = newListener

        newAnnouncer.start(scope)
        newListener.start(scope)

        // Launch TLS Server Listener
        scope.launch {
            try {
                val serverSslContext = TlsSecurityHelper.createServerSslContext(keyPair, selfCert)
                SyncLogger.i("DesktopDaemon", "Binding TLS ServerSocket on port 43885 (Fingerprint: $fingerprint)...")
                val serverSocketFactory = serverSslContext.serverSocketFactory
                // Created unbound, so address reuse is set before the bind, where it takes effect.
                val socket = serverSocketFactory.createServerSocket()
                socket.reuseAddress = true
                // Binds all interfaces on the fixed port with a backlog of 50 pending connections.
                socket.bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 43885), 50)
                // Stored so that stop() can close it; closing makes the blocking accept() throw,
                // which ends the loop.
                serverSocket = socket
                
                SyncLogger.i("DesktopDaemon", "Listening on port 43885 for incoming companion connections")

                while (isActive) {
                    try {
                        // Each client gets its own coroutine, so the loop goes back to accept()
                        // straight away and sessions run side by side.
                        val client = serverSocket!!.accept()
                        SyncLogger.i("DesktopDaemon", "Accepted incoming connection from ${client.inetAddress.hostAddress}:${client.port}")
                        _syncStatus.value = "Incoming sync request received."
                        
                        // Exceptions are caught inside, so a failed session only sets the status,
                        // and the finally closes the client on every outcome.
                        launch {
                            try {
                                syncExecutor.runServerSession(client)
                                SyncLogger.i("DesktopDaemon", "Server session with ${client.inetAddress.hostAddress} completed successfully")
                                _syncStatus.value = "Auto-sync with companion completed successfully."
                            } catch (e: Exception) {
                                _syncStatus.value = "Incoming sync failed: ${e.message ?: "unknown error"}"
                                SyncLogger.w("DesktopDaemon", "Server session error with ${client.inetAddress.hostAddress}", e)
                            } finally {
                                client.close()
                            }
                        }
                    } catch (e: Exception) {
                        // After stop() the close makes accept() throw while the scope is
                        // cancelled, so that expected error is not logged and the loop ends.
                        if (isActive) {
                            SyncLogger.w("DesktopDaemon", "Error accepting client socket", e)
                        }
                    }
                }
                // A stop() that came before the socket was stored could not close it; it is closed
                // here, so the port is freed.
                socket.close()
            } catch (e: Exception) {
                // A failed bind, for example when the port is in use, is logged only; discovery
                // keeps running, and nothing retries.
                SyncLogger.e("DesktopDaemon", "Server socket bind exception on port 43885", e)
            }
        }

        // Register sync hooks on vault state
        vaultState.onSyncNeeded = {
            if (_automaticSyncEnabled.value) {
                // The automatic setting is checked here, and true is passed as manual, so
                // triggerSyncNow's own check is bypassed and the scheduler gets manual = true.
                triggerSyncNow(true)
            }
        }
        // Deletions are propagated even when automatic sync is off.
        vaultState.onPropagatingDeletionSync = {
            triggerSyncNow(manual = true)
        }
    }

    /**
     * Returns silently when automatic sync is off for a non-manual call, or when the daemon is not
     * started.
     */
    fun triggerSyncNow(manual: Boolean = false) {
        if (!_automaticSyncEnabled.value && !manual) return
        val activeScope = daemonScope ?: return
        val activeListener = listener ?: return

        // Takes the peers discovered at the moment of the call; peers found later wait for the
        // next trigger.
        val peers = activeListener.discoveredPeers.value.values
        // The filter leaves out this PC and any peer whose id and certificate fingerprint the peer
        // store does not trust; the returned job list may be empty.
        val jobs = peerScheduler.scheduleFanOut(
            peers,
            activeScope,
            { peer ->
                peer.deviceId != localDeviceId &&
                    vaultState.peerStore.isPeerTrusted(peer.deviceId, peer.certFingerprint)
            },
            manual
        ) { peer ->
            performSyncWithPeer(peer)
        }
        if (jobs.isNotEmpty()) {
            // The counter is raised before the completion handlers are attached.
            // invokeOnCompletion runs at once on a job that has already finished, so the decrement
            // can never come before this increment.
            // Each job counts down the counter it was counted on, which stop() replaces, so jobs
            // that end after a stop never take the new run's count below its own jobs.
            val jobCounter = scheduledSyncJobs
            jobCounter.addAndGet(jobs.size)
            updateSyncingState()
            jobs.forEach { job ->
                job.invokeOnCompletion {
                    jobCounter.decrementAndGet()
                    updateSyncingState()
                }
            }
        }
    }

    private fun updateSyncingState() {
        // For example, one scheduled job and no sessions gives true; the flag turns false only
        // when both counts reach zero.
        _isSyncing.value = scheduledSyncJobs.get() > 0 || activeSyncSessions.get() > 0
    }

    fun stop() {
        // Clearing the hooks first stops vault events during teardown from reaching
        // triggerSyncNow.
        vaultState.onSyncNeeded = null
        vaultState.onPropagatingDeletionSync = null
        announcer?.stop()
        listener?.stop()
        try {
            // Closing the server socket unblocks accept(); errors from the close are ignored.
            serverSocket?.close()
        } catch (_: Exception) {}
        // Cancelling the scope ends discovery, the accept loop, server sessions and outgoing jobs
        // together.
        daemonScope?.cancel()
        scheduledSyncJobs = AtomicInteger(0)
        // Terminal events that cancelled sessions send after this point are floored at zero by
        // reportProgress.
        activeSyncSessions.set(0)
        updateSyncingState()
        // With the scope and listener null, triggerSyncNow does nothing until the next start().
        daemonScope = null
        announcer = null
        listener = null
        serverSocket = null
    }
}
