package vn.solvovel.remotedesk.android

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/**
 * Chạy app trong Robolectric (thay điện thoại) với hub thật hoặc stubs/hub.js, in ra những gì
 * người dùng thấy: mvn test -Dtest=DeviceRun -Dhub=ws://localhost:8080/speaker -Dtoken=T -Dseconds=60
 */
class DeviceRun : AppTest() {
    /** thời lượng clip WAV theo đầu tệp; định dạng khác thì máy phát từ chối (null) */
    private fun wav(f: File): MediaInfo? {
        val b = ByteBuffer.wrap(f.inputStream().use { it.readNBytes(44) }).order(ByteOrder.LITTLE_ENDIAN)
        if (b.limit() < 44 || String(b.array(), 0, 4) != "RIFF" || String(b.array(), 8, 4) != "WAVE") return null
        return MediaInfo((b.getInt(40) * 1000L / b.getInt(28)).toInt(), 0)
    }

    @Test fun run() {
        // điện thoại: logcat, pin, máy phát, loa cuộc gọi
        ShadowLog.stream = System.out
        battery(80)
        ShadowMediaPlayer.setMediaInfoProvider { ds -> app.cacheDir.listFiles()!!.firstOrNull { DataSource.toDataSource(it.path) == ds }?.let(::wav) }
        val audio = AtomicLong()
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> audio.addAndGet(b.size.toLong()) }
        // hệ thống bật dịch vụ; người dùng mở màn chính, nhập hub và token rồi bấm "Lưu"
        service = Robolectric.buildService(AgentService::class.java).create()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (view(screen, 1) as TextView).text = System.getProperty("hub")
        (view(screen, 2) as TextView).text = System.getProperty("token", "")
        view(screen, 3).performClick()

        val ms = System.getProperty("seconds", "60").toLong() * 1000
        var shown = listOf<Any>()
        var heard = 0L
        for (t in 0 until ms step 100) {
            Thread.sleep(100); idleFor(100)
            if (t == ms / 2) { battery(80, plugged = 1); app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)) }
            shadowOf(app).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            val now = listOf((view(screen, 0) as TextView).text, BirdScreen.mode)
            if (now != shown) println("== màn chính: ${now[0]} | màn hoa: ${now[1]}").also { shown = now }
            if (t % 1000 == 0L && audio.get() > heard) println("== âm cuộc gọi: ${audio.get().also { heard = it }} byte")
        }
    }
}
