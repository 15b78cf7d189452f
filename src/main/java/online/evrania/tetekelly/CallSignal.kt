/*
 * Polls the server for call events every two seconds from the first ensure on. Each fetch runs on
 * a background thread and its results are handled on the main thread. A ring starts an incoming
 * CallActivity, while the other events go to whichever screen set listener and are lost when none
 * has.
 */
package online.evrania.tetekelly

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** The app's one call-signalling loop: a ring opens CallActivity as incoming; other events go to the open call. */
object CallSignal {
    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null

    /** The open call screen's handler of (from, event). */
    var listener: ((String, String) -> Unit)? = null

    /** Starts the loop once for this app. */
    fun ensure(ctx: Context) {
        // Only a new context restarts the loop; callers pass the application context, so repeat
        // calls return here.
        if (app === ctx) return
        app = ctx
        tick(ctx)
    }

    private fun tick(ctx: Context) {
        Thread {
            // A failed poll counts as no events, and the loop keeps going.
            val events = try { Api.callEvents(Store.phone(ctx)) } catch (e: Exception) { emptyList() }
            if (events.isNotEmpty()) main.post { events.forEach { handle(ctx, it) } }
        }.start()
        // The next tick is scheduled at once rather than after the fetch ends, and only while app
        // is still this context.
        main.postDelayed({ if (app === ctx) tick(ctx) }, 2000)
    }

    private fun handle(ctx: Context, e: JSONObject) {
        val from = e.getString("from")
        // NEW_TASK is needed because ctx is the application context, not an activity.
        if (e.getString("event") == "ring") ctx.startActivity(Intent(ctx, CallActivity::class.java)
            .putExtra("peer", from).putExtra("peerName", e.getString("name")).putExtra("incoming", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        else listener?.invoke(from, e.getString("event"))
    }
}
