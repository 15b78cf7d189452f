/*
 * Drives ConversationActivity in both of its modes against the server. The AI chat keeps its
 * history in Store, while DMs poll the server for new messages. The base address is pointed at an
 * unused port to force network failures.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ConversationTest : AppTest() {
    /**
     * Opens a conversation of the given type; peer stays empty for the AI chat.
     */
    private fun chat(type: String, peer: String = "") =
        open<ConversationActivity>(Intent().putExtra("type", type).putExtra("peer", peer).putExtra("title", "Peer"))

    private fun send(a: ConversationActivity, text: String) {
        a.findViewById<EditText>(R.id.input).setText(text)
        a.findViewById<View>(R.id.sendBtn).performClick()
    }

    /**
     * The number of bubbles currently in the adapter.
     */
    private fun count(a: ConversationActivity) = a.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount

    @Test fun aiRepliesAndKeepsHistory() {
        me("0711", "Achieng")
        val a = chat("ai")
        // Input made only of whitespace adds no bubble.
        send(a, "   ")
        assertEquals(0, count(a))
        send(a, "Hello there")
        waitFor { count(a) == 2 }
        assertEquals("Hi Achieng! You said: \"Hello there\". Tell me more.", Store.loadAiHistory(app)[1].text)
        // A fresh AI chat screen reloads both messages from the stored history.
        assertEquals(2, count(chat("ai")))
    }

    @Test fun aiFailureAddsWarning() {
        me("0711", "Achieng")
        // Nothing listens on port 1, so the request fails and a warning is stored as the reply.
        Api.base = "http://127.0.0.1:1"
        send(chat("ai"), "Hello")
        waitFor { Store.loadAiHistory(app).size == 2 }
        assertEquals("⚠️ Couldn't reach Tete Kelly. Try again.", Store.loadAiHistory(app)[1].text)
    }

    @Test fun paymentProofImageGetsReply() {
        me("0711", "Achieng")
        val a = chat("ai")
        a.findViewById<View>(R.id.attachBtn).performClick()
        pickImage(a)
        waitFor { count(a) == 2 }
        // The reply names the size of the picked image, 3 bytes.
        assertEquals("Thanks Achieng, your payment proof (3 bytes) is in. An admin will review it.", Store.loadAiHistory(app)[1].text)
    }

    @Test fun dmArrivesByPollingOnce() {
        me("0711", "Achieng")
        member("0722", "Baraka")
        val a = chat("dm", "0722")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.callBtn).visibility)
        send(a, "Habari")
        waitFor { count(a) == 1 }
        Api.sendDm("0722", "Baraka", "0711", "Poa")
        // Three seconds let the DM poll run and bring in Baraka's reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { count(a) == 2 }
        // A second poll round must not add the same message again, so the count stays 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, count(a))
    }

    @Test fun dmRefusalsOpenTheirDialogs() {
        // The refusals come in order. First, an incomplete own profile. Then a second peer on the
        // same day, once the free match is used. Then the first peer again after the server day
        // advances. Last, no connection, which shows only a toast.
        me("0711", "Achieng", complete = false)
        member("0722", "Baraka"); member("0733", "Chebet")
        fun refusal(peer: String): String? {
            val before = dialog()
            send(chat("dm", peer), "Hi")
            // dialog() is compared by identity to wait for a newly shown dialog.
            waitFor { dialog() !== before }
            return title(dialog())
        }
        assertEquals("Complete Your Profile", refusal("0722"))
        member("0711", "Achieng")
        val a = chat("dm", "0722")
        send(a, "Hi")
        waitFor { count(a) == 1 }
        assertEquals("Free Match Used", refusal("0733"))
        admin("/admin/next-day")
        assertEquals("Connect with Peer", refusal("0722"))
        Api.base = "http://127.0.0.1:1"
        send(chat("dm", "0722"), "Hi")
        waitFor { ShadowToast.getTextOfLatestToast() == "Couldn't send" }
    }

    @Test fun dmImageIsSentAndShown() {
        me("0711", "Achieng")
        member("0722", "Baraka")
        val a = chat("dm", "0722")
        a.findViewById<View>(R.id.attachBtn).performClick()
        pickImage(a)
        // Waits until the server holds an image message on the peer's side, then lets the poll
        // run. The sender's own chat must then show exactly one bubble with the photo visible.
        waitFor { Api.dmMessages("0722", "0711", 0).any { it.imageUri != null } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, count(a))
        val bubble = rows(a.findViewById(R.id.recycler), 1)[0]
        assertEquals(View.VISIBLE, bubble.findViewById<View>(R.id.photo).visibility)
    }
}
