/*
 * Builds a 300 by 300 dp desktop Compose window whose body is drawn by windowContent from a color
 * state and an average-distance value. Two coroutines from the composition's scope share one RGB
 * flow, and the second gets a callback that writes the color state.
 */
package it.welridex.pulverization.crowd

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import it.welridex.pulverization.crowd.estimator.RGB
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

internal object EstimatorWindow {
    /**
     * The composable content.
     */
    val content: @Composable ApplicationScope.() -> Unit = @Composable {
        // Starts red; each write through the callback given to updateColorFromRgb makes Compose
        // redraw windowContent with the new color.
        var color by remember { mutableStateOf(Color.Red) }
        val avgDistances by remember { mutableStateOf(0.0) }
        val rgbFlow = MutableSharedFlow<RGB>()

        val coroutineScope = rememberCoroutineScope()
        coroutineScope.launch { collectRgbFlow(rgbFlow) }
        coroutineScope.launch { updateColorFromRgb(rgbFlow) { color = it } }

        // Closing the window ends the whole application, not just this window.
        Window(
            onCloseRequest = ::exitApplication,
            title = "Estimator pulverization",
            state = rememberWindowState(width = 300.dp, height = 300.dp),
        ) {
            windowContent(color, avgDistances)
        }
    }
}
