/*
 * Names the platforms a sync peer can run on.
 */
package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

/**
 * Entries serialize by name by default, so renaming one changes its serialized form.
 */
@Serializable
enum class PeerPlatform { ANDROID, DESKTOP_LINUX, DESKTOP_WINDOWS }
