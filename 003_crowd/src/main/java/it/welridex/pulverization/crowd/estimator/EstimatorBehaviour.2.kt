package it.welridex.pulverization.crowd.estimator

import it.welridex.pulverization.core.Behaviour
import it.welridex.pulverization.crowd.common.CommunicationPayload
import it.welridex.pulverization.crowd.common.GetCurrentState
import it.welridex.pulverization.crowd.common.StateOps
import it.welridex.pulverization.runtime.componentsref.ActuatorsRef
import it.welridex.pulverization.runtime.componentsref.CommunicationRef
import it.welridex.pulverization.runtime.componentsref.SensorsRef
import it.welridex.pulverization.runtime.componentsref.StateRef
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

/**
 * Runs one behaviour step per received message until the flow ends.
 */
suspend fun estimatorBehaviourLogic(
    behaviour: Behaviour<StateOps, CommunicationPayload, Unit, RGB, Unit>,
    stateRef: StateRef<StateOps>,
    commRef: CommunicationRef<CommunicationPayload>,
    sensRef: SensorsRef<Unit>,
    actRef: ActuatorsRef<RGB>,
) = coroutineScope {
    // Holds at most one message per deviceId; a repeat sender's old message is dropped and the new
    // one goes last.
    var neighboursMessages = listOf<CommunicationPayload>()
    commRef
        .receiveFromComponent()
        .collect {
            // Keep only the latest message from each neighbour device
            neighboursMessages = neighboursMessages.filter { msg -> msg.deviceId != it.deviceId } + it
            stateRef.sendToComponent(GetCurrentState)
            // Ask for the state first, then take only its first reply, so each step uses the state
            // as it stands at that point.
            val state = stateRef.receiveFromComponent().first()
            val (newState, newComm, action) = behaviour(state, neighboursMessages, Unit)
            stateRef.sendToComponent(newState)
            commRef.sendToComponent(newComm)
            actRef.sendToComponent(action)
        }
}
