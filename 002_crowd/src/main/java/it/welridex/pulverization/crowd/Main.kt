package it.welridex.pulverization.crowd

import androidx.compose.ui.window.application

/** Entry point: starts the Compose desktop application. */
fun main() = application { CreateNewWindow() }
