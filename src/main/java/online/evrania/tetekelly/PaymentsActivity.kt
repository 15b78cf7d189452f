/*
 * Shows the server's packages as one text line each and sends the member to the AI chat to pay.
 * Unregistered members are sent to onboarding first.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView

/** Pay tab: the server's packages; paying goes through the chat with Tete Kelly, where the proof is sent. */
class PaymentsActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unregistered members go to onboarding, and this screen closes before any layout is set.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_payments)
        findViewById<Button>(R.id.payBtn).setOnClickListener {
            startActivity(Intent(this, ConversationActivity::class.java)
                .putExtra("type", "ai").putExtra("title", "Tete Kelly"))
        }
        BottomNav.setup(this, "pay")
    }

    /**
     * Reloads the packages, resets the nav and runs the update check on every return to the
     * screen.
     */
    override fun onResume() { super.onResume(); BottomNav.setup(this, "pay"); load(); UpdateChecker.check(this) }

    private fun load() {
        Thread {
            val text = try {
                // A package named Gold, priced 500, for 30 days becomes "Gold — 500 · 30 days".
                // Any failure, including a missing field, replaces the whole list with one error
                // line.
                Api.packages().joinToString("\n") {
                    "${it.getString("name")} — ${it.getString("price")} · ${it.getInt("days")} days"
                }
            } catch (e: Exception) { "Couldn't load packages" }
            main.post { findViewById<TextView>(R.id.packages).text = text }
        }.start()
    }
}
