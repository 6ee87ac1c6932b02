// Stand-in for the smartphone's distance sensing device: each line of its input is one reading.
package it.welridex.pulverization.crowd.smartphone

import it.welridex.pulverization.runtime.componentsref.BehaviourRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader

/**
 * Hands each line of [readings], `name=distance` pairs separated by spaces, to the behaviour as one reading.
 */
suspend fun distanceSensorLogic(readings: BufferedReader, behaviourRef: BehaviourRef<Map<String, Int>>) {
    while (true) {
        val line = withContext(Dispatchers.IO) { readings.readLine() } ?: return
        behaviourRef.sendToComponent(
            line.split(' ').filter { it.isNotBlank() }.associate { it.substringBefore('=') to it.substringAfter('=').toInt() },
        )
    }
}
