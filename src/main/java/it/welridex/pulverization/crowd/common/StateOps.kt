package it.welridex.pulverization.crowd.common

import kotlinx.serialization.Serializable

/**
 * Sealed interface of the state operations.
 */
@Serializable
sealed interface StateOps
