package it.welridex.pulverization.core

import org.koin.core.component.KoinComponent

/**
 * The state component of a pulverized device.
 */
interface State<S> : KoinComponent {
    fun get(): S

    /**
     * Applies [newState] and returns the state held before it.
     */
    fun update(newState: S): S
}
