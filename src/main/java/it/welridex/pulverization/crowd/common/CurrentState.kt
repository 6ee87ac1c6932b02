package it.welridex.pulverization.crowd.common

import kotlinx.serialization.Serializable

/**
 * Message used to update the current state of the `StateComponent`.
 *
 * @property distance Map of names to their distance value.
 */
@Serializable
data class CurrentState(val distance: Map<String, Int>) : StateOps
