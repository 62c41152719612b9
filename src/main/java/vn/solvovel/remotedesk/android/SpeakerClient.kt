package vn.solvovel.remotedesk.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.SurfaceHolder
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loa: giữ 1 kênh WebSocket tới hub.
 * Hub đẩy {type:"play",...} → tải clip về file rồi phát; báo lại trạng thái
 * (started/ended/error) cho hub.
 * Cũng báo pin khi cắm/rút sạc và định kỳ mỗi phút.
 *
 * "Cuộc gọi": server gửi {type:"call", on:true, volume, video} rồi đẩy khung nhị phân qua WebSocket
 * (âm PCM 16‑bit mono 16 kHz phát realtime bằng AudioTrack, hoặc ảnh hiện lên màn hoa).
 * {type:"call", on:false} kết thúc.
 */
class SpeakerClient(private val ctx: Context, private val cfg: Config) {
    /** timer/dữ liệu mạng chạy ở đây để không chạm luồng UI */
    private val thread = HandlerThread("speaker").apply { start() }
    private val h = Handler(thread.looper)
    private val http = OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    private var ws: WebSocket? = null
    private var url = ""
    private var token = ""
    private var gen = 0                      // thế hệ kết nối; tăng để bỏ callback cũ
    private var stopped = false

    private var player: MediaPlayer? = null
    private var download: Call? = null
    private var file: File? = null
    private var current: String? = null     // id đang quản lý (bỏ khi bị thay/dừng)

    /** cuộc gọi: luồng thoại đang bật (khung âm thô từ WebSocket → AudioTrack) */
    @Volatile private var callOn = false
    private var track: AudioTrack? = null
    private val callThread = HandlerThread("call-audio").apply { start() }
    private val callH = Handler(callThread.looper)

    /** trạng thái hiện trên màn chính — đọc từ UI thread, ghi từ luồng khác (volatile) */
    @Volatile var state: String = "Đang kết nối…"
        private set

    fun start() {
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED); addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        ctx.registerReceiver(powerReceiver, f)
        h.post { connect() }
        h.postDelayed({ batteryTick() }, 60_000)
    }

    fun stop() {
        // This throws if the receiver is not registered, for example on a second stop().
        try { ctx.unregisterReceiver(powerReceiver) } catch (e: Exception) {}
        h.post {
            stopped = true; gen++; ws?.close(1000, null)
            stopPlayback(); endCall()
            // quitSafely still runs tasks already queued, including the track release that
            // endCall() posted to callThread.
            thread.quitSafely()
            callThread.quitSafely()
        }
    }

    /** Cấu hình có đổi (url/token)? nối lại. Trả true nếu đã lên lịch. */
    fun restartIfChanged(): Boolean = h.post {
        if (cfg.speakerUrl != url || cfg.speakerToken != token) { gen++; ws?.close(1000, null); connect() }
    }

    private fun connect() {
        if (stopped) return
        url = cfg.speakerUrl; token = cfg.speakerToken
        // Each socket's listener keeps its own generation. Callbacks from a socket whose
        // generation no longer matches gen are dropped, so a replaced or closed socket cannot
        // change state.
        val my = ++gen
        val req = Request.Builder().url(url)
            .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }.build()
        state = "Đang kết nối…"
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                h.post {
                    if (my != gen) return@post
                    state = "Đã kết nối"
                    Log.i(TAG, "connected to $url")
                    send(JSONObject().put("type", "hello")
                        .put("ua", "RemoteDesk Android ${BuildConfig.VERSION_NAME} (${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE})")
                        .put("caps", JSONArray(listOf("video", "picture", "call"))))
                    reportBattery()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                h.post {
                    if (my == gen) onServer(text)
                }
            }

            // khung nhị phân trong cuộc gọi (chỉ xử lý khi đang gọi)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // This runs on the OkHttp listener thread, not on h, so it relies on the volatile
                // callOn. A frame of one byte or less is only a tag with no payload.
                if (my != gen || !callOn || bytes.size <= 1) return
                onCallFrame(bytes)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the close completes the handshake. down() ignores it if this socket is
                // already stale.
                webSocket.close(1000, null); down(my, "Mất kết nối ($code)")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                down(my, if (response != null) "Lỗi HTTP ${response.code}" else "Không kết nối được")
            }
        })
    }

    /**
     * Bumping gen makes a later onClosing or onFailure for the same socket a no-op. The retry
     * after 3 s gets a fresh generation from connect(), unless something reconnected meanwhile.
     * A call on this socket ends with it.
     */
    private fun down(my: Int, msg: String) = h.post {
        if (my != gen) return@post
        val next = ++gen; ws = null
        endCall()                                   // rớt mạng giữa cuộc gọi → trả màn hoa cho gọn
        state = msg
        h.postDelayed({ if (!stopped && gen == next) connect() }, 3000)
    }

    private fun send(obj: JSONObject) { ws?.send(obj.toString()) }

    private fun onServer(text: String) {
        val msg = try { JSONObject(text) } catch (e: Exception) { return }
        when (msg.optString("type")) {
            "play" -> {
                val id = msg.optString("id"); val url = msg.optString("url")
                // Volume is clamped to 0..1 and defaults to 1.0 when missing.
                val vol = msg.optDouble("volume", 1.0).toFloat().coerceIn(0f, 1f)
                val video = msg.optString("kind") == "video"
                val pict = msg.optString("picture").takeIf { it.isNotEmpty() }
                play(id, url, vol, video, pict)
            }
            "stop" -> { current = null; stopPlayback(); state = "Đã kết nối" }
            // cuộc gọi: bật/tắt luồng thoại
            "call" -> {
                // Call volume defaults to 0.7 and is clamped in startCall().
                if (msg.optBoolean("on")) startCall(msg.optDouble("volume", 0.7).toFloat(), msg.optBoolean("video"))
                else endCall()
            }
        }
    }

    private fun play(id: String, path: String, volume: Float, video: Boolean = false, picture: String? = null) {
        // Without an id or a path there is nothing to track or fetch.
        if (id.isEmpty() || path.isEmpty()) return
        stopPlayback()                              // thế clip cũ (và hủy tải chưa xong nếu có)
        current = id
        // hub trả đường dẫn cùng gốc như remote-url nhưng là ws(s): tự suy ra HTTP(S) rồi tải
        val wsU = Uri.parse(url)
        val httpUrl = Uri.Builder()
            .scheme(if (wsU.scheme == "ws") "http" else "https")
            .encodedAuthority(wsU.encodedAuthority)
            .encodedPath(path.substringBefore('?'))
            .encodedQuery(path.substringAfter('?', "").takeIf { it.isNotEmpty() })
            .build().toString()
        val dir = ctx.cacheDir
        val f = File(dir, "speaker-$id")
        // The id comes from the server, so any separator in it could put the file outside
        // cacheDir. The file's canonical parent must be cacheDir itself, or the clip is refused.
        if (f.canonicalFile.parentFile != dir.canonicalFile) { fail(id, "id clip không hợp lệ"); return }
        file = f
        state = "Đang tải…"
        val req = Request.Builder().url(httpUrl)
            .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }.build()
        val call = http.newCall(req).also { download = it }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                h.post {
                    if (current == id) fail(id, "không tải được âm thanh: ${e.message}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { r ->
                        if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                        f.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
                    }
                    h.post {
                        // The file was written on the OkHttp thread. Ownership is checked again on
                        // h because the clip may have been replaced while it downloaded.
                        if (current != id) f.delete()          // đã bị thay/dừng lúc đang tải
                        else if (video) {
                            // lấy bề mặt màn hoa → phát có hình
                            BirdScreen.show(ctx, BirdScreen.Mode.VIDEO)
                            // The surface may arrive after this clip was replaced, so current is
                            // checked again on h.
                            BirdScreen.withSurface(8000) { h.post { if (current == id) startPlayer(id, f, volume, it, null) } }
                        } else startPlayer(id, f, volume, null, picture)
                    }
                } catch (e: IOException) { h.post { if (current == id) fail(id, "không tải được âm thanh: ${e.message}") } }
            }
        })
    }

    private fun startPlayer(id: String, f: File, volume: Float, surface: SurfaceHolder?, picture: String?) {
        val mp = MediaPlayer()
        // The player is stored before setup so that fail() → stopPlayback() releases it if any
        // step below throws.
        player = mp
        var display = surface
        try {
            if (display != null) try {
                mp.setDisplay(display)
            } catch (e: IllegalArgumentException) {             // bề mặt vừa bị thu hồi
                Log.i(TAG, "video surface released, playing sound only"); display = null
            }
            if (display != null) {
                mp.setScreenOnWhilePlaying(true)
                mp.setOnVideoSizeChangedListener { _, width, height -> BirdScreen.videoSize(width, height) }
                // bề mặt bị thu hồi giữa chừng → gỡ nó khỏi player để tiếng chạy tiếp
                BirdScreen.setOnSurfaceGone { h.post { if (player === mp) try { mp.setDisplay(null) } catch (e: Exception) {} } }
            }
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            mp.setDataSource(f.path)
            mp.setVolume(volume, volume)
            mp.setOnCompletionListener {
                if (current == id) {
                    send(JSONObject().put("type", "ended").put("id", id)); current = null; state = "Đã kết nối"
                }
                // This runs even when the clip is no longer current, so its file and screen are
                // still cleaned up.
                stopPlayback()                          // dọn file + ẩn màn hoa
            }
            mp.setOnErrorListener { _, what, extra ->
                if (current == id) fail(id, "không phát được âm thanh ($what/$extra)"); true
            }
            mp.prepare(); mp.start()
            // ảnh kèm theo: bung lên lúc phát, ẩn khi phát xong / dừng / lỗi. Không đè màn cuộc gọi.
            if (picture != null && !callOn) BirdScreen.show(ctx, BirdScreen.Mode.PICTURE, picture)
            send(JSONObject().put("type", "started").put("id", id))
            state = "Đang phát"
            Log.i(TAG, "playing $id (${f.length() / 1024} KB, volume $volume)")
        } catch (e: Exception) {
            fail(id, "không phát được âm thanh: ${e.message}")
        }
    }

    private fun fail(id: String, msg: String) {
        Log.w(TAG, msg)
        send(JSONObject().put("type", "error").put("id", id).put("message", msg))
        current = null; state = "Đã kết nối"; stopPlayback()
    }

    private fun stopPlayback() {
        download?.cancel(); download = null
        player?.let { try { it.stop() } catch (e: Exception) {}; it.release() }; player = null
        file?.delete(); file = null
        BirdScreen.setOnSurfaceGone(null)
        // During a call the call screen stays up.
        if (!callOn && BirdScreen.mode != BirdScreen.Mode.NONE) BirdScreen.hide()   // play video xong → trả màn hoa
    }

    // ── cuộc gọi realtime: luồng thoại vào (khung PCM → AudioTrack, không lưu đĩa)
    private fun startCall(volume: Float, video: Boolean) {
        endCall()
        // Frames that arrive before the track exists are still accepted. They post to callH after
        // the build task, and callH is serial, so track is set before they run.
        callOn = true                                     // ghi trước để khung đầu tới không bị vứt
        // toàn bộ AudioTrack do luồng âm sở hữu (ghi + dừng + giải phóng)
        callH.post {
            val minBuf = AudioTrack.getMinBufferSize(
                CALL_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val at = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(CALL_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(minBuf * 4, CALL_RATE))         // ít nhất ~0,5 s: đủ nuốt nhịp mạng
                .setTransferMode(AudioTrack.MODE_STREAM).build()
            at.setVolume(volume.coerceIn(0f, 1f))
            at.play()
            track = at                                    // chỉ gán sau play() — luồng âm tuần tự sau đó
        }
        // video: bung màn hoa kiểu CALL để hiện khung ảnh nhận được
        if (video) BirdScreen.show(ctx, BirdScreen.Mode.CALL)
        state = if (video) "Đang gọi video" else "Đang gọi"
        Log.i(TAG, "call started (video $video)")
    }

    private fun endCall() {
        // If there is no call and no track, this does nothing, so stopping twice or ending an
        // absent call is harmless.
        if (!callOn && track == null) return
        callOn = false
        // Stopping on callH puts the release after any writes already queued there.
        callH.post { track?.let { try { it.stop() } catch (e: Exception) {}; it.release() }; track = null }
        if (BirdScreen.mode == BirdScreen.Mode.CALL) BirdScreen.hide()
        state = "Đã kết nối"
    }

    /** khung nhị phân trong cuộc gọi: byte đầu là loại (ảnh/âm), phần sau là dữ liệu */
    private fun onCallFrame(bytes: ByteString) {
        // Tags other than audio and video are ignored.
        when (bytes[0].toInt()) {
            TAG_AUDIO -> {
                // AudioTrack.write CHẶN khi buffer đầy — đẩy sang luồng âm
                // để luồng WebSocket listener không bị đóng băng cả kết nối
                val pcm = bytes.substring(1).toByteArray()          // copy ra mảng để ghi trên luồng âm
                callH.post { track?.write(pcm, 0, pcm.size) }
            }
            // The decode length bytes.size - 1 is the payload after the tag. Bytes that do not
            // decode to an image are dropped.
            TAG_VIDEO -> BitmapFactory.decodeByteArray(bytes.substring(1).toByteArray(), 0, bytes.size - 1)
                ?.let { BirdScreen.frame(it) }
        }
    }

    // ── pin: báo khi cắm sạc/rút sạc + định kỳ mỗi phút
    private val powerReceiver = object : BroadcastReceiver() {
        // The report runs on h, where send() and the other state changes run.
        override fun onReceive(c: Context, i: Intent) { h.postDelayed({ reportBattery() }, 1000) }
    }

    private fun reportBattery() {
        val (level, charging) = AgentService.instance?.battery() ?: return
        // A negative level is not sent.
        if (level < 0) return
        send(JSONObject().put("type", "battery").put("level", level).put("charging", charging))
    }

    private fun batteryTick() {
        if (stopped) return
        reportBattery()
        h.postDelayed({ batteryTick() }, 60_000)
    }

    companion object {
        private const val TAG = "Speaker"
        // khung âm thô (gọi realtime)
        private const val CALL_RATE = 16000
        private const val TAG_VIDEO: Int = 0x01
        private const val TAG_AUDIO: Int = 0x02
    }
}
