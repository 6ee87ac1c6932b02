package it.welridex.pulverization.core

import it.welridex.pulverization.component.Context
import org.koin.core.component.KoinComponent

/**
 * The behaviour of a pulverized device: from its state, the neighbours' export and the sensed values
 * it computes one step.
 */
interface Behaviour<S, C, SS, AS, O> : KoinComponent {
    val context: Context

    operator fun invoke(state: S, export: List<C>, sensedValues: SS): BehaviourOutput<S, C, AS, O>
}

/**
 * The result of one behaviour step.
 */
data class BehaviourOutput<S, C, AS, O>(val newState: S, val newExport: C, val actions: AS, val outcome: O)
