/*
 * Checks in the background whether to offer an app update or a one-time announcement, then
 * downloads, verifies and hands an update to the system installer. check starts a thread that
 * compares a remote version number with the installed versionCode; a newer version leads to the
 * update dialog, otherwise an announcement whose id differs from the stored one is shown. The
 * checking flag stays set while a dialog posted by that thread is open, and is cleared when the
 * dialog closes or when the thread ends without posting one. Network and file work run on plain
 * threads, and every UI call goes through one main-looper Handler. A downloaded package reaches
 * the installer only if its package name and signing certificates match the installed app.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

object UpdateChecker {

    /**
     * Handler bound to the main looper, because dialogs and progress updates must run on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written from both the worker thread and the UI thread, hence volatile.
     */
    @Volatile private var checking = false
    private var dialogShowing = false

    fun check(activity: Activity) {
        // Returns at once while an earlier check or its update dialog is still active.
        if (checking || dialogShowing) return
        checking = true

        Thread {
            try {
                val res = Api.checkVersion()
                // A missing version field yields 1. For example, latest 5 with current 4 shows the
                // update dialog, while latest 4 with current 4 takes the announcement path.
                val latest = res.optInt("version", 1)
                val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode

                if (latest > current) {
                    val url     = res.optString("url", "https://updates.example/download")
                    val message = res.optString("message", "A new update for Moyo Ledger is available. Please install it to get new features!")
                    main.post { showUpdateDialog(activity, url, message) }
                    // Returning here skips the reset at the end of the thread; the posted dialog's
                    // handlers clear checking instead.
                    return@Thread
                } else {
                    val ann = Api.getAnnouncement()
                    val id  = ann.optString("id", "")
                    val txt = ann.optString("text", "")
                    // Both id and text must be non-empty; otherwise nothing is shown and the
                    // thread falls through to clear checking.
                    if (id.isNotEmpty() && txt.isNotEmpty()) {
                        val seen = Store.getLastSeenAnnouncement(activity)
                        // Only the OK button stores the id, so an announcement keeps reappearing
                        // on later checks until OK is pressed.
                        if (id != seen) {
                            main.post { showAnnouncement(activity, id, txt) }
                            return@Thread
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are ignored; the check simply ends
            }
            // Reached only when no dialog was posted, including after a caught exception.
            checking = false
        }.start()
    }

    private fun showUpdateDialog(activity: Activity, url: String, message: String) {
        // The activity may have finished while the thread was on the network; no dialog can be
        // shown on it, so the guard is released here.
        if (activity.isFinishing || activity.isDestroyed) {
            checking = false
            return
        }

        dialogShowing = true
        // Not cancelable, so only the button closes it; the dismiss listener also runs after the
        // button, so both places clear the flags.
        AlertDialog.Builder(activity)
            .setTitle("Update Available 📲")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Update Now") { _, _ ->
                dialogShowing = false
                checking = false
                downloadAndInstall(activity, url)
            }
            .setOnDismissListener {
                dialogShowing = false
                checking = false
            }
            .show()
    }

    private fun showAnnouncement(activity: Activity, id: String, text: String) {
        if (activity.isFinishing || activity.isDestroyed) {
            checking = false
            return
        }

        AlertDialog.Builder(activity)
            .setTitle("Announcement 💚")
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                Store.setLastSeenAnnouncement(activity, id)
                checking = false
            }
            .setOnDismissListener { checking = false }
            .show()
    }

    /**
     * GET_SIGNATURES and the signatures field are deprecated on newer API levels.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(activity: Activity, file: File): Boolean {
        val pm = activity.packageManager
        // A file that cannot be parsed as a package gives null and counts as a mismatch.
        val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != activity.packageName) return false
        val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        val archiveSigs = archive.signatures?.toSet().orEmpty()
        val installedSigs = installed.signatures?.toSet().orEmpty()
        // Set equality ignores certificate order; an empty archive set is rejected so two missing
        // signature lists cannot match.
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    private fun downloadAndInstall(activity: Activity, downloadUrl: String) {
        // From API 26, installing from inside the app needs the user-granted unknown-sources
        // permission; without it the user is sent to this package's settings page and no download
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                AlertDialog.Builder(activity)
                    .setTitle("Permission Required ⚠️")
                    .setMessage("Moyo Ledger needs permission to install the updated app. Please allow installing unknown apps from this source.")
                    .setPositiveButton("Go to Settings") { _, _ ->
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        intent.data = Uri.parse("package:" + activity.packageName)
                        activity.startActivity(intent)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
                return
            }
        }

        // Non-cancelable 0–100 bar, so it only goes away when the worker thread posts dismiss.
        val pd = ProgressDialog(activity).apply {
            setTitle("Downloading Update 📲")
            setMessage("Downloading the new version of Moyo Ledger...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            max = 100
            progress = 0
            show()
        }

        Thread {
            try {
                val url = URL(downloadUrl)
                val conn = url.openConnection()
                conn.connect()

                // contentLength is -1 when the server sends no length, and the progress bar then
                // stays at 0.
                val fileLength = conn.contentLength
                val input = BufferedInputStream(url.openStream(), DEFAULT_BUFFER_SIZE)

                val file = File(activity.cacheDir, "update.apk")
                // A leftover file from an earlier download is removed before writing.
                if (file.exists()) file.delete()

                val output = FileOutputStream(file)
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int

                input.use { output.use {
                    while (input.read(data).also { count = it } != -1) {
                        total += count
                        // For example, fileLength 2,000,000 and total 500,000 give
                        // (500,000*100)/2,000,000 = 25; total is a Long, so total*100 stays exact
                        // for large files.
                        if (fileLength > 0) {
                            main.post {
                                pd.progress = ((total * 100) / fileLength).toInt()
                            }
                        }
                        output.write(data, 0, count)
                    }
                } }

                // Runs after use has closed both streams, so the whole file is on disk when it is
                // checked.
                if (!isSignedLikeInstalledApp(activity, file)) {
                    file.delete()
                    throw SecurityException("Update package signature does not match the installed app")
                }

                main.post {
                    pd.dismiss()
                    try {
                        // The authority is the package name plus ".provider"; a content URI with a
                        // read grant lets the installer open a file in the app's private cache.
                        val uri = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.provider",
                            file
                        )
                        val installIntent = Intent(Intent.ACTION_VIEW)
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                        installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        activity.startActivity(installIntent)
                    } catch (e: Exception) {
                        AlertDialog.Builder(activity)
                            .setTitle("Install Failed")
                            .setMessage("Could not launch installer.")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Every failure lands here, including the SecurityException from the signature
                // check; Retry restarts the whole permission, download and verify sequence.
                main.post {
                    pd.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("Download Failed ❌")
                        .setMessage("Failed to download the update. Check your connection and try again.")
                        .setPositiveButton("Retry") { _, _ ->
                            downloadAndInstall(activity, downloadUrl)
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        }.start()
    }
}
