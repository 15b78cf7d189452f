/*
 * Covers the bottom navigation, the pay tab, the admin-only statistics screen, the self-update
 * prompts and the one-time announcement. Some tests start their own server with a changed seed,
 * replacing the one from AppTest, to raise the advertised version or keep the announcement text.
 */
package online.evrania.tetekelly

import android.content.DialogInterface
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class TabsTest : AppTest() {
    /**
     * The tab's label is the second child of its LinearLayout; its text colour shows whether the
     * tab is current.
     */
    private fun label(a: android.app.Activity, id: Int) =
        (a.findViewById<LinearLayout>(id).getChildAt(1) as TextView).currentTextColor

    private fun press() {
        // Clicks the dialog's positive button, then idles the looper so whatever that posts runs
        // before the next assertion.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test fun bottomNavTintsCurrentTabAndOpensOthers() {
        me("0711", "Achieng")
        val a = open<GroupsActivity>()
        assertEquals(Color.parseColor("#075E54"), label(a, R.id.nav_groups))
        assertEquals(Color.parseColor("#8696A0"), label(a, R.id.nav_chats))
        a.findViewById<View>(R.id.nav_pay).performClick()
        assertEquals(PaymentsActivity::class.java.name, started()!!.component!!.className)
        a.findViewById<View>(R.id.nav_groups).performClick()
        // Clicking the tab already shown starts nothing.
        assertNull(started())
    }

    @Test fun payTabListsPackagesAndOpensAiChat() {
        me("0711", "Achieng")
        val a = open<PaymentsActivity>()
        val list = a.findViewById<TextView>(R.id.packages)
        waitFor { list.text.isNotEmpty() }
        assertEquals("Weekly — KES 300 · 7 days\nMonthly — KES 1000 · 30 days", list.text.toString())
        a.findViewById<View>(R.id.payBtn).performClick()
        assertEquals("ai", started()!!.getStringExtra("type"))
    }

    @Test fun statsSumPerDayNewestFirstForAdminsOnly() {
        me("0700000001", "Admin")
        val stats = open<StatisticsActivity>().findViewById<TextView>(R.id.stats)
        waitFor { stats.text.isNotEmpty() }
        // Totals are grouped per day, newest day first, with profit as revenue minus expenses:
        // 1300.00 − 450.00 gives 850.00.
        assertEquals("2026-12-14\nRevenue 1300.00 · Expenses 450.00 · Profit 850.00 · 3 transactions\n\n" +
            "2026-12-13\nRevenue 1000.00 · Expenses 0.00 · Profit 1000.00 · 1 transactions", stats.text.toString())
        // Switching the stored identity to a non-admin makes the same screen show a refusal
        // instead.
        me("0711", "Achieng")
        val refused = open<StatisticsActivity>().findViewById<TextView>(R.id.stats)
        waitFor { refused.text.toString() == "Statistics are for admins only" }
    }

    @Test fun newerVersionAsksPermissionThenRefusesUnsignedDownload() {
        // Raising the seed's version makes the server advertise a newer build than the installed
        // one.
        Api.base = Stub.start { it.getJSONObject("version").put("version", 2) }
        me("0711", "Achieng")
        val a = open<CallsActivity>()
        fun updateNow() {
            // The check is re-run on each poll until the update dialog shows.
            waitFor { UpdateChecker.check(a); title(dialog()) == "Update Available 📲" }
            press()
        }
        updateNow()
        // Without install permission, confirming the update leads to a permission dialog, and
        // confirming that opens the unknown-sources settings screen.
        assertEquals("Permission Required ⚠️", title(dialog()))
        press()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()!!.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updateNow()
        // With permission granted, the download is attempted, fails, and leaves no update.apk in
        // the cache.
        waitFor { title(dialog()) == "Download Failed ❌" }
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test fun announcementShowsOnce() {
        // The default seed keeps its announcement text, unlike the server from AppTest.
        Api.base = Stub.start()
        me("0711", "Achieng")
        val a = open<GroupsActivity>()
        waitFor { title(dialog()) == "Announcement 💚" }
        press()
        val seen = dialog()
        open<GroupsActivity>()
        Thread.sleep(1000); shadowOf(android.os.Looper.getMainLooper()).idle()
        // After a second of running, the latest dialog is still the one already dismissed, so the
        // second GroupsActivity showed no new announcement.
        assertEquals(seen, dialog())
    }
}
