/*
 * Records whether a ProFeature is enabled, with an optional reason string.
 */
package app.welbera.calrebex.core.model

data class FeatureGate(
    val feature: ProFeature,
    val isEnabled: Boolean,
    val reason: String? = null
)
