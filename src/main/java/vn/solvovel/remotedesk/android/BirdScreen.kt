package vn.solvovel.remotedesk.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Màn hoa: toàn màn hình đen — bề mặt video (VIDEO), ảnh kèm clip (PICTURE) hoặc khung hình
 * cuộc gọi (CALL). SpeakerClient gọi companion từ luồng khác; việc với view chạy trên luồng UI.
 */
class BirdScreen : Activity(), SurfaceHolder.Callback {
    enum class Mode { NONE, VIDEO, PICTURE, CALL }

    private lateinit var video: SurfaceView
    private lateinit var image: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        video = SurfaceView(this).apply { holder.addCallback(this@BirdScreen) }
        image = ImageView(this)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(image, MATCH_PARENT, MATCH_PARENT)
        })
        screen = this
        render()
    }

    override fun onDestroy() {
        if (screen === this) screen = null
        super.onDestroy()
    }

    /** hiện view hợp với mode; NONE → đóng màn */
    private fun render() {
        val m = mode
        if (m == Mode.NONE) { screen = null; finish(); return }
        video.visibility = if (m == Mode.VIDEO) View.VISIBLE else View.GONE
        image.visibility = if (m == Mode.VIDEO) View.GONE else View.VISIBLE
        image.setImageBitmap(if (m == Mode.PICTURE) decode(picture) else null)
    }

    /** khung video vừa khít màn, giữ tỉ lệ */
    private fun fit(w: Int, h: Int) {
        val root = video.parent as View
        if (w <= 0 || h <= 0 || root.width == 0) return
        val k = minOf(root.width.toFloat() / w, root.height.toFloat() / h)
        video.layoutParams = FrameLayout.LayoutParams((w * k).toInt(), (h * k).toInt(), Gravity.CENTER)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder
        val cbs = waiting.toList(); waiting.clear()
        cbs.forEach { it(holder) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
        onSurfaceGone?.invoke()
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private var screen: BirdScreen? = null                 // chỉ dùng trên luồng UI
        private var surface: SurfaceHolder? = null
        private val waiting = mutableListOf<(SurfaceHolder?) -> Unit>()
        @Volatile private var picture: String? = null
        @Volatile private var onSurfaceGone: (() -> Unit)? = null

        @Volatile var mode = Mode.NONE
            private set

        /** mở màn (ctx là service → task mới) hoặc đổi màn đang mở sang mode */
        fun show(ctx: Context, mode: Mode, picture: String? = null) {
            this.mode = mode; this.picture = picture
            main.post {
                screen?.render() ?: ctx.startActivity(
                    Intent(ctx, BirdScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        fun hide() {
            mode = Mode.NONE; picture = null
            main.post { screen?.render() }
        }

        /** cb đúng một lần: bề mặt khi có (ngay nếu đã có), hoặc null sau timeoutMs */
        fun withSurface(timeoutMs: Long, cb: (SurfaceHolder?) -> Unit) = main.post {
            surface?.let { cb(it); return@post }
            waiting += cb
            main.postDelayed({ if (waiting.remove(cb)) cb(null) }, timeoutMs)
        }

        fun videoSize(w: Int, h: Int) = main.post { screen?.fit(w, h) }

        fun setOnSurfaceGone(cb: (() -> Unit)?) { onSurfaceGone = cb }

        fun frame(bitmap: Bitmap) = main.post { screen?.image?.setImageBitmap(bitmap) }

        /** ảnh base64, có thể ở dạng data:…;base64,… */
        private fun decode(picture: String?): Bitmap? = try {
            val bytes = Base64.decode(picture?.substringAfter("base64,") ?: return null, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) { null }
    }
}
