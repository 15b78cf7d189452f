/*
 * Builds the main chat list: a pinned AI row backed by local history, then DMs refreshed from the
 * server every 8 seconds while the screen is in front. A horizontal row shows members from
 * Api.discover. Background threads do the fetching, and every UI change is posted to the single
 * main Handler. onPause stops the loop by clearing polling and removing all pending callbacks from
 * that Handler. onResume also re-checks admin access and rebinds the bottom nav when it changed.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Chat list screen — Tete Kelly AI pinned first, then DMs. */
class ChatsActivity : Activity() {

    private val items = ArrayList<Convo>()
    private lateinit var adapter: ConvoAdapter
    private val discoverItems = ArrayList<Member>()
    private lateinit var discoverAdapter: DiscoverAdapter
    private val main = Handler(Looper.getMainLooper())
    /**
     * poll checks this flag; onResume sets it to true and onPause sets it to false.
     */
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_chats)
        val rv = findViewById<RecyclerView>(R.id.recycler)
        adapter = ConvoAdapter(items) { open(it) }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        val dr = findViewById<RecyclerView>(R.id.discoverRecycler)
        discoverAdapter = DiscoverAdapter(discoverItems) { onDiscoverTap(it) }
        dr.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        dr.adapter = discoverAdapter

        BottomNav.setup(this, "chats")
        // Shows the AI row at once, before the first DM fetch returns.
        rebuild(emptyList())
    }

    override fun onResume() {
        super.onResume()
        BottomNav.setup(this, "chats")
        CallSignalService.ensureBackgroundDelivery(this)
        // poll schedules itself again, so this single call starts the repeating loop.
        polling = true; poll()
        loadDiscover()
        checkAdminAccess()
        UpdateChecker.check(this) // check for a newer version on open
    }

    /** Re-check the admin flag from the server and refresh the nav when it changed. */
    private fun checkAdminAccess() {
        val phone = Store.phone(this)
        Thread {
            // A failed check counts as not admin, which hides the stats tab if the stored flag was
            // true.
            val admin = try { Api.statsAccess(phone) } catch (e: Exception) { false }
            // Store is written and the nav rebuilt only when the value differs from what is
            // stored.
            if (admin != Store.isAdmin(this)) {
                Store.setAdmin(this, admin); main.post { BottomNav.setup(this, "chats") }
            }
        }.start()
    }

    /**
     * Passing null removes the next scheduled poll and any UI posts already queued, but a fetch
     * still running can post after this.
     */
    override fun onPause() { super.onPause(); polling = false; main.removeCallbacksAndMessages(null) }

    /** Refresh the DM list every few seconds (the AI row stays pinned on top). */
    private fun poll() {
        if (!polling) return
        Thread {
            // On failure the thread returns without posting, so the list keeps its last rows,
            // unlike the Calls screen, which clears them.
            val dms = try { Api.dms(Store.phone(this)) } catch (e: Exception) { return@Thread }
            main.post { rebuild(dms) }
        }.start()
        // This is scheduled whether or not the fetch has finished, so a fetch taking longer than
        // 8000 ms overlaps the next one.
        main.postDelayed({ poll() }, 8000)
    }

    /** Horizontal "active members" browse row. */
    private fun loadDiscover() {
        Thread {
            try {
                val list = Api.discover(Store.phone(this))
                main.post {
                    discoverItems.clear(); discoverItems.addAll(list)
                    discoverAdapter.notifyDataSetChanged()
                    // The section is hidden when the list is empty, and also in the catch below
                    // when the fetch fails.
                    findViewById<LinearLayout>(R.id.discoverSection).visibility =
                        if (list.isEmpty()) View.GONE else View.VISIBLE
                }
            } catch (e: Exception) {
                main.post { findViewById<LinearLayout>(R.id.discoverSection).visibility = View.GONE }
            }
        }.start()
    }

    private fun onDiscoverTap(m: Member) {
        startActivity(Intent(this, MemberProfileActivity::class.java)
            .putExtra("jid", m.jid).putExtra("name", m.name).putExtra("gender", m.gender)
            .putExtra("age", m.age).putExtra("bio", m.bio).putExtra("location", m.location)
            .putExtra("photo", m.photo))
    }

    private fun rebuild(dms: List<Convo>) {
        // The preview shows the text of the last stored AI message, or a prompt when there is no
        // history or that text is null.
        val ai = Store.loadAiHistory(this).lastOrNull()?.text ?: "Tap to chat with Tete Kelly"
        items.clear()
        // The AI row has type "ai" and a null peer, and it is rebuilt first on every refresh, so
        // it always stays on top.
        items.add(Convo("ai", null, "Tete Kelly", null, ai, ""))
        items.addAll(dms)
        adapter.notifyDataSetChanged()
    }

    private fun open(c: Convo) {
        val i = Intent(this, ConversationActivity::class.java)
            .putExtra("type", c.type).putExtra("title", c.title)
        // Only DMs carry a peer extra, so the AI row opens ConversationActivity with just its type
        // and title.
        if (c.type == "dm") i.putExtra("peer", c.peerJid)
        startActivity(i)
    }
}
