/*
 * Keeps the member's identity, profile text, AI chat history and a few device flags in one private
 * SharedPreferences file. Every accessor reopens that file through p and returns an empty string
 * or false when a key is absent, so callers never get null. Writes use apply, which updates the
 * in-memory values at once and persists them in the background.
 */
package online.evrania.tetekelly

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Local storage for identity + onboarding prefs + AI chat history. */
object Store {
    /**
     * Name of the preferences file; changing it would leave all previously stored values
     * unreachable through these accessors.
     */
    private const val PREF = "tetekelly"
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * The elvis guard turns a stored null into an empty string.
     */
    fun name(ctx: Context) = p(ctx).getString("name", "") ?: ""
    fun phone(ctx: Context) = p(ctx).getString("phone", "") ?: ""
    fun gender(ctx: Context) = p(ctx).getString("gender", "") ?: ""
    fun age(ctx: Context) = p(ctx).getString("age", "") ?: ""
    fun bio(ctx: Context) = p(ctx).getString("bio", "") ?: ""
    fun location(ctx: Context) = p(ctx).getString("location", "") ?: ""

    /**
     * Bio and location are not required here; isProfileComplete adds the bio check, and location
     * is never checked.
     */
    fun isRegistered(ctx: Context): Boolean =
        name(ctx).isNotBlank() && phone(ctx).isNotBlank() && gender(ctx).isNotBlank() && age(ctx).isNotBlank()

    fun isProfileComplete(ctx: Context): Boolean =
        isRegistered(ctx) && bio(ctx).isNotBlank()

    /**
     * All four identity keys go through one editor, so they are applied together.
     */
    fun saveIdentity(ctx: Context, name: String, phone: String, gender: String, age: String) {
        p(ctx).edit()
            .putString("name", name).putString("phone", phone)
            .putString("gender", gender).putString("age", age).apply()
    }

    fun saveBio(ctx: Context, bio: String) = p(ctx).edit().putString("bio", bio).apply()
    fun saveLocation(ctx: Context, loc: String) = p(ctx).edit().putString("location", loc).apply()

    // ── AI chat history ──────────────────────────────────────
    fun loadAiHistory(ctx: Context): MutableList<Msg> {
        val out = mutableListOf<Msg>()
        try {
            // A missing key yields the literal "[]", which parses to an empty list.
            val arr = JSONArray(p(ctx).getString("ai_history", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Entries without ts get the current time when loaded, so their stamp changes on
                // every load.
                out.add(Msg(o.optString("text"), o.optBoolean("fromMe"), o.optLong("ts", System.currentTimeMillis())))
            }
        } catch (e: Exception) {}
        return out
    }
    fun saveAiHistory(ctx: Context, msgs: List<Msg>) {
        val arr = JSONArray()
        // Messages marked pending are left out, so only finished messages survive a restart.
        msgs.forEach { if (!it.pending) arr.put(JSONObject().put("text", it.text).put("fromMe", it.fromMe).put("ts", it.ts)) }
        p(ctx).edit().putString("ai_history", arr.toString()).apply()
    }
    // Id of the last announcement the user has seen.
    fun getLastSeenAnnouncement(ctx: Context): String = p(ctx).getString("ann_last_seen", "") ?: ""
    fun setLastSeenAnnouncement(ctx: Context, id: String) = p(ctx).edit().putString("ann_last_seen", id).apply()

    // ── One-time background-restriction prompt state ─────────
    // Tracks whether this device has already been prompted to allow background activity.
    fun bgPromptDone(ctx: Context) = p(ctx).getBoolean("bg_prompt_done", false)
    /**
     * Only ever sets true; nothing here clears the flag.
     */
    fun setBgPromptDone(ctx: Context) = p(ctx).edit().putBoolean("bg_prompt_done", true).apply()

    // Whether the OEM-specific battery settings guide has been shown.
    fun oemGuideDone(ctx: Context) = p(ctx).getBoolean("oem_guide_done", false)
    fun setOemGuideDone(ctx: Context) = p(ctx).edit().putBoolean("oem_guide_done", true).apply()

    // Push subscription endpoint of this device.
    fun pushEndpoint(ctx: Context) = p(ctx).getString("push_endpoint", "") ?: ""
    fun setPushEndpoint(ctx: Context, ep: String) = p(ctx).edit().putString("push_endpoint", ep).apply()

    // Whether this device may view the admin stats.
    fun isAdmin(ctx: Context) = p(ctx).getBoolean("is_stats_admin", false)
    /**
     * Unlike the other flags, this one can be set either way.
     */
    fun setAdmin(ctx: Context, v: Boolean) = p(ctx).edit().putBoolean("is_stats_admin", v).apply()
}
