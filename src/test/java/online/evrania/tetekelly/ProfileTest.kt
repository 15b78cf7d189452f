/*
 * Exercises the member profile screen, which builds everything from intent extras, and the own
 * profile screen. The own profile screen loads from the server, saves edits back and uploads a
 * picked photo. The own-profile test starts without a location so it can watch the completeness
 * hint change after saving one.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

class ProfileTest : AppTest() {
    @Test fun memberProfileShowsMetaAndActions() {
        val a = open<MemberProfileActivity>(Intent().putExtra("jid", "0722").putExtra("name", "Baraka")
            .putExtra("gender", "male").putExtra("age", "31").putExtra("location", "Kisumu"))
        // Meta joins age, capitalised gender and location with a middle dot; with no bio extra the
        // placeholder text shows.
        assertEquals("31 · Male · Kisumu", a.findViewById<TextView>(R.id.meta).text.toString())
        assertEquals("No bio yet.", a.findViewById<TextView>(R.id.bio).text.toString())
        a.findViewById<View>(R.id.msgBtn).performClick()
        // Message opens a direct chat, type dm, with the member's jid as the peer.
        assertEquals(listOf("dm", "0722"), started()!!.let { listOf(it.getStringExtra("type"), it.getStringExtra("peer")) })
        a.findViewById<View>(R.id.callBtn).performClick()
        assertEquals(CallActivity::class.java.name, started()!!.component!!.className)
    }

    @Test fun myProfileLoadsSavesAndChangesPhoto() {
        // complete = false registers without bio or location; the update right after adds a bio
        // but leaves location empty, so the hint still asks for more.
        me("0711", "Achieng", complete = false)
        Api.updateProfile("0711", "Achieng", "female", "30", "Loves hiking", "")
        val a = open<ProfileActivity>()
        val status = a.findViewById<TextView>(R.id.status)
        waitFor { status.text.toString() == "Free member — 1 free match available today" }
        assertEquals("Loves hiking", a.findViewById<EditText>(R.id.bio).text.toString())
        assertEquals("⚠️ Fill in your location and bio to unlock matches", a.findViewById<TextView>(R.id.profileHint).text.toString())

        a.findViewById<EditText>(R.id.location).setText("Mombasa")
        a.findViewById<View>(R.id.saveBtn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved" }
        assertEquals("Mombasa", Api.me("0711").member.location)
        assertEquals("✓ Profile complete — you can browse matches", a.findViewById<TextView>(R.id.profileHint).text.toString())

        // A real 4×4 PNG is encoded so the photo view ends up with a drawable; pickImage answers
        // the picker that the changePhoto click launches, so the click must come first.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.findViewById<View>(R.id.changePhoto).performClick()
        pickImage(a, png.toByteArray())
        waitFor { a.findViewById<ImageView>(R.id.photo).drawable != null }
        assertEquals("Photo updated", ShadowToast.getTextOfLatestToast())
    }
}
