package vn.solvovel.remotedesk.android

import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class MainScreenTest : AppTest() {
    @Test fun showsStateSavesNewHubAndReconnects() {
        val b = Hub()
        connect()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Đã kết nối", (view(a, 0) as TextView).text)
        (view(a, 1) as TextView).text = b.url
        (view(a, 2) as TextView).text = "U"
        view(a, 3).performClick()
        assertEquals("Bearer U", b.server.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("Authorization"))

        (view(a, 1) as TextView).text = ""
        view(a, 3).performClick()
        assertNotNull((view(a, 1) as TextView).error)
        assertEquals(b.url, Config(app).speakerUrl)
        b.server.shutdown()
    }
}
