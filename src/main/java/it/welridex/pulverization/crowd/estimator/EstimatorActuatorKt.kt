@file:JvmName("EstimatorActuatorKt")

package it.welridex.pulverization.crowd.estimator

import it.welridex.pulverization.core.ActuatorsContainer
import it.welridex.pulverization.runtime.componentsref.BehaviourRef

internal suspend fun estimatorActuatorLogic(
    actuator: ActuatorsContainer,
    behaviour: BehaviourRef<RGB>,
) {
    // With no EstimatorActuator registered this returns at once. Otherwise collect suspends until
    // the behaviour's flow completes.
    actuator.get<EstimatorActuator>()?.apply {
        behaviour.receiveFromComponent().collect(this::actuate)
    }
}
