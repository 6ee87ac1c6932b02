package it.welridex.pulverization.crowd.estimator

import it.welridex.pulverization.core.Actuator
import kotlinx.coroutines.flow.MutableSharedFlow

internal class EstimatorActuator(
    private val rgbFlow: MutableSharedFlow<RGB>,
) : Actuator<RGB> {
    /**
     * Forwards each payload to the shared flow; emit may suspend, depending on the flow's buffer
     * and subscribers.
     */
    override suspend fun actuate(payload: RGB) {
        rgbFlow.emit(payload)
    }
}
