/*
 * Checks the chat list against the server: the AI chat pinned above server DMs, the Discover
 * section listing other complete profiles, and the admin-only Stats tab. Each of these is
 * re-evaluated on resume.
 */
package online.evrania.tetekelly

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ChatsTest : AppTest() {
    @Test fun aiPinnedFirstThenServerDmsAndTapOpens() {
        me("0711", "Achieng")
        member("0722", "Baraka")
        Api.sendDm("0722", "Baraka", "0711", "Habari?")
        // The AI row's preview is the last stored AI message, Karibu!, not the member's own Hi.
        Store.saveAiHistory(app, listOf(Msg("Hi", true), Msg("Karibu!", false)))
        val a = open<ChatsActivity>()
        val rows = rows(a.findViewById(R.id.recycler), 2)
        assertEquals(listOf("Tete Kelly", "Karibu!"), listOf(text(rows[0], R.id.title), text(rows[0], R.id.preview)))
        assertEquals(listOf("Baraka", "Habari?"), listOf(text(rows[1], R.id.title), text(rows[1], R.id.preview)))
        rows[1].performClick()
        val i = started()!!
        assertEquals(listOf("dm", "0722"), listOf(i.getStringExtra("type"), i.getStringExtra("peer")))
    }

    @Test fun discoverShowsCompleteMembersAndOpensProfile() {
        me("0711", "Achieng")
        member("0722", "Baraka")
        // Chebet's incomplete profile keeps her out of Discover, which leaves one card.
        member("0733", "Chebet", complete = false)
        val a = open<ChatsActivity>()
        val cards = rows(a.findViewById(R.id.discoverRecycler), 1)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.discoverSection).visibility)
        assertEquals(listOf("Baraka"), cards.map { text(it, R.id.cardName) })
        assertEquals("30 · Female · Nairobi", text(cards[0], R.id.cardMeta))
        started() // the background prompt
        cards[0].performClick()
        assertEquals("Baraka", started()!!.getStringExtra("name"))
    }

    @Test fun discoverHiddenForIncompleteProfile() {
        me("0711", "Achieng")
        member("0722", "Baraka")
        val c = Robolectric.buildActivity(ChatsActivity::class.java).setup()
        val section = c.get().findViewById<View>(R.id.discoverSection)
        waitFor { section.visibility == View.VISIBLE }
        // The empty bio leaves the member's own profile incomplete, which the test expects to hide
        // Discover on the next resume.
        Api.updateProfile("0711", "Achieng", "female", "30", "", "Nairobi")
        c.pause().resume()
        waitFor { section.visibility == View.GONE }
    }

    @Test fun statsTabShowsForAdminsOnly() {
        // This phone is expected to have admin access; switching the saved identity to 0711 should
        // then hide Stats after resume.
        me("0700000001", "Admin")
        val c = Robolectric.buildActivity(ChatsActivity::class.java).setup()
        val stats = c.get().findViewById<View>(R.id.nav_stats)
        waitFor { stats.visibility == View.VISIBLE }
        Store.saveIdentity(app, "Achieng", "0711", "female", "30")
        c.pause().resume()
        waitFor { stats.visibility == View.GONE }
    }
}
