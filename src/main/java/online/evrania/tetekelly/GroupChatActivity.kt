/*
 * Shows one group's chat, identified by the groupId and groupName extras, and keeps it current by
 * polling. While the screen is resumed, poll runs pollOnce every three seconds on a background
 * thread, and the results are applied on the main looper. There, lastId tracks the highest
 * serverId already appended to msgs. Sending also runs off the main thread and triggers an extra
 * pollOnce, so the sent text appears without waiting for the next tick. The member list is fetched
 * on each resume and shown in a dialog that opens a profile for the chosen member.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GroupChatActivity : Activity() {
    private val msgs = ArrayList<Msg>()
    private lateinit var adapter: MessageAdapter
    private lateinit var recycler: RecyclerView
    private var groupId = 0
    private var groupName = "Group"
    private var lastId = 0L
    private var polling = false
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        if (!Store.isRegistered(this)) { finish(); return }
        setContentView(R.layout.activity_conversation)
        groupId = intent.getIntExtra("groupId", 0)
        groupName = intent.getStringExtra("groupName") ?: "Group"
        findViewById<TextView>(R.id.title).text = groupName
        findViewById<TextView>(R.id.status).text = "tap for members"
        findViewById<TextView>(R.id.avatarInitial).text = "👥"
        recycler = findViewById(R.id.recycler)
        adapter = MessageAdapter(msgs, true)
        // Stacking from the end keeps the newest messages at the bottom of the screen.
        val lm = LinearLayoutManager(this); lm.stackFromEnd = true
        recycler.layoutManager = lm; recycler.adapter = adapter
        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }
        val input = findViewById<EditText>(R.id.input)
        findViewById<ImageButton>(R.id.sendBtn).setOnClickListener {
            val t = input.text.toString().trim()
            if (t.isNotEmpty()) { input.setText(""); send(t) }
        }
        // reuse the call button as "members" for groups
        findViewById<ImageButton>(R.id.callBtn).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_tab_groups)
            setOnClickListener { showMembers() }
        }
    }

    override fun onResume() { super.onResume(); polling = true; poll(); loadMembers() }
    /**
     * Clearing the flag stops poll from rescheduling itself, and removing every queued callback
     * also drops results posted by threads that are still running.
     */
    override fun onPause() { super.onPause(); polling = false; main.removeCallbacksAndMessages(null) }

    private fun send(text: String) {
        Thread {
            try { Api.sendGroup(Store.phone(this), Store.name(this), groupId, text) } catch (_: Exception) {
                // The text goes back in the box so it isn't lost.
                main.post { findViewById<EditText>(R.id.input).setText(text); Toast.makeText(this, "Couldn't send", Toast.LENGTH_SHORT).show() }
            }
            // This runs after both success and failure, so a sent message is fetched back from the
            // server rather than added locally.
            main.post { pollOnce() }
        }.start()
    }
    private fun poll() {
        if (!polling) return
        pollOnce()
        main.postDelayed({ poll() }, 3000)
    }
    private fun pollOnce() {
        Thread {
            try {
                val list = Api.groupMessages(Store.phone(this), groupId, lastId)
                // The serverId check makes overlapping fetches harmless: with lastId 5, a reply
                // holding 6 and 7 appends both and sets lastId to 7, and a second reply holding 6
                // and 7 adds nothing.
                if (list.isNotEmpty()) main.post { list.forEach { if (it.serverId > lastId) { lastId = it.serverId; add(it) } } }
            } catch (_: Exception) {}
        }.start()
    }
    private var members = listOf<Member>()
    /**
     * A failure leaves the previous member list in place.
     */
    private fun loadMembers() { Thread { try { members = Api.groupMembers(groupId) } catch (_: Exception) {} }.start() }
    private fun showMembers() {
        if (members.isEmpty()) { Toast.makeText(this, "No members yet", Toast.LENGTH_SHORT).show(); return }
        // A member named Sam aged 30 is listed as "Sam · 30"; a blank age shows just the name.
        val names = members.map { it.name + if (it.age.isNotBlank()) " · ${it.age}" else "" }.toTypedArray()
        AlertDialog.Builder(this).setTitle("$groupName · members")
            .setItems(names) { _, i ->
                val m = members[i]
                startActivity(Intent(this, MemberProfileActivity::class.java)
                    .putExtra("jid", m.jid).putExtra("name", m.name).putExtra("gender", m.gender)
                    .putExtra("age", m.age).putExtra("bio", m.bio).putExtra("location", m.location)
                    .putExtra("photo", m.photo))
            }
            .setNegativeButton("Close", null).show()
    }
    private fun add(m: Msg) { msgs.add(m); adapter.notifyItemInserted(msgs.size - 1); recycler.scrollToPosition(msgs.size - 1) }
}
