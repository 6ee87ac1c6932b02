package it.welridex.pulverization.core

import it.welridex.pulverization.component.Context
import org.koin.core.component.KoinComponent

/**
 * A device's actuator, acting on each payload the behaviour sends it.
 */
interface Actuator<in T> {
    /**
     * Prepares the actuator; does nothing unless overridden.
     */
    suspend fun initialize() {}

    suspend fun actuate(payload: T)
}

/**
 * Holds the actuators of a device; [initialize] adds them.
 */
abstract class ActuatorsContainer : KoinComponent {
    abstract val context: Context

    @PublishedApi
    internal val actuators = mutableListOf<Actuator<*>>()

    abstract suspend fun initialize()

    operator fun plusAssign(actuator: Actuator<*>) {
        actuators += actuator
    }

    inline fun <reified T : Actuator<*>> get(): T? = actuators.filterIsInstance<T>().firstOrNull()
}
