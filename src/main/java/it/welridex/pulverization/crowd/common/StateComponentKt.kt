@file:JvmName("StateComponentKt")

package it.welridex.pulverization.crowd.common

import it.welridex.pulverization.core.State
import it.welridex.pulverization.runtime.componentsref.BehaviourRef
import kotlinx.coroutines.coroutineScope

suspend fun stateComponentLogic(
    state: State<StateOps>,
    behaviourRef: BehaviourRef<StateOps>,
) = coroutineScope {
    // Runs until the behaviour's message flow ends; updates get no reply, and only GetCurrentState
    // is answered with the stored state.
    behaviourRef.receiveFromComponent().collect { msg ->
        when (msg) {
            is CurrentState -> state.update(msg)
            GetCurrentState -> behaviourRef.sendToComponent(state.get())
        }
    }
}
