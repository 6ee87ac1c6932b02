package it.welridex.pulverization.crowd.smartphone

import it.welridex.pulverization.crowd.common.UdpCommunication
import it.welridex.pulverization.crowd.common.runDevice
import it.welridex.pulverization.crowd.common.udpCommunication
import kotlinx.coroutines.runBlocking
import java.io.BufferedReader

/** Entry point: starts the smartphone device whose id is the first argument; readings come from standard input. */
fun main(args: Array<String>) = runBlocking {
    runSmartphone(args[0], udpCommunication(0, "localhost:9000"), System.`in`.bufferedReader())
}

/**
 * Runs a smartphone device until cancelled, sensing the distances read from [readings].
 */
suspend fun runSmartphone(deviceID: String, communication: UdpCommunication, readings: BufferedReader) =
    runDevice<Map<String, Int>, Unit>(
        deviceID,
        communication,
        sensorsLogic = { distanceSensorLogic(readings, it) },
        actuatorsLogic = {},
    ) { stateRef, commRef, sensRef, actRef -> smartphoneBehaviourLogic(SmartphoneBehaviour(), stateRef, commRef, sensRef, actRef) }
