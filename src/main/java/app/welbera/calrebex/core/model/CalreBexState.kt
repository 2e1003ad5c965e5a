/*
 * Enum of three states, SEALED, UNSEALING and UNSEALED, in declaration order.
 */
package app.welbera.calrebex.core.model

enum class CalreBexState { SEALED, UNSEALING, UNSEALED }
