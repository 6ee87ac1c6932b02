/*
 * Tests the estimator end to end over loopback UDP and checks the behaviour's colour arithmetic
 * directly. It also checks the state component's request and reply order. Finally, it checks that
 * a smartphone forwards each text reading as a JSON datagram.
 */
package it.welridex.pulverization.crowd

import androidx.compose.ui.graphics.Color
import it.welridex.pulverization.core.BehaviourOutput
import it.welridex.pulverization.crowd.common.CommunicationPayload
import it.welridex.pulverization.crowd.common.CurrentState
import it.welridex.pulverization.crowd.common.GetCurrentState
import it.welridex.pulverization.crowd.common.StateComponent
import it.welridex.pulverization.crowd.common.StateOps
import it.welridex.pulverization.crowd.common.UdpCommunication
import it.welridex.pulverization.crowd.common.stateComponentLogic
import it.welridex.pulverization.crowd.estimator.EstimatorBehaviour
import it.welridex.pulverization.crowd.estimator.RGB
import it.welridex.pulverization.crowd.smartphone.runSmartphone
import it.welridex.pulverization.runtime.componentsref.link
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class CrowdTest {
    @Test
    fun `the estimator colours the window from the latest payload of each device`() = runBlocking {
        // Opens and closes a socket on port 0 only to learn a free port number for the estimator
        // to bind.
        val port = DatagramSocket(0).use { it.localPort }
        val communication = UdpCommunication(port, emptyList())
        val rgbFlow = MutableSharedFlow<RGB>()
        // Unbounded, so trySend from the collector never fails.
        val colors = Channel<Color>(Channel.UNLIMITED)
        // Launched before the device so that its collector subscribes to the no-replay flow before
        // any RGB is emitted.
        val window = launch { updateColorFromRgb(rgbFlow) { colors.trySend(it) } }
        val device = launch { collectRgbFlow(rgbFlow, communication) }
        // Expected colours trace the estimator's latest-per-device mean. Distances 1 and 2 give a
        // mean of 1.5, so g = 1.0/2.5*255 = 102. Adding device 2 gives a mean of 2.0, so g = 153.
        // Device 1 is then replaced by 3.0, so the mean is 3.0 and g = 255.
        DatagramSocket().use { socket ->
            listOf(
                CommunicationPayload("1", mapOf("anna" to 1.0, "bruno" to 2.0)) to Color(153, 102, 0),
                CommunicationPayload("2", mapOf("carla" to 3.0)) to Color(102, 153, 0),
                CommunicationPayload("1", mapOf("anna" to 3.0)) to Color(0, 255, 0),
            ).forEach { (payload, color) ->
                val bytes = Json.encodeToString(payload).toByteArray()
                socket.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(InetAddress.getLoopbackAddress(), port)))
                // Each payload waits for its colour before the next is sent, so steps are matched
                // in order.
                assertEquals(color, withTimeout(10_000) { colors.receive() })
            }
        }
        // Cancelling the device closes its socket and stops Koin.
        device.cancel()
        window.cancel()
    }

    @Test
    fun `the estimator clamps the mean distance of the other devices into red to green`() {
        // Built without Koin started; its injected context is lazy and never read here.
        val behaviour = EstimatorBehaviour()
        fun rgb(vararg export: CommunicationPayload) = behaviour(CurrentState(mapOf()), export.toList(), Unit).actions
        // A mean of 1.75 gives g = 1.25/2.5*255 = 127.5, truncated to 127, and r = 128.
        assertEquals(RGB(128, 127, 0), rgb(CommunicationPayload("1", mapOf("a" to 1.0, "b" to 2.5))), "mean")
        assertEquals(RGB(255, 0, 0), rgb(CommunicationPayload("1", mapOf("a" to 0.1))), "closer than 0.5")
        assertEquals(RGB(0, 255, 0), rgb(CommunicationPayload("1", mapOf("a" to 9.0))), "farther than 3")
        val own = CommunicationPayload("0", mapOf("a" to 9.0))
        // Device 0's 9.0 is dropped, leaving only 1.75, so the colour matches the first case.
        assertEquals(RGB(128, 127, 0), rgb(own, CommunicationPayload("1", mapOf("a" to 1.75))), "device 0 left out")
        val state = CurrentState(mapOf("a" to 1))
        // No distances remain, so the mean is NaN and g becomes 0. The state is passed through
        // unchanged.
        assertEquals(
            BehaviourOutput<StateOps, CommunicationPayload, RGB, Unit>(state, CommunicationPayload("0", mapOf()), RGB(255, 0, 0), Unit),
            behaviour(state, listOf(own, CommunicationPayload("2", mapOf())), Unit),
            "no distances",
        )
    }

    @Test
    fun `the state component keeps each update and answers GetCurrentState alone`() = runBlocking {
        // The first end is the behaviour's and is used as stateRef; the second end goes to the
        // component.
        val (stateRef, behaviourRef) = link<StateOps>()
        val component = launch { stateComponentLogic(StateComponent(), behaviourRef) }
        stateRef.sendToComponent(GetCurrentState)
        assertEquals(CurrentState(mapOf()), stateRef.receiveFromComponent().first())
        // An update gets no reply; only the next GetCurrentState shows it.
        stateRef.sendToComponent(CurrentState(mapOf("anna" to 2)))
        stateRef.sendToComponent(GetCurrentState)
        assertEquals(CurrentState(mapOf("anna" to 2)), stateRef.receiveFromComponent().first())
        component.cancel()
    }

    @Test
    fun `a smartphone sends each reading with its id to its neighbours`() = runBlocking {
        // The loopback socket plays the neighbour; soTimeout makes receive fail instead of
        // hanging.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { neighbour ->
            neighbour.soTimeout = 10_000
            val communication = UdpCommunication(0, listOf(neighbour.localSocketAddress as InetSocketAddress))
            // Runs on Default because neighbour.receive blocks the runBlocking thread.
            val phone = launch(Dispatchers.Default) { runSmartphone("1", communication, "anna=1 bruno=3\ncarla=2\n".reader().buffered()) }
            // Each input line is expected as one payload, with integer readings arriving as Double
            // distances.
            listOf(mapOf("anna" to 1.0, "bruno" to 3.0), mapOf("carla" to 2.0)).forEach { distances ->
                val packet = DatagramPacket(ByteArray(65_536), 65_536)
                neighbour.receive(packet)
                assertEquals(CommunicationPayload("1", distances), Json.decodeFromString<CommunicationPayload>(String(packet.data, 0, packet.length)))
            }
            phone.cancel()
        }
    }
}
