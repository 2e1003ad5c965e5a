package app.welbera.calrebex.desktop.ui

import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.Test

/**
 * The Linux tray helper as DesktopTrayManager drives it: `python3 -u calrebex_tray.py <icon>`,
 * commands back on stdout, `ICON <path>` on stdin. It runs on its own Xvfb display with trayer as
 * the tray host, and is clicked with xdotool (Debian: xvfb trayer xdotool python3-gi gir1.2-gtk-3.0).
 * Debian's own python3 is named, as PyGObject is installed for it.
 */
private const val PYTHON = "/usr/bin/python3"

class DesktopTrayHelperTest {
    private val dir = createTempDirectory("calrebex-tray").toFile()
    private val started = mutableListOf<Process>()
    private lateinit var env: Map<String, String>

    private fun start(vararg command: String): Process =
        ProcessBuilder(*command).apply { environment().putAll(env) }.start().also { started += it }

    private fun run(vararg command: String): String =
        start(*command).let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor(10, TimeUnit.SECONDS) } }

    /** RGB hex of one screen pixel, read through GDK. */
    private fun pixel(x: Int, y: Int): String = run(
        PYTHON, "-c", "import gi; gi.require_version('Gdk', '3.0'); from gi.repository import Gdk; " +
            "print(Gdk.pixbuf_get_from_window(Gdk.get_default_root_window(), $x, $y, 1, 1).get_pixels()[:3].hex())"
    ).trim()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    private fun solidIcon(name: String, rgb: Int) = File(dir, name).also { file ->
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, rgb)
        ImageIO.write(image, "png", file)
    }

    @Test
    fun clicksAndMenuItemsPrintCommandsAndIconLinesSwapTheIcon() {
        env = emptyMap()
        val xvfb = start("Xvfb", "-displayfd", "1", "-screen", "0", "640x480x24", "-nolisten", "tcp")
        env = mapOf("GDK_BACKEND" to "x11", "DISPLAY" to ":" + xvfb.inputStream.bufferedReader().readLine().trim())
        try {
            start("trayer", "--edge", "top", "--align", "left", "--widthtype", "pixel", "--width", "48",
                "--heighttype", "pixel", "--height", "32", "--SetDockType", "true")
            val script = File(dir, "calrebex_tray.py").apply {
                writeBytes(DesktopTrayHelperTest::class.java.getResource("/tray/calrebex_tray.py")!!.readBytes())
            }
            val helper = start(PYTHON, "-u", script.path, solidIcon("blue.png", 0x2563EB).path)
            val lines = LinkedBlockingQueue<String>()
            Thread { helper.inputStream.bufferedReader().forEachLine { lines.put(it) } }.apply { isDaemon = true }.start()
            fun nextLine() = lines.poll(10, TimeUnit.SECONDS)

            waitFor("the icon in the tray") { pixel(16, 16) == "2563eb" }
            run("xdotool", "mousemove", "16", "16", "click", "1")
            assertEquals("OPEN", nextLine())

            // Menu: Open, -, Lock Vault, Sync Now, -, About, -, Quit; Down skips the separators.
            listOf("OPEN", "LOCK", "SYNC", "ABOUT", "QUIT").forEachIndexed { index, command ->
                run("xdotool", "mousemove", "16", "16", "click", "3")
                waitFor("the menu") { pixel(60, 60) != "000000" }
                run("xdotool", "key", *Array(index + 1) { "Down" }, "Return")
                assertEquals(command, nextLine())
                waitFor("the menu to close") { pixel(60, 60) == "000000" }
            }

            helper.outputStream.write("ICON ${solidIcon("red.png", 0xDC2626).path}\n".toByteArray())
            helper.outputStream.flush()
            waitFor("the new icon") { pixel(16, 16) == "dc2626" }

            // The helper ends with its stdin, so it never outlives the program.
            helper.outputStream.close()
            assertTrue(helper.waitFor(10, TimeUnit.SECONDS))
        } finally {
            started.reversed().forEach { it.destroy() }
            dir.deleteRecursively()
        }
    }
}
