package vn.solvovel.remotedesk.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test fun serviceStartsSpeakerThatConnectsWithTokenAndSaysHello() {
        start(level = 42)
        assertEquals("Bearer T", hub.server.takeRequest().getHeader("Authorization"))
        val hello = hub.next("hello")
        assertTrue(hello.getString("ua").startsWith("RemoteDesk Android 0.3.1 ("))
        assertEquals("[\"video\",\"picture\",\"call\"]", hello.getJSONArray("caps").toString())
        assertEquals(42, hub.next("battery").getInt("level"))
        until { speaker.state == "Đã kết nối" }
    }
}
