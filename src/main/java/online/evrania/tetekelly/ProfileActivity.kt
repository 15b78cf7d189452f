/*
 * Shows and edits the signed-in member's profile, and sends unregistered users to onboarding
 * first. onCreate fills the views from the values cached in Store so they appear at once. load
 * then fetches the server copy on a background thread and posts view updates back through the
 * main-thread Handler. save and the photo upload follow the same pattern: network work runs on a
 * plain Thread, and UI changes are posted to main. Server responses are written back into Store,
 * so the next launch starts from the latest known bio and location.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

class ProfileActivity : Activity() {

    /**
     * Background threads post every view change through this Handler because views may only be
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Request code that onActivityResult matches to recognise the result of the chooser started in
     * pickPhoto.
     */
    private val PICK = 301

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView, so an unregistered user never sees the profile layout;
        // the return skips the rest of onCreate after finish.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_profile)
        BottomNav.setup(this, "profile")

        findViewById<TextView>(R.id.name).text = Store.name(this)
        val gLabel = Store.gender(this).replaceFirstChar { it.uppercase() }
        // Blank parts are dropped, so age "25" with gender "female" gives "25 · Female", while an
        // empty gender gives just "25".
        findViewById<TextView>(R.id.meta).text = listOf(Store.age(this), gLabel).filter { it.isNotBlank() }.joinToString(" · ")
        // An empty name shows "?" instead of a letter.
        findViewById<TextView>(R.id.photoInitial).text = Store.name(this).firstOrNull()?.toString()?.uppercase() ?: "?"
        findViewById<EditText>(R.id.bio).setText(Store.bio(this))
        findViewById<EditText>(R.id.location).setText(Store.location(this))

        findViewById<TextView>(R.id.changePhoto).setOnClickListener { pickPhoto() }
        findViewById<ImageView>(R.id.photo).setOnClickListener { pickPhoto() }
        findViewById<Button>(R.id.saveBtn).setOnClickListener { save() }

        load()
    }

    /**
     * Repeats the nav setup on every return to the screen, not only at creation.
     */
    override fun onResume() { super.onResume(); BottomNav.setup(this, "profile"); UpdateChecker.check(this) }

    private fun load() {
        Thread {
            try {
                // Takes the first component of the result; any exception here or in the
                // daily-match call is caught, and the cached values stay on screen.
                val (me) = Api.me(Store.phone(this))
                main.post {
                    findViewById<EditText>(R.id.bio).setText(me.bio)
                    findViewById<EditText>(R.id.location).setText(me.location)
                    ImageLoader.load(findViewById<ImageView>(R.id.photo), me.photo, 0)
                    // The initial letter is cleared only when the server reports a photo;
                    // otherwise it stays visible.
                    if (me.photo != null) findViewById<TextView>(R.id.photoInitial).text = ""
                    // Caching the server values lets onCreate show them next time before the
                    // network answers.
                    Store.saveBio(this, me.bio)
                    Store.saveLocation(this, me.location)
                    val statusView = findViewById<TextView>(R.id.status)
                    val hintView = findViewById<TextView>(R.id.profileHint)
                    if (me.approved) {
                        statusView.text = "✓ Active package — you can DM & connect"
                        statusView.setTextColor(Color.parseColor("#1E8E3E"))
                    } else {
                        statusView.text = "Free member — 1 free match/day"
                        statusView.setTextColor(Color.parseColor("#B26A00"))
                    }
                    if (me.profileComplete) {
                        hintView.text = "✓ Profile complete — you can browse matches"
                        hintView.setTextColor(Color.parseColor("#1E8E3E"))
                    } else {
                        hintView.text = "⚠️ Fill in your location and bio to unlock matches"
                        hintView.setTextColor(Color.parseColor("#B26A00"))
                    }
                }
                // Check daily free match status
                val freeMatch = Api.dailyFreeMatch(Store.phone(this))
                // The Handler runs posts in order, so this one runs after the first. For
                // non-approved members it replaces the generic status with today's free-match
                // state, while approved members keep the earlier text.
                main.post {
                    val statusView = findViewById<TextView>(R.id.status)
                    if (!me.approved) {
                        if (freeMatch.remaining) {
                            statusView.text = "Free member — 1 free match available today"
                            statusView.setTextColor(Color.parseColor("#1E8E3E"))
                        } else {
                            statusView.text = "Free member — today's free match used. Pay to unlock unlimited."
                            statusView.setTextColor(Color.parseColor("#B26A00"))
                        }
                    }
                }
            } catch (e: Exception) {}
        }.start()
    }

    private fun save() {
        // Field text is read here on the main thread, before the worker starts.
        val newBio = findViewById<EditText>(R.id.bio).text.toString().trim()
        val newLoc = findViewById<EditText>(R.id.location).text.toString().trim()
        Thread {
            try {
                // Identity fields are resent from Store together with the new bio and location.
                // The values stored afterwards are the ones the server returns, not the typed
                // ones.
                val u = Api.updateProfile(Store.phone(this), Store.name(this),
                    Store.gender(this), Store.age(this), newBio, newLoc)
                Store.saveBio(this, u.bio); Store.saveLocation(this, u.location)
                main.post { findViewById<TextView>(R.id.profileHint).apply {
                    if (u.profileComplete) {
                        text = "✓ Profile complete — you can browse matches"
                        setTextColor(Color.parseColor("#1E8E3E"))
                    } else {
                        text = "⚠️ Fill in your location and bio to unlock matches"
                        setTextColor(Color.parseColor("#B26A00"))
                    }
                }; Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) { main.post { Toast.makeText(this, "Save failed", Toast.LENGTH_SHORT).show() } }
        }.start()
    }

    private fun pickPhoto() {
        val i = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
        // If the chooser cannot be started, the exception is caught and reported with a toast.
        try { startActivityForResult(Intent.createChooser(i, "Choose profile photo"), PICK) }
        catch (e: Exception) { Toast.makeText(this, "No gallery app", Toast.LENGTH_SHORT).show() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK && resultCode == RESULT_OK) {
            // A result without a data URI is ignored.
            val uri: Uri = data?.data ?: return
            Toast.makeText(this, "Uploading…", Toast.LENGTH_SHORT).show()
            Thread {
                try {
                    // The whole image is read into memory; a null stream becomes an empty array.
                    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                    val u = Api.uploadPhoto(Store.phone(this), bytes)
                    main.post {
                        ImageLoader.load(findViewById<ImageView>(R.id.photo), u.photo, 0)
                        findViewById<TextView>(R.id.photoInitial).text = ""
                        Toast.makeText(this, "Photo updated", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    main.post { Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show() }
                }
            }.start()
        }
    }
}
