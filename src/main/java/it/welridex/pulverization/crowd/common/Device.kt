/*
 * Runs one pulverized device in the calling coroutine. Koin gets this device's Context. Four
 * in-process links join the behaviour to its state, communication, sensors and actuators. Each
 * component then runs in its own child coroutine on its end of a link. The behaviour runs here on
 * the other ends. The function returns only once every child has ended, and Koin is stopped on
 * every exit.
 */
package it.welridex.pulverization.crowd.common

import it.welridex.pulverization.component.Context
import it.welridex.pulverization.runtime.componentsref.ActuatorsRef
import it.welridex.pulverization.runtime.componentsref.BehaviourRef
import it.welridex.pulverization.runtime.componentsref.CommunicationRef
import it.welridex.pulverization.runtime.componentsref.SensorsRef
import it.welridex.pulverization.runtime.componentsref.StateRef
import it.welridex.pulverization.runtime.componentsref.link
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Runs a device until cancelled: registers its [Context] with Koin, then starts the state, the
 * communication, the sensors and the actuators, each linked to the behaviour.
 */
suspend fun <SS, AS> runDevice(
    deviceID: String,
    communication: UdpCommunication,
    sensorsLogic: suspend (BehaviourRef<SS>) -> Unit,
    actuatorsLogic: suspend (BehaviourRef<AS>) -> Unit,
    behaviourLogic: suspend (StateRef<StateOps>, CommunicationRef<CommunicationPayload>, SensorsRef<SS>, ActuatorsRef<AS>) -> Unit,
) {
    // Registered before any component starts, so an injected Context resolves to this device's id.
    startKoin { modules(module { single { Context(deviceID) } }) }
    try {
        coroutineScope {
            // link yields the behaviour's end first and the component's end second.
            val (stateRef, state) = link<StateOps>()
            val (commRef, comm) = link<CommunicationPayload>()
            val (sensRef, sensors) = link<SS>()
            val (actRef, actuators) = link<AS>()
            // Each launch is a child of this scope, so cancelling runDevice cancels all components
            // along with the behaviour call below.
            launch { stateComponentLogic(StateComponent(), state) }
            launch { communication.run(comm) }
            launch { sensorsLogic(sensors) }
            launch { actuatorsLogic(actuators) }
            behaviourLogic(stateRef, commRef, sensRef, actRef)
        }
    } finally {
        // Clears the global Koin context on normal end, failure or cancellation, so a later
        // runDevice in the same process can call startKoin again.
        stopKoin()
    }
}
