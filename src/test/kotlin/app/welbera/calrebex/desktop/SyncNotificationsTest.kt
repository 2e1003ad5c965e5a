package app.welbera.calrebex.desktop

import app.welbera.calrebex.core.sync.model.SyncProgressEvent
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import app.welbera.calrebex.desktop.ui.DesktopNotificationService
import app.welbera.calrebex.desktop.ui.DesktopTrayManager
import app.welbera.calrebex.testing.vaultStateIn
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Test

/**
 * Sync events go through SyncEventCollector to the tray and to notify-send. notify-send is found
 * on the PATH of the JVM that starts it, so the events are sent from a child JVM whose PATH leads
 * to a stand-in notify-send that records its arguments.
 */
class SyncNotificationsTest {
    @Test
    fun changedAndFailedSyncsNotifyButAnUnchangedOneDoesNot() {
        val bin = createTempDirectory("calrebex-bin").toFile()
        val calls = File(bin, "calls.txt")
        File(bin, "notify-send").apply {
            writeText("#!/bin/sh\nfor a; do case \"\$a\" in --*) ;; *) printf '%s|' \"\$a\" >> '${calls.path}';; esac; done\necho >> '${calls.path}'\n")
            setExecutable(true)
        }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val child = ProcessBuilder(java, "-Duser.home=${bin.path}", "-cp", System.getProperty("java.class.path"), SendSyncEvents::class.java.name)
            .apply { environment()["PATH"] = bin.path + File.pathSeparator + System.getenv("PATH") }
            .inheritIO().start()
        check(child.waitFor(60, TimeUnit.SECONDS) && child.exitValue() == 0)
        // notify-send is not waited on, so give the last one a moment to write.
        val end = System.currentTimeMillis() + 5_000
        while ((calls.takeIf { it.exists() }?.readLines()?.size ?: 0) < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(
            setOf(
                "CalreBex Sync|Synced with Laptop: 2 received, 1 removed|",
                "CalreBex Sync Error|Sync with Laptop failed: Connection refused|",
            ),
            calls.readLines().toSet(),
        )
    }
}

/** The child JVM: the program's own collector, tray manager and notification service. */
object SendSyncEvents {
    @JvmStatic
    fun main(args: Array<String>) {
        val vault = vaultStateIn()
        val tray = DesktopTrayManager(vault, DesktopBackgroundSyncDaemon(vault), {}, {}, {})
        val collector = SyncEventCollector(tray, DesktopNotificationService(tray))
        runBlocking {
            collector.emit(SyncProgressEvent.Completed("Laptop", pulled = 0, pushed = 0, conflicts = 0, deletions = 0))
            collector.emit(SyncProgressEvent.Completed("Laptop", pulled = 2, pushed = 0, conflicts = 0, deletions = 1))
            collector.emit(SyncProgressEvent.Failed("Laptop", "Connection refused"))
        }
    }
}
