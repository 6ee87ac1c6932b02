package it.welridex.pulverization.crowd.common

import it.welridex.pulverization.component.Context
import it.welridex.pulverization.core.State
import org.koin.core.component.inject

/**
 * Component representing the state in the system.
 *
 * The component only remembers the current state, without any behaviour.
 *
 * @property context The component context.
 */
class StateComponent : State<StateOps> {
    val context by inject<Context>()

    /**
     * Empty distance map until the first update.
     */
    private var currentState: CurrentState = CurrentState(mapOf())

    override fun get(): StateOps = currentState

    /**
     * Returns the previously held state; a CurrentState replaces it, while GetCurrentState reads
     * without changing anything.
     */
    override fun update(newState: StateOps): StateOps {
        return when (newState) {
            is CurrentState -> currentState.also { currentState = newState }
            GetCurrentState -> currentState
        }
    }
}
