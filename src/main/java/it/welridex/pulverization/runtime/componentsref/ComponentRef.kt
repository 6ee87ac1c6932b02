package it.welridex.pulverization.runtime.componentsref

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One end of an in-process link between a behaviour and one of its components.
 */
class ComponentRef<T>(private val outgoing: Channel<T>, private val incoming: Channel<T>) {
    suspend fun sendToComponent(message: T) = outgoing.send(message)

    fun receiveFromComponent(): Flow<T> = incoming.receiveAsFlow()
}

/** The component's end, towards its behaviour. */
typealias BehaviourRef<T> = ComponentRef<T>
typealias StateRef<T> = ComponentRef<T>
typealias CommunicationRef<T> = ComponentRef<T>
typealias SensorsRef<T> = ComponentRef<T>
typealias ActuatorsRef<T> = ComponentRef<T>

/**
 * Links a behaviour to a component: the behaviour's end, then the component's.
 * The channels are unbounded, so a message waits for its reader and is never lost.
 */
fun <T> link(): Pair<ComponentRef<T>, BehaviourRef<T>> {
    val toComponent = Channel<T>(Channel.UNLIMITED)
    val toBehaviour = Channel<T>(Channel.UNLIMITED)
    return ComponentRef(toComponent, toBehaviour) to ComponentRef(toBehaviour, toComponent)
}
