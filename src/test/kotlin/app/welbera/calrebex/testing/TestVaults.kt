package app.welbera.calrebex.testing

import app.welbera.calrebex.desktop.state.DesktopVaultState
import java.io.File
import kotlin.io.path.createTempDirectory

const val TEST_PASSPHRASE = "correct horse battery"

/** A fresh home folder; the vault lives under it, so no test shares or touches the real one. */
fun newTestHome(): File = createTempDirectory("calrebex-test-home").toFile().also { it.deleteOnExit() }

/** A DesktopVaultState rooted in [home]; user.home is read when the vault folder is first used. */
fun vaultStateIn(home: File = newTestHome()): DesktopVaultState {
    System.setProperty("user.home", home.absolutePath)
    return DesktopVaultState().also { it.vaultStorageDir }
}

/** A new vault, created and unsealed with [TEST_PASSPHRASE]. */
fun unsealedVault(home: File = newTestHome()): DesktopVaultState =
    vaultStateIn(home).also { check(it.unseal(TEST_PASSPHRASE)) }

/** A plain file with [text] to ingest. */
fun sourceFile(name: String, text: String): File =
    File(createTempDirectory("calrebex-src").toFile(), name).apply { writeText(text) }
