/*
 * Exercises calls end to end against the server. Robolectric screens act for 0711 on one side,
 * while direct Api calls act as 0722 on the other. The app's signal loop is driven by hand with
 * signalTick, and the peer side reads what the app sent through events.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class CallsTest : AppTest() {
    /**
     * Polls until the server returns at least one call event for phone, formatted as from and
     * event. Since callEvents gives the events since the last poll, each check consumes what it
     * read.
     */
    private fun events(phone: String): List<String> {
        var got = emptyList<String>()
        waitFor { got = Api.callEvents(phone).map { it.getString("from") + " " + it.getString("event") }; got.isNotEmpty() }
        return got
    }

    /** One tick of the app's signal loop. */
    private fun signalTick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); Thread.sleep(300) }

    @Test fun callsTabListsContactsAndTapRingsThePeer() {
        me("0711", "Achieng")
        member("0722", "Baraka")
        val empty = open<CallsActivity>()
        // With no conversations yet, the Calls tab shows its empty view; the DM below makes Baraka
        // a contact.
        waitFor { empty.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        Api.sendDm("0711", "Achieng", "0722", "Hi")
        rows(open<CallsActivity>().findViewById(R.id.recycler), 1)[0].performClick()
        val call = open<CallActivity>(started()!!)
        assertEquals("Baraka", call.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(listOf("0711 ring"), events("0722"))
        Api.callSignal("0722", "Baraka", "0711", "accept")
        // The peer's accept reaches the screen only through the polled loop, so the ticks repeat
        // until the status changes.
        waitFor { signalTick(); call.findViewById<TextView>(R.id.status).text.toString() == "Connected" }
        call.findViewById<View>(R.id.hangupBtn).performClick()
        assertEquals(listOf("0711 hangup"), events("0722"))
    }

    @Test fun incomingRingOpensCallThatAnswersAndFollowsThePeer() {
        me("0711", "Achieng")
        open<CallsActivity>()
        fun ring(): CallActivity {
            Api.callSignal("0722", "Baraka", "0711", "ring")
            var i: Intent? = null
            waitFor { signalTick(); i = started(); i != null }
            // A ring that arrives through the loop must open CallActivity marked as incoming.
            assertEquals(true, i!!.getBooleanExtra("incoming", false))
            return open(i!!)
        }
        val declined = ring()
        declined.findViewById<View>(R.id.declineBtn).performClick()
        assertEquals(listOf("0711 decline"), events("0722"))
        val call = ring()
        call.findViewById<View>(R.id.acceptBtn).performClick()
        assertEquals(listOf("0711 accept"), events("0722"))
        Api.callSignal("0722", "Baraka", "0711", "hangup")
        // A hangup sent by the peer must finish the open call screen.
        waitFor { signalTick(); call.isFinishing }
    }

    @Test fun backgroundDeliveryStartsServiceAndAsksOnce() {
        me("0711", "Achieng")
        val c = Robolectric.buildActivity(ChatsActivity::class.java).setup()
        // Setup both starts the service and opens the battery request, which started() consumes
        // here.
        assertEquals(CallSignalService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started()!!.action)
        // Resuming starts the service again, but the one-time request is not repeated.
        c.pause().resume()
        assertEquals(CallSignalService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(started())
    }
}
