/*
 * Shared test scaffolding: Stub launches a Python HTTP server seeded from a JSON file, and AppTest
 * points Api at a fresh one before every test. AppTest then offers helpers that register members,
 * mark this device as theirs, open activities, and read started intents and dialogs. Tests run on
 * Robolectric's main looper while the app's worker threads make real HTTP calls. So waitFor
 * alternates sleeping with idling the looper until a condition holds or ten seconds pass.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/** Runs stubs/server.py on a free port, with the shipped seed changed by [change]. */
object Stub {
    /**
     * Returns the base URL once the port accepts a connection; change edits the parsed seed in
     * place before it is written to a temp file.
     */
    fun start(change: (JSONObject) -> Unit = {}): String {
        val seed = JSONObject(File("stubs/seed.json").readText()).also(change)
        val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        // Binding port 0 yields a free port number; the socket is closed at once so the server
        // process can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("python3", "stubs/server.py", "$port", file.path).inheritIO().start()
        // Each test starts its own server process, and the hook kills it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Tries up to 100 connects, 100 ms apart, about ten seconds in all, returning on the first
        // that succeeds.
        repeat(100) { try { Socket("127.0.0.1", port).close(); return "http://127.0.0.1:$port" } catch (e: Exception) { Thread.sleep(100) } }
        error("stand-in server did not start")
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh server for each test; without an announcement, no dialog covers the screen under test. */
    @Before fun startStub() { Api.base = Stub.start { it.getJSONObject("announcement").put("text", "") } }

    /** Runs the main looper until [done], while the app's worker threads talk to the server. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails the test with "timed out" once ten seconds pass without the condition holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // Idling runs callbacks posted to the main thread, such as results the worker threads
            // hand back to the UI.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Registers a member at the server; with a bio and location the profile is complete. */
    fun member(phone: String, name: String, complete: Boolean = true) {
        // Gender and age are fixed for every helper-made member.
        Api.register(name, phone, "female", "30")
        if (complete) Api.updateProfile(phone, name, "female", "30", "Loves hiking", "Nairobi")
    }

    /** Makes this device the member's, as onboarding leaves it. */
    fun me(phone: String, name: String, complete: Boolean = true) {
        member(phone, name, complete)
        // Saving the identity locally is what makes activities treat the device as registered.
        Store.saveIdentity(app, name, phone, "female", "30")
    }

    /**
     * setup drives the activity through create, start and resume and makes it visible before
     * returning it.
     */
    inline fun <reified T : Activity> open(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /**
     * nextStartedActivity consumes the intent, so each call returns the next launch in order, or
     * null when none is left.
     */
    fun started(): Intent? = shadowOf(app).nextStartedActivity

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun title(d: AlertDialog?) = d?.let { shadowOf(it).title.toString() }

    /** Lays the list out and returns its rows once [count] are there. */
    fun rows(rv: RecyclerView, count: Int): List<View> {
        // Measuring and laying out at a fixed screen size makes RecyclerView create child views;
        // without it childCount stays zero, and only rows that fit become children.
        waitFor { rv.adapter!!.itemCount >= count }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Answers the activity's image pick with a picture. */
    fun pickImage(a: Activity, bytes: ByteArray = byteArrayOf(1, 2, 3)) {
        val uri = Uri.parse("content://media/picked/1")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // The result goes to the last activity started for result, so the screen must already have
        // launched its image picker.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The stand-in's own admin calls, which the app never makes. */
    fun admin(path: String, body: JSONObject = JSONObject()) {
        // Writing a body turns the request into a POST; any status but 200 fails the check.
        val c = URL(Api.base + path).openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        check(c.responseCode == 200)
    }
}
