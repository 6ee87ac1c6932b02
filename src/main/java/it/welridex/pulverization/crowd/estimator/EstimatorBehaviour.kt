/*
 * Maps neighbour distance reports to a colour between red and green. The loop function keeps the
 * newest payload from each device and fetches the current state. It then runs the behaviour and
 * sends the new state, outgoing payload and RGB to the state, communication and actuator
 * references, in that order. The behaviour averages all kept distances, clamps the mean to
 * 0.5..3.0 and scales it linearly to green, with red as the rest of 255.
 */
package it.welridex.pulverization.crowd.estimator

import it.welridex.pulverization.component.Context
import it.welridex.pulverization.core.Behaviour
import it.welridex.pulverization.core.BehaviourOutput
import it.welridex.pulverization.crowd.common.CommunicationPayload
import it.welridex.pulverization.crowd.common.GetCurrentState
import it.welridex.pulverization.crowd.common.StateOps
import it.welridex.pulverization.runtime.componentsref.ActuatorsRef
import it.welridex.pulverization.runtime.componentsref.CommunicationRef
import it.welridex.pulverization.runtime.componentsref.SensorsRef
import it.welridex.pulverization.runtime.componentsref.StateRef
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import org.koin.core.component.inject

/**
 * The crowd estimator behaviour.
 * From the export retrieves the distances and calculates the mean.
 * Then computes the RGB from the mean of distances and sends it to the actuators.
 */
class EstimatorBehaviour : Behaviour<StateOps, CommunicationPayload, Unit, RGB, Unit> {
    override val context: Context by inject()

    override fun invoke(
        state: StateOps,
        export: List<CommunicationPayload>,
        sensedValues: Unit,
    ): BehaviourOutput<StateOps, CommunicationPayload, RGB, Unit> {
        // Payloads tagged "0" are skipped, and "0" is the same id this behaviour puts on its own
        // outgoing payload.
        val allDistances = export
            .filter { it.deviceId != "0" }
            .map { it.distances.values }
            .flatten()
        // With no distances this is 0.0 / 0, which is NaN, so no clamp branch matches and
        // NaN.toInt() gives 0, making the colour pure red.
        val distancesMean = allDistances.sum() / allDistances.size
        val minDistance = .5
        val maxDistance = 3.0
        val distancesCapped = when {
            distancesMean < minDistance -> minDistance
            distancesMean > maxDistance -> maxDistance
            else -> distancesMean
        }
        // Calculates the RGB
        val g = ((distancesCapped - minDistance) / (maxDistance - minDistance) * 255).toInt()
        val r = 0xFF - g
        val b = 0

        // The state passes through unchanged, and the outgoing payload carries an empty map.
        return BehaviourOutput(state, CommunicationPayload(
            "0", mapOf()
        ), RGB(r, g, b), Unit)
    }
}

suspend fun estimatorBehaviourLogic(
    behaviour: Behaviour<StateOps, CommunicationPayload, Unit, RGB, Unit>,
    stateRef: StateRef<StateOps>,
    commRef: CommunicationRef<CommunicationPayload>,
    sensRef: SensorsRef<Unit>,
    actRef: ActuatorsRef<RGB>,
) = coroutineScope {
    var neighboursMessages = listOf<CommunicationPayload>()
    commRef
        .receiveFromComponent()
        .collect {
            // Keep only the latest message from each neighbour device
            neighboursMessages = neighboursMessages.filter { msg -> msg.deviceId != it.deviceId } + it
            // The state is requested before waiting for a reply, and only the first reply is used
            // for each incoming message.
            stateRef.sendToComponent(GetCurrentState)
            val state = stateRef.receiveFromComponent().first()
            val (newState, newComm, action) = behaviour(state, neighboursMessages, Unit)
            stateRef.sendToComponent(newState)
            commRef.sendToComponent(newComm)
            actRef.sendToComponent(action)
        }
}
