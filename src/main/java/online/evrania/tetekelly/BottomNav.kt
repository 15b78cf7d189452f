/*
 * Wires up the shared bottom bar on each screen. setup calls bind once per tab: the current tab's
 * icon and label get the active tint, and every other tab gets a click that brings its activity
 * forward with no animation. The stats tab is shown or hidden on every call from Store.isAdmin, so
 * calling setup again refreshes it after the admin flag changes.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Bottom navigation: Chats, Groups, Calls, Pay, Profile and admin-only Stats. Icon + label tint to active tab. */
object BottomNav {

    /**
     * Stored as hex strings and parsed with Color.parseColor on every bind.
     */
    private const val ACTIVE = "#075E54"
    private const val IDLE = "#8696A0"

    /** @param current one of "chats", "groups", "calls", "pay", "profile", "stats" */
    fun setup(a: Activity, current: String) {
        bind(a, R.id.nav_chats, "chats", current, ChatsActivity::class.java)
        bind(a, R.id.nav_groups, "groups", current, GroupsActivity::class.java)
        bind(a, R.id.nav_calls, "calls", current, CallsActivity::class.java)
        bind(a, R.id.nav_pay, "pay", current, PaymentsActivity::class.java)
        bind(a, R.id.nav_profile, "profile", current, ProfileActivity::class.java)

        // The statistics tab is admin-only, so show it only to admins.
        val statsNav = a.findViewById<LinearLayout>(R.id.nav_stats) ?: return
        if (Store.isAdmin(a)) {
            statsNav.visibility = View.VISIBLE
            bind(a, R.id.nav_stats, "stats", current, StatisticsActivity::class.java)
        } else {
            statsNav.visibility = View.GONE
        }
    }

    private fun bind(a: Activity, viewId: Int, tab: String, current: String, target: Class<*>) {
        // A missing view id is skipped, so a layout can leave out any tab.
        val item = a.findViewById<LinearLayout>(viewId) ?: return
        val active = tab == current
        val color = Color.parseColor(if (active) ACTIVE else IDLE)
        (item.getChildAt(0) as? ImageView)?.setColorFilter(color)
        (item.getChildAt(1) as? TextView)?.setTextColor(color)
        // active is captured when bind runs, so tapping the current tab does nothing until setup
        // binds again.
        item.setOnClickListener {
            if (!active) {
                val i = Intent(a, target)
                // REORDER_TO_FRONT reuses an existing instance of the target rather than stacking
                // a new one, and SINGLE_TOP avoids a duplicate when it is already on top.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(i)
                // Zero enter and exit animations make the tab switch look instant.
                a.overridePendingTransition(0, 0)
            }
        }
    }
}
