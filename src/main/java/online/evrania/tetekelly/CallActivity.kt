/*
 * Drives one call screen through ring, answer and hang-up. It sends its own events through
 * Api.callSignal and receives the peer's through the shared CallSignal loop, which calls onPeer on
 * the main thread. An outgoing call signals ring as soon as it opens, while an incoming one waits
 * for Accept or Decline. The screen finishes on decline or hang-up from either side.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

/** A call with one peer, signalled through the server; the sound itself belongs to the device. */
class CallActivity : Activity() {
    private var peer = ""
    private lateinit var accept: Button
    private lateinit var decline: Button
    private lateinit var hangup: Button
    /**
     * Kept as a field so that onDestroy can tell by identity whether the loop still points at this
     * screen. Events from anyone other than peer are dropped.
     */
    private val onPeer: (String, String) -> Unit = { from, event -> if (from == peer) peerSaid(event) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        peer = intent.getStringExtra("peer") ?: ""
        findViewById<TextView>(R.id.name).text = intent.getStringExtra("peerName") ?: peer
        accept = findViewById(R.id.acceptBtn)
        decline = findViewById(R.id.declineBtn)
        hangup = findViewById(R.id.hangupBtn)
        // Starting the loop here covers a call opened before any other screen started it; ensure
        // returns at once when the loop already runs for this context.
        CallSignal.ensure(applicationContext)
        CallSignal.listener = onPeer

        if (intent.getBooleanExtra("incoming", false)) {
            state("Incoming call…")
            accept.visibility = View.VISIBLE; decline.visibility = View.VISIBLE; hangup.visibility = View.GONE
        } else {
            state("Ringing…"); signal("ring")
        }
        accept.setOnClickListener { signal("accept"); connected() }
        decline.setOnClickListener { signal("decline"); finish() }
        hangup.setOnClickListener { signal("hangup"); finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the listener only if no newer call screen has replaced it since.
        if (CallSignal.listener === onPeer) CallSignal.listener = null
    }

    /**
     * Any event other than accept or decline, such as hangup, shows Call ended.
     */
    private fun peerSaid(event: String) {
        if (event == "accept") connected()
        else { state(if (event == "decline") "Declined" else "Call ended"); finish() }
    }

    private fun connected() {
        state("Connected")
        accept.visibility = View.GONE; decline.visibility = View.GONE; hangup.visibility = View.VISIBLE
    }

    private fun state(s: String) { findViewById<TextView>(R.id.status).text = s }

    private fun signal(event: String) {
        // Phone and name are read on the main thread before the request. A failed signal is
        // dropped silently, so the screen never waits on the server.
        val phone = Store.phone(this)
        val name = Store.name(this)
        Thread { try { Api.callSignal(phone, name, peer, event) } catch (_: Exception) {} }.start()
    }
}
