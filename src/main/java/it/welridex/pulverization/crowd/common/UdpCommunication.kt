package it.welridex.pulverization.crowd.common

import it.welridex.pulverization.runtime.componentsref.BehaviourRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel

/**
 * The communication component: payloads travel as JSON datagrams.
 * The socket is bound at once, so datagrams that arrive before [run] wait for it.
 *
 * @param port The port this device listens on.
 * @param neighbours Where each payload of the behaviour is sent.
 */
class UdpCommunication(port: Int, private val neighbours: List<InetSocketAddress>) {
    private val channel = DatagramChannel.open().bind(InetSocketAddress(port))

    /**
     * Hands each payload that arrives to the behaviour, and sends each payload of the behaviour to the
     * neighbours, until cancelled; then the socket is closed.
     */
    suspend fun run(behaviourRef: BehaviourRef<CommunicationPayload>) = coroutineScope {
        launch(Dispatchers.IO) {
            val buffer = ByteBuffer.allocate(65_536)
            while (true) {
                try {
                    channel.receive(buffer.clear())
                } catch (closed: ClosedChannelException) {
                    // Closed below when the component is cancelled.
                    ensureActive()
                    throw closed
                }
                behaviourRef.sendToComponent(Json.decodeFromString(Charsets.UTF_8.decode(buffer.flip()).toString()))
            }
        }
        channel.use {
            behaviourRef.receiveFromComponent().collect { payload ->
                val bytes = Json.encodeToString(payload).toByteArray()
                neighbours.forEach { channel.send(ByteBuffer.wrap(bytes), it) }
            }
        }
    }
}

/**
 * The communication that the settings give: the port in `CROWD_PORT` and the neighbours, `host:port`
 * separated by commas, in `CROWD_NEIGHBOURS`.
 */
fun udpCommunication(defaultPort: Int, defaultNeighbours: String) = UdpCommunication(
    System.getenv("CROWD_PORT")?.toInt() ?: defaultPort,
    (System.getenv("CROWD_NEIGHBOURS") ?: defaultNeighbours).split(',').filter { it.isNotBlank() }
        .map { InetSocketAddress(it.substringBeforeLast(':').trim(), it.substringAfterLast(':').toInt()) },
)
