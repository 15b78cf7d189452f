/*
 * Fills a member profile screen from the launching Intent's string extras, then hands the member's
 * jid and name to the conversation or call screen. All work happens once in onCreate, and the
 * extras are its only input, so callers must supply them under these keys.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

/** Profile view of another member, with Message and Call actions. */
class MemberProfileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)

        // A missing jid becomes an empty string, which both buttons still forward as the peer.
        val jid    = intent.getStringExtra("jid")    ?: ""
        val name   = intent.getStringExtra("name")   ?: "Member"
        val gender = intent.getStringExtra("gender") ?: ""
        val age    = intent.getStringExtra("age")    ?: ""
        val bio    = intent.getStringExtra("bio")    ?: ""
        val loc    = intent.getStringExtra("location") ?: ""
        // Unlike the other extras, photo stays nullable and goes to ImageLoader as is.
        val photo  = intent.getStringExtra("photo")

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.name).text = name

        // Only non-blank fields are joined, so age "30", gender "female" and an empty location
        // give "30 · Female".
        val meta = mutableListOf<String>()
        if (age.isNotBlank()) meta.add(age)
        if (gender.isNotBlank()) meta.add(gender.replaceFirstChar { it.uppercase() })
        if (loc.isNotBlank()) meta.add(loc)
        findViewById<TextView>(R.id.meta).text = meta.joinToString(" · ")

        findViewById<TextView>(R.id.bio).text =
            if (bio.isNotBlank()) bio else "No bio yet."

        ImageLoader.load(findViewById(R.id.photo), photo, 0)

        findViewById<Button>(R.id.msgBtn).setOnClickListener {
            startActivity(Intent(this, ConversationActivity::class.java)
                .putExtra("type", "dm").putExtra("peer", jid).putExtra("title", name))
        }
        findViewById<Button>(R.id.callBtn).setOnClickListener {
            startActivity(Intent(this, CallActivity::class.java)
                .putExtra("peer", jid).putExtra("peerName", name).putExtra("incoming", false))
        }
    }
}
