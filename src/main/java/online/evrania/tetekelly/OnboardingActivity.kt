/*
 * Collects four trimmed fields and refuses the form while any is blank. It then stores the
 * identity locally and registers on a background thread before moving to the chat list.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

/** Registering: name, phone, gender and age are saved and sent to the server, then the chat list opens. */
class OnboardingActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        findViewById<Button>(R.id.submitBtn).setOnClickListener { submit() }
    }

    private fun submit() {
        // Destructures the four trimmed texts in field order: name, phone, gender, age.
        val (name, phone, gender, age) = listOf(R.id.name, R.id.phone, R.id.gender, R.id.age)
            .map { findViewById<EditText>(it).text.toString().trim() }
        if (listOf(name, phone, gender, age).any { it.isBlank() }) {
            Toast.makeText(this, "Please fill in your name, phone, gender and age", Toast.LENGTH_SHORT).show()
            return
        }
        // Saved before the request, so the member is known on this device even if registration
        // fails.
        Store.saveIdentity(this, name, phone, gender, age)
        Thread {
            // A failed registration is ignored; the chat list opens and this screen finishes
            // either way.
            try { Api.register(name, phone, gender, age) } catch (_: Exception) {}
            main.post { startActivity(Intent(this, ChatsActivity::class.java)); finish() }
        }.start()
    }
}
