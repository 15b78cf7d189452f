/*
 * Lists DM conversations as a call picker. onResume fetches them with Api.dms on a background
 * thread and posts the result to the main looper, where items is replaced and the empty view
 * toggled. Tapping a row starts an outgoing call, and unregistered users are sent to onboarding
 * before any layout is set.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Calls tab: your DM contacts — tap one to start a call. */
class CallsActivity : Activity() {

    /**
     * ConvoAdapter holds this list by reference, so it is changed in place and then notified,
     * never reassigned.
     */
    private val items = ArrayList<Convo>()
    private lateinit var adapter: ConvoAdapter
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After finish in onCreate, onResume does not run, so the adapter that was never set up is
        // never used.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_calls)
        val rv = findViewById<RecyclerView>(R.id.recycler)
        adapter = ConvoAdapter(items) { call(it) }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        BottomNav.setup(this, "calls")
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the screen, so the stats tab follows an admin flag changed
        // elsewhere.
        BottomNav.setup(this, "calls")
        CallSignal.ensure(applicationContext)
        load()
        UpdateChecker.check(this)
    }

    private fun load() {
        Thread {
            // Any failure becomes an empty list, so a network error clears the rows and shows the
            // empty view.
            val dms = try { Api.dms(Store.phone(this)) } catch (e: Exception) { emptyList<Convo>() }
            // The adapter and views are only touched on the main thread, so the result is posted
            // there.
            main.post {
                items.clear(); items.addAll(dms); adapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.empty).visibility =
                    if (items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
            }
        }.start()
    }

    private fun call(c: Convo) {
        // Only DMs with a known peer can be called.
        if (c.type != "dm" || c.peerJid == null) return
        // The peer JID and title go to CallActivity as extras, with incoming set to false.
        startActivity(Intent(this, CallActivity::class.java)
            .putExtra("peer", c.peerJid).putExtra("peerName", c.title).putExtra("incoming", false))
    }
}
