package vn.solvovel.remotedesk.android

import android.content.Intent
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import vn.solvovel.remotedesk.android.BirdScreen.Mode

class SpeakerClientTest : AppTest() {
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    private fun play(id: String, path: String, more: String = "") = hub.send("""{"type":"play","id":"$id","url":"$path"$more}""")

    @Test fun refusedThenRetriedThenLost() {
        hub.refuse = 401
        start(level = null)
        until { speaker.state == "Lỗi HTTP 401" }
        hub.refuse = 0
        idleFor(3000)
        hub.next("hello")
        until { speaker.state == "Đã kết nối" }
        hub.ws!!.close(4000, null)
        until { speaker.state == "Mất kết nối (4000)" }
        hub.next("closed")
        // a new token while waiting to retry: one new connection, not two
        Config(app).speakerToken = "T2"
        speaker.restartIfChanged()
        hub.next("hello")
        idleFor(3000)
        assertNull(hub.got.poll(1, TimeUnit.SECONDS))
    }

    @Test fun playsClipThenReportsEnded() {
        clip("a1", "/clips/a.wav?x=1")
        connect()
        play("a1", "/clips/a.wav?x=1", ""","volume":0.5""")
        hub.next("started")
        hub.server.takeRequest()
        val get = hub.server.takeRequest()
        assertEquals("/clips/a.wav?x=1" to "Bearer T", get.path to get.getHeader("Authorization"))
        until { speaker.state == "Đang phát" }            // set just after "started" is sent
        idleFor(1000)
        assertEquals("a1", hub.next("ended").getString("id"))
        until { !File(app.cacheDir, "speaker-a1").exists() }
    }

    @Test fun playErrorsAndNoBatteryReportWithoutBattery() {
        hub.clips["/clips/bad"] = MockResponse().setBody("?")
        start(level = null)
        hub.next("hello")
        idleFor(60_000)
        play("../x", "/clips/a")
        assertEquals("id clip không hợp lệ", hub.next("error").getString("message"))
        play("b", "/clips/none")
        assertTrue(hub.next("error").getString("message").contains("HTTP 404"))
        play("c", "/clips/bad")
        assertEquals("c", hub.next("error").getString("id"))
        play("", "/clips/bad")
        play("../y", "/clips/a")
        assertEquals("../y", hub.next("error").getString("id"))
    }

    @Test fun videoPlaysOnSurfaceOrAsSoundAfter8s() {
        clip("v1", "/clips/v1"); clip("v2", "/clips/v2")
        connect()
        play("v1", "/clips/v1", ""","kind":"video"""")
        until { idleFor(500); speaker.state == "Đang phát" }
        hub.next("started")
        idleFor(1000)
        hub.next("ended")
        until { BirdScreen.mode == Mode.NONE }

        play("v2", "/clips/v2", ""","kind":"video"""")
        until { BirdScreen.mode == Mode.VIDEO }
        val holder = shadowOf(view(opened(), 0) as SurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        hub.next("started")
        idleFor(1000)
        hub.next("ended")
        until { BirdScreen.mode == Mode.NONE }
    }

    @Test fun pictureShowsWhilePlayingButNotOverCall() {
        clip("p1", "/clips/p1"); clip("p2", "/clips/p2")
        connect()
        play("p1", "/clips/p1", ""","picture":"data:image/png;base64,$png"""")
        hub.next("started")
        until { BirdScreen.mode == Mode.PICTURE }
        assertNotNull((view(opened(), 1) as ImageView).drawable)
        idleFor(1000)
        hub.next("ended")
        until { BirdScreen.mode == Mode.NONE }

        hub.send("""{"type":"call","on":true}""")
        play("p2", "/clips/p2", ""","picture":"$png"""")
        hub.next("started")
        assertEquals(Mode.NONE, BirdScreen.mode)
    }

    @Test fun stopDuringDownloadOrPlayback() {
        hub.clips["/clips/slow"] = MockResponse().setBody("clip").setHeadersDelay(1, TimeUnit.SECONDS)
        clip("s2", "/clips/s2")
        connect()
        play("s1", "/clips/slow")
        until { speaker.state == "Đang tải…" }
        hub.send("""{"type":"stop"}""")
        until { speaker.state == "Đã kết nối" }
        play("s2", "/clips/s2", ""","picture":"$png"""")
        hub.next("started")
        until { BirdScreen.mode == Mode.PICTURE }
        hub.send("""{"type":"stop"}""")
        until { BirdScreen.mode == Mode.NONE && speaker.state == "Đã kết nối" }
        idleFor(2000)
        play("../z", "/clips/a")
        hub.next("error")
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("speaker-") })
    }

    @Test fun callPlaysAudioShowsFramesAndEnds() {
        val written = mutableListOf<Int>()
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, b, _ -> written += b.size }
        connect()
        hub.send("""{"type":"call","on":true,"volume":0.7,"video":true}""")
        until { speaker.state == "Đang gọi video" && BirdScreen.mode == Mode.CALL }
        val image = view(opened(), 1) as ImageView
        hub.ws!!.send(ByteArray(0).toByteString())
        hub.ws!!.send(byteArrayOf(2).toByteString())
        hub.ws!!.send(ByteArray(321) { 2 }.toByteString())
        hub.ws!!.send((byteArrayOf(1) + png.decodeBase64()!!.toByteArray()).toByteString())
        until { written == listOf(320) && image.drawable != null }
        hub.send("""{"type":"call","on":false}""")
        until { speaker.state == "Đã kết nối" && BirdScreen.mode == Mode.NONE }

        hub.send("""{"type":"call","on":true,"video":true}""")
        until { BirdScreen.mode == Mode.CALL }
        hub.ws!!.close(1001, null)
        until { speaker.state == "Mất kết nối (1001)" && BirdScreen.mode == Mode.NONE }
    }

    @Test fun batteryOnChargerAndEveryMinute() {
        connect()
        battery(55, plugged = 1)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idleFor(900)
        assertNull(hub.got.poll(300, TimeUnit.MILLISECONDS))
        idleFor(100)
        val b = hub.next("battery")
        assertEquals(55 to true, b.getInt("level") to b.getBoolean("charging"))
        idleFor(60_000)
        hub.next("battery")
    }

    @Test fun stoppingClientClosesSocketForGood() {
        connect()
        service.destroy()
        assertEquals(1000, hub.next("closed").getInt("code"))
        idleFor(10_000)
        assertEquals(1, hub.server.requestCount)
    }
}
