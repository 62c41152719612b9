package vn.solvovel.remotedesk.android

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.ViewGroup
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** Hub giả (MockWebServer: /speaker là WebSocket, còn lại là clip) và app chạy như khi hệ thống bật dịch vụ. */
class Hub : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val url = "ws://${server.hostName}:${server.port}/speaker"
    val got = LinkedBlockingQueue<JSONObject>()
    val clips = mutableMapOf<String, MockResponse>()
    @Volatile var refuse = 0                       // mã HTTP cho lần nối tới; 0 = nhận
    @Volatile var ws: WebSocket? = null

    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path == "/speaker") {
            if (refuse != 0) MockResponse().setResponseCode(refuse)
            else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null); got += JSONObject().put("type", "closed").put("code", code)
                }
            })
        } else clips[request.path] ?: MockResponse().setResponseCode(404)

    /** khung kế tiếp loa gửi, phải có type này */
    fun next(type: String): JSONObject =
        (got.poll(10, TimeUnit.SECONDS) ?: error("hub không nhận được $type")).also { assertEquals(type, it.getString("type")) }

    fun send(json: String) = ws!!.send(json)
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    val hub = Hub()
    lateinit var service: ServiceController<AgentService>
    val speaker get() = service.get().speaker!!

    fun battery(level: Int, plugged: Int = 0) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

    /** hệ thống bật AgentService, Config trỏ tới hub */
    fun start(level: Int? = 80) {
        Config(app).apply { speakerUrl = hub.url; speakerToken = "T" }
        level?.let { battery(it) }
        service = Robolectric.buildService(AgentService::class.java).create()
    }

    fun connect() { start(); hub.next("hello"); hub.next("battery") }

    /** hệ thống mở activity mà app vừa gọi */
    fun opened(): Activity {
        until { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(BirdScreen::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** clip dài 1 s mà hub phục vụ ở path */
    fun clip(id: String, path: String) {
        hub.clips[path] = MockResponse().setBody("clip")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(app.cacheDir, "speaker-$id").path), MediaInfo(1000, 0))
    }

    /** view thứ i trong màn (view dựng bằng code, không có id) */
    fun view(a: Activity, i: Int) = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)

    /** chờ tới khi cond đúng, chạy luồng UI (đồng hồ đứng yên) */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "hết giờ chờ" }
            idleFor(0); Thread.sleep(10)
        }
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    @After fun tearDown() {
        if (::service.isInitialized && AgentService.instance != null) service.destroy()
        hub.server.shutdown()
    }
}
