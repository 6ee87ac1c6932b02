/*
 * Forwards each RGB value the behaviour produces to a registered actuator, which emits it into a
 * shared flow that other code can collect.
 */
package it.welridex.pulverization.crowd.estimator

import it.welridex.pulverization.core.Actuator
import it.welridex.pulverization.core.ActuatorsContainer
import it.welridex.pulverization.runtime.componentsref.BehaviourRef
import kotlinx.coroutines.flow.MutableSharedFlow

internal class EstimatorActuator(
    private val rgbFlow: MutableSharedFlow<RGB>,
) : Actuator<RGB> {
    override suspend fun actuate(payload: RGB) {
        rgbFlow.emit(payload)
    }
}

internal suspend fun estimatorActuatorLogic(
    actuator: ActuatorsContainer,
    behaviour: BehaviourRef<RGB>,
) {
    // If no EstimatorActuator is registered, the safe call skips collection and the function
    // returns at once.
    actuator.get<EstimatorActuator>()?.apply {
        behaviour.receiveFromComponent().collect(this::actuate)
    }
}
