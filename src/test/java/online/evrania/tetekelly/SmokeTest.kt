package online.evrania.tetekelly

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SmokeTest : AppTest() {
    @Test fun onboardingShows() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertEquals("Start chatting", a.findViewById<TextView>(R.id.submitBtn).text.toString())
    }
}
