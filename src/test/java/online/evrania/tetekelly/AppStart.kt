/*
 * Runs the app the way a launcher would, with no assertions. It builds each activity in turn, and
 * when one finishes during start it follows the next activity that one started. The loop stops at
 * the first screen that stays open, and that screen's visible texts are printed.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the manifest's launcher activity in Robolectric (the app's host here) against the
 * server at -Dserver, follows where it leads, and prints the texts of the visible views.
 * Not part of the test run: `mvn -q test -Dtest=AppStart -Dserver=http://127.0.0.1:8080`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        // The -Dserver property overrides the address; without it, base keeps its default.
        Api.base = System.getProperty("server", Api.base)
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val c = Robolectric.buildActivity(cls, intent).create()
            screen = c.get()
            // A screen that already finished in onCreate is neither started nor shown.
            if (!screen.isFinishing) c.start().resume().visible()
            // The pause lets background requests return, and idling the main looper then runs what
            // they posted.
            Thread.sleep(1000)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            intent = if (screen.isFinishing) shadowOf(app).nextStartedActivity else null
        }
        println("== ${screen!!.javaClass.simpleName}")
        show(screen.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        // Empty text falls back to the hint, and blank results are skipped. An invisible view
        // hides its whole subtree.
        if (v is TextView) (v.text.ifEmpty { v.hint ?: "" }).let { if (it.isNotBlank()) println(it) }
        if (v is ViewGroup) (0 until v.childCount).forEach { show(v.getChildAt(it)) }
    }
}
