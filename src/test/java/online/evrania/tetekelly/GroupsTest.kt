/*
 * Drives the groups list and group chat screens against the per-test server, registering members
 * through Api first so the screens have data to load. Each test clicks views, then polls with
 * waitFor until the activity's background work lands. It checks both the rendered rows and the
 * server's state through Api.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GroupsTest : AppTest() {
    @Test fun joinJoinsAndOpensChatThenJoinedGroupOpens() {
        me("0711", "Achieng")
        val c = Robolectric.buildActivity(GroupsActivity::class.java).setup()
        val rv = c.get().findViewById<RecyclerView>(R.id.recycler)
        // rows waits until two rows are bound; the first is the group whose id, 1, and name come
        // back in the intents checked below.
        val row = rows(rv, 2)[0]
        assertEquals(listOf("Nairobi Singles", "Join"), listOf(text(row, R.id.title), text(row, R.id.joinBtn)))
        row.findViewById<Button>(R.id.joinBtn).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(1, started()!!.getIntExtra("groupId", 0))
        assertEquals(listOf("0711"), Api.groupMembers(1).map { it.jid })
        // The test relies on the pause and resume to reload the list, then polls until the first
        // row's button switches from Join to Open.
        c.pause().resume()
        waitFor { text(rows(rv, 2)[0], R.id.joinBtn) == "Open" }
        rows(rv, 2)[0].performClick()
        assertEquals("Nairobi Singles", started()!!.getStringExtra("groupName"))
    }

    @Test fun groupChatShowsSendersAndMembers() {
        me("0711", "Achieng")
        member("0722", "Baraka")
        Api.joinGroup("0711", "Achieng", 1); Api.joinGroup("0722", "Baraka", 1)
        Api.sendGroup("0722", "Baraka", 1, "Karibuni")
        val a = open<GroupChatActivity>(Intent().putExtra("groupId", 1).putExtra("groupName", "Nairobi Singles"))
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        a.findViewById<EditText>(R.id.input).setText("Asante")
        a.findViewById<View>(R.id.sendBtn).performClick()
        // Two bubbles: the received message, which shows its sender, and the one just sent, whose
        // sender label is hidden.
        val bubbles = rows(rv, 2)
        assertEquals(listOf("Baraka", "Karibuni"), listOf(text(bubbles[0], R.id.sender), text(bubbles[0], R.id.text)))
        assertEquals(View.GONE, bubbles[1].findViewById<View>(R.id.sender).visibility)
        // The click is repeated inside waitFor because the member list loads in the background,
        // and no chooser dialog shows until it has arrived.
        waitFor { a.findViewById<View>(R.id.callBtn).performClick(); dialog() != null }
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("Baraka", started()!!.getStringExtra("name"))

        // Group 2 has no members, so the call button gives a toast instead of a dialog; the fixed
        // sleep lets the member load finish first.
        val empty = open<GroupChatActivity>(Intent().putExtra("groupId", 2))
        Thread.sleep(500)
        empty.findViewById<View>(R.id.callBtn).performClick()
        assertEquals("No members yet", ShadowToast.getTextOfLatestToast())

        // With Api pointed at a local port nothing answers on, the send fails, and the input must
        // keep its text so the message is not lost.
        Api.base = "http://127.0.0.1:1"
        a.findViewById<EditText>(R.id.input).setText("Asante sana")
        a.findViewById<View>(R.id.sendBtn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Couldn't send" }
        assertEquals("Asante sana", a.findViewById<EditText>(R.id.input).text.toString())
    }
}
