/*
 * Serializable record of a window's position, size and maximized flag, where position may be null.
 */
package app.welbera.calrebex.desktop.state

import kotlinx.serialization.Serializable

@Serializable
data class StoredWindowState(
    val x: Float? = null,
    val y: Float? = null,
    val width: Float = 1100f,
    val height: Float = 720f,
    val isMaximized: Boolean = false
)
