/*
 * Runs one chat screen in either AI mode or direct-message mode, chosen by the "type" extra. Typed
 * text and picked images go through send and sendImage, which branch on mode. Network calls run on
 * background threads and post their results back through the main-thread Handler, so only the main
 * thread changes msgs and the adapter. AI mode loads its history from Store once and saves it
 * after every change. DM mode saves nothing and instead polls the server every 3 seconds while the
 * screen is resumed, using lastId as a cursor.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ConversationActivity : Activity() {

    /**
     * Backing list shared with the adapter. Every change is followed by a matching notify call on
     * the main thread.
     */
    private val msgs = ArrayList<Msg>()
    private lateinit var adapter: MessageAdapter
    private lateinit var recycler: RecyclerView
    private lateinit var input: EditText
    private lateinit var status: TextView
    /**
     * Background threads post UI updates through this handler. Its queue also carries the DM poll
     * loop, so clearing it in onPause cancels pending updates and the next poll.
     */
    private val main = Handler(Looper.getMainLooper())

    private var mode = "ai"           // ai | dm
    private var peer = ""             // other user (DM)
    private var peerName = "Tete Kelly"
    /**
     * Highest serverId seen so far. It is sent as the fetch cursor, and fetched messages at or
     * below it are skipped. For example, with lastId 5 and fetched ids 5, 6 and 7, only 6 and 7
     * are added and lastId becomes 7.
     */
    private var lastId = 0L
    /**
     * Checked by pollDm before each tick; set on resume and cleared on pause.
     */
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unregistered users are sent to onboarding. The return comes before setContentView, so
        // none of the lateinit views are set on this path.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_conversation)

        mode = intent.getStringExtra("type") ?: "ai"
        peer = intent.getStringExtra("peer") ?: ""
        // An explicit title wins; otherwise the fallback depends on mode.
        peerName = intent.getStringExtra("title") ?: if (mode == "ai") "Tete Kelly" else "Chat"

        findViewById<TextView>(R.id.title).text = peerName
        status = findViewById(R.id.status)
        input = findViewById(R.id.input)
        recycler = findViewById(R.id.recycler)

        adapter = MessageAdapter(msgs)
        // stackFromEnd keeps a short conversation pinned to the bottom like a chat log.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recycler.adapter = adapter

        // Shows "TK" in AI mode, otherwise the uppercased first character of peerName, or "?" if
        // the name is empty. For example, "amina" gives "A".
        findViewById<TextView>(R.id.avatarInitial).text =
            if (mode == "ai") "TK" else peerName.firstOrNull()?.toString()?.uppercase() ?: "?"

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }

        // Attach button — pick an image to send.
        findViewById<ImageButton>(R.id.attachBtn).setOnClickListener { pickImage() }

        findViewById<ImageButton>(R.id.sendBtn).setOnClickListener {
            val t = input.text.toString().trim()
            // Whitespace-only input is ignored. The field is cleared before the send starts.
            if (t.isNotEmpty()) { input.setText(""); send(t) }
        }

        // Call button (DM only).
        val callBtn = findViewById<ImageButton>(R.id.callBtn)
        // The call button is shown and wired only for direct messages.
        if (mode == "dm") {
            callBtn.visibility = android.view.View.VISIBLE
            callBtn.setOnClickListener {
                startActivity(
                    Intent(this, CallActivity::class.java)
                        .putExtra("peer", peer)
                        .putExtra("peerName", peerName)
                        .putExtra("incoming", false)
                )
            }
        }

        if (mode == "ai") {
            // Only AI history is loaded here; DM messages arrive solely through polling.
            msgs.addAll(Store.loadAiHistory(this)); adapter.notifyDataSetChanged(); scrollEnd()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume restarts the loop. onPause removed any queued tick, so only one loop runs at
        // a time.
        if (mode == "dm") { polling = true; pollDm() }
    }

    override fun onPause() { super.onPause(); polling = false; main.removeCallbacksAndMessages(null) }

    // ── Attach an image ─────────────────────────────────────────
    private fun pickImage() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, REQ_IMAGE)
    }

    @Deprecated("Deprecated")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, and cancelled picks, are ignored.
        if (requestCode != REQ_IMAGE || resultCode != Activity.RESULT_OK) return
        val uri: Uri = data?.data ?: return
        try {
            // Reads the whole image into memory. A null stream returns silently, while read errors
            // fall through to the toast.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            sendImage(bytes, uri.toString())
        } catch (_: Exception) {
            toast("Couldn't read image")
        }
    }

    /** Send an image in the active chat (AI or DM). */
    private fun sendImage(bytes: ByteArray, localUri: String) {
        if (mode == "ai") sendAiImage(bytes, localUri) else sendDmImage(bytes, localUri)
    }

    private fun sendAiImage(bytes: ByteArray, localUri: String) {
        // The picked image appears and is saved at once, before the upload finishes. Each string
        // the upload returns becomes a separate incoming message.
        add(Msg("", true, imageUri = localUri))
        persistAi()
        setTyping(true)
        // Name and phone are read on the main thread before the worker starts.
        val name = Store.name(this)
        val phone = Store.phone(this)
        Thread {
            try {
                val r = Api.uploadProof(name, phone, bytes)
                main.post {
                    setTyping(false)
                    for (t in r) add(Msg(t, false))
                    persistAi()
                }
            } catch (e: Exception) {
                main.post {
                    setTyping(false)
                    add(Msg("Couldn't send image. Try again.", false))
                    persistAi()
                }
            }
        }.start()
    }

    /**
     * The image is added to the list locally but, unlike AI chat, never persisted. Once sent, the
     * server's copy that pollDmOnce fetches takes its place.
     */
    private fun sendDmImage(bytes: ByteArray, localUri: String) {
        val local = Msg("", true, imageUri = localUri)
        add(local)
        val phone = Store.phone(this)
        Thread {
            try {
                Api.sendDmImage(phone, peer, bytes)
                // Removes the local placeholder and notifies that same index, then fetches once so
                // the server's copy shows up.
                main.post { val i = msgs.indexOf(local); msgs.removeAt(i); adapter.notifyItemRemoved(i); pollDmOnce() }
            } catch (e: Exception) { main.post { toast("Couldn't send image") } }
        }.start()
    }

    // ── send ────────────────────────────────────────────────────
    private fun send(text: String) {
        if (mode == "ai") sendAi(text) else sendDm(text)
    }

    private fun sendAi(text: String) {
        add(Msg(text, true)); persistAi(); setTyping(true)
        Thread {
            try {
                val r = Api.chat(Store.name(this), Store.phone(this), text)
                main.post {
                    setTyping(false)
                    for (t in r) add(Msg(t, false))
                    persistAi()
                }
            } catch (e: Exception) {
                // On failure, a warning is added as an incoming message and saved into AI history
                // like any reply.
                main.post { setTyping(false); add(Msg("⚠️ Couldn't reach Tete Kelly. Try again.", false)); persistAi() }
            }
        }.start()
    }

    /**
     * Outgoing DM text is not added locally; it appears only when pollDmOnce fetches it after a
     * successful send.
     */
    private fun sendDm(text: String) {
        Thread {
            val res = Api.sendDm(Store.phone(this), Store.name(this), peer, text)
            main.post {
                // Known error codes open dialogs that lead to the profile, payment or AI screens,
                // and any other failure shows a toast.
                if (res.ok) pollDmOnce()
                else when (res.errorCode) {
                    "profile_incomplete" -> showProfileIncomplete(res.message)
                    "free_match_used" -> showFreeMatchUsed(res.message)
                    "pay_to_connect" -> showPayToConnect(res.message)
                    else -> toast("Couldn't send")
                }
            }
        }.start()
    }

    private fun showProfileIncomplete(message: String?) {
        // A non-blank server message is shown; otherwise this default text is used.
        val m = if (!message.isNullOrBlank()) message
        else "Please update your profile with your gender, age, location and a short bio before messaging."
        android.app.AlertDialog.Builder(this)
            .setTitle("Complete Your Profile")
            .setMessage(m)
            .setPositiveButton("Edit Profile") { _, _ ->
                startActivity(Intent(this, ProfileActivity::class.java))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun showFreeMatchUsed(message: String?) {
        val m = if (!message.isNullOrBlank()) message
        else "You have used your free match for today. Please pay to unlock unlimited matches."
        android.app.AlertDialog.Builder(this)
            .setTitle("Free Match Used")
            .setMessage(m)
            .setPositiveButton("View Packages") { _, _ ->
                startActivity(Intent(this, PaymentsActivity::class.java))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * Offers two ways forward: a new AI-mode conversation on top of this one, or the packages
     * screen.
     */
    private fun showPayToConnect(message: String?) {
        val m = if (!message.isNullOrBlank()) message
        else "You need an active package to chat privately. Chat with Tete Kelly to unlock."
        android.app.AlertDialog.Builder(this)
            .setTitle("Connect with $peerName")
            .setMessage(m)
            .setPositiveButton("Chat with Tete Kelly") { _, _ ->
                startActivity(
                    Intent(this, ConversationActivity::class.java)
                        .putExtra("type", "ai")
                        .putExtra("title", "Tete Kelly")
                )
            }
            .setNegativeButton("View Packages") { _, _ ->
                startActivity(Intent(this, PaymentsActivity::class.java))
            }
            .show()
    }

    // ── DM polling ──────────────────────────────────────────────
    private fun pollDm() {
        // Each tick fetches once and schedules the next one 3000 ms later, whatever the fetch
        // returns. The loop ends when polling is false or the queue is cleared.
        if (!polling) return
        pollDmOnce()
        main.postDelayed({ pollDm() }, 3000)
    }

    private fun pollDmOnce() {
        Thread {
            try {
                // Errors are swallowed, so the next tick simply tries again.
                val fresh = Api.dmMessages(Store.phone(this), peer, lastId)
                if (fresh.isNotEmpty()) main.post {
                    // Skipping ids at or below lastId keeps overlapping fetches, such as a
                    // send-triggered fetch and a timed one, from adding duplicates.
                    for (m in fresh) if (m.serverId > lastId) { lastId = m.serverId; add(m) }
                }
            } catch (_: Exception) {}
        }.start()
    }

    // ── helpers ─────────────────────────────────────────────────
    private fun add(m: Msg) { msgs.add(m); adapter.notifyItemInserted(msgs.size - 1); scrollEnd() }
    private fun setTyping(on: Boolean) { status.text = if (on) "typing…" else "online" }
    /**
     * Guarded so an empty list is never scrolled to position -1.
     */
    private fun scrollEnd() { if (msgs.isNotEmpty()) recycler.scrollToPosition(msgs.size - 1) }
    /**
     * Does nothing in DM mode, so direct messages are never written to local storage.
     */
    private fun persistAi() { if (mode == "ai") Store.saveAiHistory(this, msgs) }
    private fun toast(t: String) { Toast.makeText(this, t, Toast.LENGTH_SHORT).show() }

    companion object {
        /**
         * Matched in onActivityResult to recognise the image picker's result.
         */
        private const val REQ_IMAGE = 1001
    }
}
