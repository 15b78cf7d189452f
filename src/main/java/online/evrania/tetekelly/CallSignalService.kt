/*
 * A started, unbound service whose only job is to keep the CallSignal loop alive in the app
 * process. Its companion starts it and makes a one-time battery-optimisation request.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings

/** Keeps CallSignal running while the app is in the background. */
class CallSignalService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CallSignal.ensure(applicationContext)
        // START_STICKY asks the system to recreate the service after killing it, which runs ensure
        // again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Starts the service, and asks once to let the app run in the background. */
        fun ensureBackgroundDelivery(a: Activity) {
            a.startService(Intent(a, CallSignalService::class.java))
            if (Store.bgPromptDone(a)) return
            // The flag is saved before the check, so the request happens at most once, even when
            // the app is already exempt or the settings screen cannot be opened.
            Store.setBgPromptDone(a)
            val pm = a.getSystemService(PowerManager::class.java)
            if (!pm.isIgnoringBatteryOptimizations(a.packageName)) try {
                a.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + a.packageName)))
            } catch (_: Exception) {}
        }
    }
}
