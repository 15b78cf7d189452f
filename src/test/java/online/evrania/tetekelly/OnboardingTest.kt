/*
 * Checks first-run registration: the launcher redirects an unregistered device to
 * OnboardingActivity. A complete form registers the member at the server and opens the chat list,
 * while a form with a blank field is refused with a toast and nothing is stored.
 */
package online.evrania.tetekelly

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class OnboardingTest : AppTest() {
    /**
     * Fields are filled in the fixed order name, phone, gender, age; zip stops at the shorter
     * list, so fewer values leave the later fields untouched.
     */
    private fun fill(a: OnboardingActivity, vararg values: String) =
        listOf(R.id.name, R.id.phone, R.id.gender, R.id.age).zip(values).forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }

    @Test fun newInstallRegistersAndOpensChatList() {
        // Unregistered, the launcher finishes in onCreate, so Android starts nothing more of it.
        org.robolectric.Robolectric.buildActivity(ChatsActivity::class.java).create()
        assertEquals(OnboardingActivity::class.java.name, started()!!.component!!.className)
        val a = open<OnboardingActivity>()
        fill(a, "Wanjiru", "0712345678", "female", "29")
        a.findViewById<android.view.View>(R.id.submitBtn).performClick()
        waitFor { a.isFinishing }
        assertEquals(ChatsActivity::class.java.name, started()!!.component!!.className)
        assertEquals("Wanjiru", Api.me("0712345678").member.name)
        val chats = open<ChatsActivity>()
        // A freshly registered member's chat list already holds one row, titled Tete Kelly.
        assertEquals("Tete Kelly", text(rows(chats.findViewById(R.id.recycler), 1)[0], R.id.title))
    }

    @Test fun blankFieldIsRefusedAndNothingSaved() {
        val a = open<OnboardingActivity>()
        // A gender of a single space counts as blank, so the input is checked after trimming.
        fill(a, "Wanjiru", "0712345678", " ", "29")
        a.findViewById<android.view.View>(R.id.submitBtn).performClick()
        assertEquals("Please fill in your name, phone, gender and age", ShadowToast.getTextOfLatestToast())
        assertFalse(Store.isRegistered(app))
        assertEquals("", Store.name(app))
        // No activity was launched, so started() finds nothing queued.
        assertNull(started())
    }
}
