package it.welridex.pulverization.crowd.common

import kotlinx.serialization.Serializable

/**
 * Operation used to get the current state from the `StateComponent`.
 */
@Serializable
object GetCurrentState : StateOps
