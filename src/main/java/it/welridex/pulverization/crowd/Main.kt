package it.welridex.pulverization.crowd

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.application
import it.welridex.pulverization.crowd.common.UdpCommunication
import it.welridex.pulverization.crowd.common.runDevice
import it.welridex.pulverization.crowd.common.udpCommunication
import it.welridex.pulverization.crowd.estimator.EstimatorActuatorsContainer
import it.welridex.pulverization.crowd.estimator.EstimatorBehaviour
import it.welridex.pulverization.crowd.estimator.RGB
import it.welridex.pulverization.crowd.estimator.estimatorActuatorLogic
import it.welridex.pulverization.crowd.estimator.estimatorBehaviourLogic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Entry point: starts the Compose desktop application. */
fun main() = application { CreateNewWindow() }

@Composable
@Suppress("FunctionName")
fun ApplicationScope.CreateNewWindow() = EstimatorWindow.content(this)

/**
 * Fills the window with [color] and shows [avgDistances], the average distance.
 */
@Composable
fun windowContent(color: Color, avgDistances: Double) {
    Box(Modifier.fillMaxSize().background(color), Alignment.Center) {
        BasicText("Average distance: $avgDistances")
    }
}

/**
 * Hands each RGB of [rgbFlow] to [onColor] as a Compose color.
 */
suspend fun updateColorFromRgb(rgbFlow: Flow<RGB>, onColor: (Color) -> Unit) =
    rgbFlow.collect { onColor(Color(it.red, it.green, it.blue)) }

/**
 * Runs the estimator device, with id "0", until cancelled; its actuator emits each computed RGB into [rgbFlow].
 */
suspend fun collectRgbFlow(rgbFlow: MutableSharedFlow<RGB>, communication: UdpCommunication = udpCommunication(9000, "")) =
    runDevice<Unit, RGB>(
        "0",
        communication,
        sensorsLogic = {},
        actuatorsLogic = { estimatorActuatorLogic(EstimatorActuatorsContainer(rgbFlow).apply { initialize() }, it) },
    ) { stateRef, commRef, sensRef, actRef -> estimatorBehaviourLogic(EstimatorBehaviour(), stateRef, commRef, sensRef, actRef) }
