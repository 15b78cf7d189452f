/*
 * Loads each picture on its own thread and posts the bitmap back to the main thread. The view's
 * tag is used to drop results that arrive after the view was rebound.
 */
package online.evrania.tetekelly

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.URL

/** Sets a photo from a server URL or a content URI on a view, fetched off the main thread. */
object ImageLoader {
    private val main = Handler(Looper.getMainLooper())

    /** A null url leaves the placeholder (0: none). */
    fun load(view: ImageView, url: String?, placeholder: Int) {
        if (placeholder != 0) view.setImageResource(placeholder) else view.setImageDrawable(null)
        // The tag records the latest url asked for this view, and the callback only sets its
        // bitmap while the two still match.
        view.tag = url
        if (url == null) return
        Thread {
            val bmp = try {
                // Strings starting with http are fetched over the network, and anything else is
                // read as a content URI. A failed or undecodable image leaves the placeholder in
                // place.
                val input = if (url.startsWith("http")) URL(url).openStream()
                else view.context.contentResolver.openInputStream(Uri.parse(url))
                input?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) { null }
            // A recycled row may show another photo by now.
            if (bmp != null) main.post { if (view.tag == url) view.setImageBitmap(bmp) }
        }.start()
    }
}
