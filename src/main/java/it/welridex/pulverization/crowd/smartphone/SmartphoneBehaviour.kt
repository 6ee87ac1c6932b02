/*
 * Turns each sensor reading into a new stored state and an outgoing message for neighbours, and
 * runs the loop that drives this. For every reading, smartphoneBehaviourLogic asks the state
 * component for the current state and passes it, with the latest neighbour messages, to the
 * behaviour. It then sends the resulting state and payload back out. A background coroutine keeps
 * the neighbour list up to date from incoming messages at the same time.
 */
package it.welridex.pulverization.crowd.smartphone

import it.welridex.pulverization.component.Context
import it.welridex.pulverization.core.Behaviour
import it.welridex.pulverization.core.BehaviourOutput
import it.welridex.pulverization.crowd.common.CommunicationPayload
import it.welridex.pulverization.crowd.common.CurrentState
import it.welridex.pulverization.crowd.common.GetCurrentState
import it.welridex.pulverization.crowd.common.StateOps
import it.welridex.pulverization.runtime.componentsref.ActuatorsRef
import it.welridex.pulverization.runtime.componentsref.CommunicationRef
import it.welridex.pulverization.runtime.componentsref.SensorsRef
import it.welridex.pulverization.runtime.componentsref.StateRef
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * The smartphone behaviour: keeps the sensed distances as its state and sends them to its neighbours.
 */
class SmartphoneBehaviour : Behaviour<StateOps, CommunicationPayload, Map<String, Int>, Unit, Unit> {
    override val context: Context by inject()

    /**
     * The previous state and neighbour messages are ignored. The Int distances become Doubles in
     * the payload, so "b" to 3 is sent as "b" to 3.0, tagged with the injected context's device
     * id.
     */
    override fun invoke(
        state: StateOps,
        export: List<CommunicationPayload>,
        sensedValues: Map<String, Int>,
    ): BehaviourOutput<StateOps, CommunicationPayload, Unit, Unit> = BehaviourOutput(
        CurrentState(sensedValues),
        CommunicationPayload(context.deviceID, sensedValues.mapValues { it.value.toDouble() }),
        Unit,
        Unit,
    )
}

internal suspend fun smartphoneBehaviourLogic(
    behaviour: Behaviour<
        StateOps,
        CommunicationPayload,
        Map<String, Int>,
        Unit,
        Unit,
        >,
    stateRef: StateRef<StateOps>,
    commRef: CommunicationRef<CommunicationPayload>,
    sensRef: SensorsRef<Map<String, Int>>,
    actRef: ActuatorsRef<Unit>,
) = coroutineScope {
    // Shared by the receiving coroutine and the sensor loop; each update assigns a new list
    // instead of changing the old one.
    var neighboursComm: List<CommunicationPayload> = emptyList()
    val job = launch {
        commRef.receiveFromComponent().collect { newMessage ->
            // Messages from device "0" are skipped; otherwise keep only the latest message per device
            if (newMessage.deviceId != "0") {
                // Filtering before appending leaves at most one message per device.
                neighboursComm = neighboursComm.filter { it.deviceId != newMessage.deviceId } + newMessage
            }
        }
    }
    sensRef.receiveFromComponent().collect { sensorData ->
        stateRef.sendToComponent(GetCurrentState)
        // Only the first reply to the GetCurrentState request is read.
        val state = stateRef.receiveFromComponent().first()
        // The behaviour gets the neighbour list as it stands now, so messages that arrive later
        // are used on the next reading.
        val (newState, newCommPayload) = behaviour.invoke(state, neighboursComm, sensorData)
        stateRef.sendToComponent(newState)
        commRef.sendToComponent(newCommPayload)
    }
    // Reached only after the sensor flow ends, and then waits for the message collector to finish.
    job.join()
}
