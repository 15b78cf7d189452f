package online.evrania.tetekelly

import android.os.Looper
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Runs stubs/server.py on a free port, with the shipped seed changed by [change]. */
object Stub {
    fun start(change: (JSONObject) -> Unit = {}): String {
        val seed = JSONObject(File("stubs/seed.json").readText()).also(change)
        val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("python3", "stubs/server.py", "$port", file.path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(100) { try { Socket("127.0.0.1", port).close(); return "http://127.0.0.1:$port" } catch (e: Exception) { Thread.sleep(100) } }
        error("stand-in server did not start")
    }

    /** The shared server: no announcement, so no dialog covers the screens under test. */
    val url by lazy { start { it.getJSONObject("announcement").put("text", "") } }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before fun pointApiAtStub() { Api.base = Stub.url }

    /** Runs the main looper until [done], while the app's worker threads talk to the server. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
