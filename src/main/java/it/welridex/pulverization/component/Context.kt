package it.welridex.pulverization.component

/**
 * The context of a device, shared by its components through Koin.
 *
 * @property deviceID The id of the device.
 */
class Context(val deviceID: String)
