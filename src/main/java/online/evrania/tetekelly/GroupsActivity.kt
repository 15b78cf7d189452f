/*
 * Lists the groups returned for the user's phone number and lets the user open or join each one.
 * The list is fetched on a background thread on every resume and swapped in on the main looper.
 * Joining runs the same way, then reloads the list and, on success, opens GroupChatActivity with
 * the group's id and name.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GroupsActivity : Activity() {
    private lateinit var adapter: GroupAdapter
    private val items = ArrayList<GroupRow>()
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Without registration, the user goes to onboarding and this screen closes.
        if (!Store.isRegistered(this)) { startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_groups)
        val rv = findViewById<RecyclerView>(R.id.recycler)
        adapter = GroupAdapter(items, { open(it) }, { join(it) })
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        BottomNav.setup(this, "groups")
    }
    private fun openChat(g: GroupRow) {
        startActivity(Intent(this, GroupChatActivity::class.java)
            .putExtra("groupId", g.id).putExtra("groupName", g.name))
    }
    /**
     * Each resume repeats the bottom navigation setup and fetches the groups again.
     */
    override fun onResume() { super.onResume(); BottomNav.setup(this, "groups"); load(); UpdateChecker.check(this) }

    private fun load() {
        Thread {
            val gs = try { Api.groups(Store.phone(this)) } catch (_: Exception) { return@Thread }
            // A failed fetch leaves the groups already shown.
            main.post { items.clear(); items.addAll(gs); adapter.notifyDataSetChanged() }
        }.start()
    }
    private fun join(g: GroupRow) {
        Thread {
            // Any exception counts as a failed join.
            val joined = try { Api.joinGroup(Store.phone(this), Store.name(this), g.id); true } catch (_: Exception) { false }
            // Refreshes the list, and opens the chat only once joined.
            main.post { load(); if (joined) openChat(g) else Toast.makeText(this, "Couldn't join", Toast.LENGTH_SHORT).show() }
        }.start()
    }
    /**
     * Opening a group does not join it; it goes straight to the chat.
     */
    private fun open(g: GroupRow) {
        openChat(g)
    }
}
