package app.welbera.calrebex.core.sync.engine

import app.welbera.calrebex.core.sync.model.PeerDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Peer-aware sync scheduler with concurrency control and per-peer debouncing.
 *
 * Controls:
 * - Maximum concurrent peer syncs (semaphore).
 * - Minimum interval between sync attempts to the same peer.
 * - Active sync tracking to prevent duplicate concurrent syncs per peer.
 */
class PeerSyncScheduler(
    private val maxConcurrency: Int = 2,
    private val minIntervalBetweenAttemptsMs: Long = 10_000L
) {
    private val semaphore = Semaphore(maxConcurrency)
    
    private val activePeerJobs = ConcurrentHashMap<String, Job>()
    private val lastAttemptTimeMap = ConcurrentHashMap<String, Long>()

    /**
     * Schedules a sync action for all given peers, enforcing concurrency and debounce rules.
     *
     * @param peers Peers to sync with.
     * @param scope Coroutine scope for launching syncs.
     * @param isPeerEligible Predicate determining if a peer should be included.
     * @param force Whether to bypass the debounce timer.
     * @param syncAction Suspend block to run for each peer.
     * @return List of launched Job objects.
     */
    fun scheduleFanOut(
        peers: Collection<PeerDevice>,
        scope: CoroutineScope,
        isPeerEligible: (PeerDevice) -> Boolean,
        force: Boolean = false,
        syncAction: suspend (PeerDevice) -> Unit
    ): List<Job> {
        val now = System.currentTimeMillis()
        val jobs = mutableListOf<Job>()

        for (peer in peers) {
            val deviceId = peer.deviceId

            // Filter eligibility
            if (!isPeerEligible(peer)) continue

            // Debounce check
            val lastAttempt = lastAttemptTimeMap[deviceId] ?: 0L
            // First attempt reads 0L, so it always passes. With the 10_000 ms default, a peer last
            // tried 4_000 ms ago is skipped. force skips only this check, never the active-job
            // check below.
            if (!force && (now - lastAttempt) < minIntervalBetweenAttemptsMs) {
                continue
            }

            // Active Job check
            val existingJob = activePeerJobs[deviceId]
            if (existingJob?.isActive == true) {
                continue
            }

            // Register and schedule
            lastAttemptTimeMap[deviceId] = now
            // The timestamp is written before launch, so a sync still waiting for a permit or
            // failing still counts as an attempt.
            val job = scope.launch {
                // The permit is taken inside the job, so peers beyond maxConcurrency wait
                // suspended but are already active.
                semaphore.withPermit {
                    try {
                        syncAction(peer)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failing peer sync must not affect the other peers.
                    } finally {
                        activePeerJobs.remove(deviceId)
                    }
                }
            }
            
            // A fast job may finish before this put, leaving a completed Job mapped; every check
            // therefore tests isActive, not presence.
            activePeerJobs[deviceId] = job
            jobs += job
        }
        
        return jobs
    }

    /**
     * Returns true if a sync is currently in-flight for the given device.
     */
    fun isSyncingWith(deviceId: String): Boolean {
        return activePeerJobs[deviceId]?.isActive == true
    }

    /**
     * Returns the number of active peer sync sessions in flight.
     */
    fun activeSyncCount(): Int {
        // Includes jobs still waiting for a permit, so this can exceed maxConcurrency.
        return activePeerJobs.values.count { it.isActive }
    }
}
