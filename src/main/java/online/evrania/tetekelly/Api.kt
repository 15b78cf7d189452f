/*
 * Wraps every server call in a typed Kotlin function. Each builds a JSON body, almost always
 * starting from the member's phone through user, and sends it through post. The reply becomes
 * Member, Msg, Convo, TxRow or GroupRow values, or raw JSONObjects where callers read the fields
 * themselves. Because post is the single network path, its timeouts, its status rule and the Error
 * type apply to every call. All calls block on the network, so the screens run them on their own
 * threads. base is read on each call, so changing it redirects every later request.
 */
package online.evrania.tetekelly

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** The app's server: each call posts JSON to one path and reads JSON back. */
object Api {
    /** The server's address; the start and the tests point it at the server they run. */
    var base = "http://127.0.0.1:8080"

    /** A refusal from the server, with its error code. */
    class Error(val code: String, message: String) : IOException(message)
    /**
     * The result of sendDm. errorCode and message are filled only when the server refused with an
     * error body, and both stay null when the request failed for any other reason.
     */
    data class SendResult(val ok: Boolean, val errorCode: String? = null, val message: String? = null)
    data class Me(val member: Member)
    data class FreeMatch(val remaining: Boolean)

    /**
     * Opens a new connection per call, writes the body and reads the whole reply as one JSON
     * object. Any status below 400 counts as success. From 400 on, the error stream is parsed
     * instead and its error and message fields become an Error, so a 403 carrying {error: x}
     * throws Error with code x.
     */
    private fun post(path: String, body: JSONObject = JSONObject()): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        /**
         * Ten seconds to connect and thirty to read the reply.
         */
        c.connectTimeout = 10_000; c.readTimeout = 30_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val ok = c.responseCode < 400
        val res = JSONObject((if (ok) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
        if (!ok) throw Error(res.optString("error"), res.optString("message"))
        return res
    }

    /**
     * Every per-member request carries the caller's phone under phone, and the other fields are
     * added onto this object.
     */
    private fun user(phone: String) = JSONObject().put("phone", phone)
    /**
     * Images travel as standard Base64 text inside the JSON body.
     */
    private fun image(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    /**
     * Turns a JSON array of objects into a list in index order; an element that is not an object
     * throws.
     */
    private fun <T> JSONArray.map(f: (JSONObject) -> T) = (0 until length()).map { f(getJSONObject(it)) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
    /**
     * optString gives an empty string for a missing key, so an absent field and a blank one both
     * become null, which the screens treat as no picture.
     */
    private fun JSONObject.url(key: String) = optString(key).ifEmpty { null }

    /**
     * Every member field except photo is required; a missing one throws JSONException out of the
     * calling function.
     */
    private fun member(o: JSONObject) = Member(
        o.getString("phone"), o.getString("name"), o.getString("gender"), o.getString("age"),
        o.getString("bio"), o.getString("location"), o.url("photo"), o.getBoolean("approved"),
        profileComplete = o.getBoolean("profileComplete"))

    /**
     * fromMe compares the message's from with the phone of the member who asked. The same message
     * is therefore mine in one member's list and not in the other's.
     */
    private fun msg(o: JSONObject, phone: String) = Msg(o.getString("text"), o.getString("from") == phone,
        o.getLong("ts"), o.url("image"), o.getLong("id"), sender = o.getString("name"))

    fun register(name: String, phone: String, gender: String, age: String) {
        post("/register", user(phone).put("name", name).put("gender", gender).put("age", age))
    }

    fun me(phone: String) = Me(member(post("/me", user(phone)).getJSONObject("member")))

    fun updateProfile(phone: String, name: String, gender: String, age: String, bio: String, location: String) =
        member(post("/profile", user(phone).put("name", name).put("gender", gender).put("age", age)
            .put("bio", bio).put("location", location)).getJSONObject("member"))

    fun uploadPhoto(phone: String, bytes: ByteArray) =
        member(post("/photo", user(phone).put("image", image(bytes))).getJSONObject("member"))

    fun dailyFreeMatch(phone: String) = FreeMatch(post("/free-match", user(phone)).getBoolean("remaining"))

    fun discover(phone: String) = post("/discover", user(phone)).getJSONArray("members").map(::member)

    fun statsAccess(phone: String) = post("/stats/access", user(phone)).getBoolean("admin")

    fun transactions(phone: String) = post("/stats/transactions", user(phone)).getJSONArray("transactions").map {
        TxRow(it.getInt("id"), it.getString("type"), it.getString("clientName"), it.getString("category"),
            it.getDouble("amount"), it.getString("description"), it.getString("session"), it.getString("date"))
    }

    /**
     * Returns the raw package objects; callers read name, price and days themselves.
     */
    fun packages() = post("/packages").getJSONArray("packages").map { it }

    fun chat(name: String, phone: String, text: String) =
        post("/chat", user(phone).put("name", name).put("text", text)).getJSONArray("replies").strings()

    fun uploadProof(name: String, phone: String, bytes: ByteArray) =
        post("/proof", user(phone).put("name", name).put("image", image(bytes))).getJSONArray("replies").strings()

    fun dms(phone: String) = post("/dms", user(phone)).getJSONArray("dms").map {
        Convo("dm", it.getString("peer"), it.getString("name"), it.url("photo"), it.getString("preview"), it.getString("time"))
    }

    /** Never throws: a refusal or failure comes back with ok = false. */
    fun sendDm(phone: String, name: String, peer: String, text: String): SendResult = try {
        // Reaching SendResult(true) only means post returned without throwing. A server Error
        // keeps its code and message for the caller, while any other exception, such as a
        // connection failure, gives ok = false with both left null.
        post("/dm/send", user(phone).put("name", name).put("peer", peer).put("text", text)); SendResult(true)
    } catch (e: Error) { SendResult(false, e.code, e.message) } catch (e: Exception) { SendResult(false) }

    fun sendDmImage(phone: String, peer: String, bytes: ByteArray) {
        // Uses the same path as sendDm but sends no name, and unlike sendDm it lets failures reach
        // the caller.
        post("/dm/send", user(phone).put("peer", peer).put("image", image(bytes)))
    }

    /**
     * Sends afterId as after, together with the peer. Each returned message is parsed with this
     * member's phone, so fromMe is set from their side.
     */
    fun dmMessages(phone: String, peer: String, afterId: Long) =
        post("/dm/messages", user(phone).put("peer", peer).put("after", afterId)).getJSONArray("messages").map { msg(it, phone) }

    fun groups(phone: String) = post("/groups", user(phone)).getJSONArray("groups").map {
        GroupRow(it.getInt("id"), it.getString("name"), it.getBoolean("joined"))
    }

    fun joinGroup(phone: String, name: String, groupId: Int) {
        post("/groups/join", user(phone).put("name", name).put("group", groupId))
    }

    fun sendGroup(phone: String, name: String, groupId: Int, text: String) {
        post("/groups/send", user(phone).put("name", name).put("group", groupId).put("text", text))
    }

    fun groupMessages(phone: String, groupId: Int, afterId: Long) =
        post("/groups/messages", user(phone).put("group", groupId).put("after", afterId)).getJSONArray("messages").map { msg(it, phone) }

    /**
     * The only group call that sends no phone: the body holds just the group id.
     */
    fun groupMembers(groupId: Int) = post("/groups/members", JSONObject().put("group", groupId)).getJSONArray("members").map(::member)

    /** event: ring, accept, decline or hangup, for the peer's signal loop. */
    fun callSignal(phone: String, name: String, peer: String, event: String) {
        post("/call", user(phone).put("name", name).put("peer", peer).put("event", event))
    }

    /** The call events sent to this member since the last poll. */
    fun callEvents(phone: String) = post("/call/poll", user(phone)).getJSONArray("events").map { it }

    /**
     * Both this and getAnnouncement return the server's reply object unchanged.
     */
    fun checkVersion() = post("/version")

    fun getAnnouncement() = post("/announcement")
}
