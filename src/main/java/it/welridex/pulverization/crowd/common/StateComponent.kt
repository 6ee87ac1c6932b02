/*
 * Holds the latest CurrentState in memory and serves it to a behaviour: stateComponentLogic stores
 * each incoming CurrentState and answers GetCurrentState by sending the stored value back.
 */
package it.welridex.pulverization.crowd.common

import it.welridex.pulverization.component.Context
import it.welridex.pulverization.core.State
import it.welridex.pulverization.runtime.componentsref.BehaviourRef
import kotlinx.coroutines.coroutineScope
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
     * Starts empty, so a query before any update yields an empty distance map.
     */
    private var currentState: CurrentState = CurrentState(mapOf())

    override fun get(): StateOps = currentState

    override fun update(newState: StateOps): StateOps {
        // An update returns the previous state; holding {a=1} then updating to {a=2} returns
        // {a=1}.
        return when (newState) {
            is CurrentState -> currentState.also { currentState = newState }
            GetCurrentState -> currentState
        }
    }
}

suspend fun stateComponentLogic(
    state: State<StateOps>,
    behaviourRef: BehaviourRef<StateOps>,
) = coroutineScope {
    // Updates get no reply; only queries send anything back.
    behaviourRef.receiveFromComponent().collect { msg ->
        when (msg) {
            is CurrentState -> state.update(msg)
            GetCurrentState -> behaviourRef.sendToComponent(state.get())
        }
    }
}
