/*
 * Builds the estimator's actuator container, registering one initialized actuator that writes into
 * the given shared flow, and gets its context through Koin injection.
 */
package it.welridex.pulverization.crowd.estimator

import it.welridex.pulverization.component.Context
import it.welridex.pulverization.core.ActuatorsContainer
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.component.inject

class EstimatorActuatorsContainer(private val rgbFlow: MutableSharedFlow<RGB>) : ActuatorsContainer() {
    override val context: Context by inject()

    override suspend fun initialize() {
        // Add the actuator objects.
        plusAssign(EstimatorActuator(rgbFlow).apply { initialize() })
    }
}
