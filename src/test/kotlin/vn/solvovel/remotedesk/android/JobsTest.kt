package vn.solvovel.remotedesk.android

import android.media.AudioTrack
import android.view.SurfaceView
import android.widget.ImageView
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

class JobsTest : AppTest() {
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    @Test fun refusedThenRetriedThenLost() {
        hub.refuse = 401
        start()
        until { speaker.state == "Lỗi HTTP 401" }
        hub.refuse = 0
        idleFor(3000)
        hub.next("hello")
        until { speaker.state == "Đã kết nối" }
        hub.ws!!.close(4000, null)
        until { speaker.state == "Mất kết nối (4000)" }
    }

    @Test fun playsClipThenReportsEnded() {
        clip("a1", "/clips/a.wav?x=1")
        connect()
        hub.send("""{"type":"play","id":"a1","url":"/clips/a.wav?x=1","volume":0.5}""")
        hub.next("started")
        hub.server.takeRequest()
        val get = hub.server.takeRequest()
        assertEquals("/clips/a.wav?x=1" to "Bearer T", get.path to get.getHeader("Authorization"))
        assertEquals("Đang phát", speaker.state)
        idleFor(1000)
        assertEquals("a1", hub.next("ended").getString("id"))
        until { !File(app.cacheDir, "speaker-a1").exists() }
    }

    @Test fun playErrors() {
        hub.clips["/clips/bad"] = MockResponse().setBody("?")
        connect()
        hub.send("""{"type":"play","id":"../x","url":"/clips/a"}""")
        assertEquals("id clip không hợp lệ", hub.next("error").getString("message"))
        hub.send("""{"type":"play","id":"b","url":"/clips/none"}""")
        assertTrue(hub.next("error").getString("message").contains("HTTP 404"))
        hub.send("""{"type":"play","id":"c","url":"/clips/bad"}""")
        assertEquals("c", hub.next("error").getString("id"))
        hub.send("""{"type":"play","url":"/clips/bad"}""")
        hub.send("""{"type":"play","id":"../y","url":"/clips/a"}""")
        assertEquals("../y", hub.next("error").getString("id"))
    }

    @Test fun videoPlaysOnSurfaceOrAsSoundAfter8s() {
        clip("v1", "/clips/v1"); clip("v2", "/clips/v2")
        connect()
        hub.send("""{"type":"play","id":"v1","url":"/clips/v1","kind":"video"}""")
        until { idleFor(500); speaker.state == "Đang phát" }
        hub.next("started")
        idleFor(1000)
        hub.next("ended")
        until { BirdScreen.mode == BirdScreen.Mode.NONE }

        hub.send("""{"type":"play","id":"v2","url":"/clips/v2","kind":"video"}""")
        until { BirdScreen.mode == BirdScreen.Mode.VIDEO }
        val holder = shadowOf(view(opened(), 0) as SurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        hub.next("started")
        idleFor(1000)
        hub.next("ended")
        until { BirdScreen.mode == BirdScreen.Mode.NONE }
    }

    @Test fun pictureShowsWhilePlayingButNotOverCall() {
        clip("p1", "/clips/p1"); clip("p2", "/clips/p2")
        connect()
        hub.send("""{"type":"play","id":"p1","url":"/clips/p1","picture":"data:image/png;base64,$png"}""")
        hub.next("started")
        until { BirdScreen.mode == BirdScreen.Mode.PICTURE }
        assertNotNull((view(opened(), 1) as ImageView).drawable)
        idleFor(1000)
        hub.next("ended")
        until { BirdScreen.mode == BirdScreen.Mode.NONE }

        hub.send("""{"type":"call","on":true}""")
        hub.send("""{"type":"play","id":"p2","url":"/clips/p2","picture":"$png"}""")
        hub.next("started")
        assertEquals(BirdScreen.Mode.NONE, BirdScreen.mode)
    }

    @Test fun stopDuringDownloadOrPlayback() {
        hub.clips["/clips/slow"] = MockResponse().setBody("clip").setHeadersDelay(1, TimeUnit.SECONDS)
        clip("s2", "/clips/s2")
        connect()
        hub.send("""{"type":"play","id":"s1","url":"/clips/slow"}""")
        until { speaker.state == "Đang tải…" }
        hub.send("""{"type":"stop"}""")
        until { speaker.state == "Đã kết nối" }
        hub.send("""{"type":"play","id":"s2","url":"/clips/s2","picture":"$png"}""")
        hub.next("started")
        until { BirdScreen.mode == BirdScreen.Mode.PICTURE }
        hub.send("""{"type":"stop"}""")
        until { BirdScreen.mode == BirdScreen.Mode.NONE && !File(app.cacheDir, "speaker-s2").exists() }
        assertEquals("Đã kết nối", speaker.state)
        idleFor(2000)
        hub.send("""{"type":"play","id":"../z","url":"/clips/a"}""")
        assertEquals("../z", hub.next("error").getString("id"))
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("speaker-") })
    }

    @Test fun callPlaysAudioShowsFramesAndEnds() {
        val written = mutableListOf<Int>()
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, b, _ -> written += b.size }
        connect()
        hub.send("""{"type":"call","on":true,"volume":0.7,"video":true}""")
        until { speaker.state == "Đang gọi video" && BirdScreen.mode == BirdScreen.Mode.CALL }
        val image = view(opened(), 1) as ImageView
        hub.ws!!.send(ByteArray(0).toByteString())
        hub.ws!!.send(byteArrayOf(2).toByteString())
        hub.ws!!.send(ByteArray(321) { 2 }.toByteString())
        hub.ws!!.send((byteArrayOf(1) + png.decodeBase64()!!.toByteArray()).toByteString())
        until { written == listOf(320) && image.drawable != null }
        hub.send("""{"type":"call","on":false}""")
        until { speaker.state == "Đã kết nối" && BirdScreen.mode == BirdScreen.Mode.NONE }

        hub.send("""{"type":"call","on":true,"video":true}""")
        until { BirdScreen.mode == BirdScreen.Mode.CALL }
        hub.ws!!.close(1001, null)
        until { speaker.state == "Mất kết nối (1001)" && BirdScreen.mode == BirdScreen.Mode.NONE }
    }

    @Test fun batteryOnChargerAndEveryMinute() {
        connect()
        assertEquals(false, hub.next("battery").getBoolean("charging"))
        battery(55, plugged = 1)
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_POWER_CONNECTED))
        idleFor(1000)
        val b = hub.next("battery")
        assertEquals(55 to true, b.getInt("level") to b.getBoolean("charging"))
        idleFor(60_000)
        hub.next("battery")
    }

    @Test fun noBatteryReportWithoutBattery() {
        start(level = null)
        hub.next("hello")
        idleFor(60_000)
        hub.send("""{"type":"play","id":"../b","url":"/clips/a"}""")
        assertEquals("error", hub.got.poll(10, TimeUnit.SECONDS)!!.getString("type"))
    }

    @Test fun stoppingClientClosesSocketForGood() {
        connect()
        service.destroy()
        assertEquals(1000, hub.closed.poll(10, TimeUnit.SECONDS))
        idleFor(10_000)
        assertEquals(1, hub.server.requestCount)
    }
}
