/*
 * Holds a color as three integer red, green and blue channels, which kotlinx.serialization can
 * encode and decode.
 */
package it.welridex.pulverization.crowd.estimator

import kotlinx.serialization.Serializable

@Serializable
data class RGB(val red: Int, val green: Int, val blue: Int)
