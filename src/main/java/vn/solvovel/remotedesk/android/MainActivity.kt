package vn.solvovel.remotedesk.android

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Màn chính: trạng thái loa; sửa địa chỉ hub và token rồi lưu → loa nối lại. */
class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var url: EditText
    private lateinit var token: EditText

    private val refresh = object : Runnable {
        override fun run() {
            status.text = AgentService.instance?.speaker?.state
                ?: "Hãy bật “${getString(R.string.input_service_label)}” trong Cài đặt › Hỗ trợ tiếp cận"
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cfg = Config(this)
        status = TextView(this)
        url = EditText(this).apply { hint = "ws://…/speaker"; setText(cfg.speakerUrl) }
        token = EditText(this).apply { hint = "Token"; setText(cfg.speakerToken) }
        val save = Button(this).apply { text = "Lưu"; setOnClickListener { save(cfg) } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(status); addView(url); addView(token); addView(save)
        })
    }

    override fun onResume() {
        super.onResume()
        refresh.run()
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    private fun save(cfg: Config) {
        val u = url.text.toString().trim()
        // okhttp ném lỗi với địa chỉ hỏng trên luồng loa: từ chối ngay ở đây
        if (!(u.startsWith("ws://") || u.startsWith("wss://")) || "http${u.substring(2)}".toHttpUrlOrNull() == null) {
            url.error = "Cần địa chỉ ws:// hoặc wss://"
            return
        }
        cfg.speakerUrl = u
        cfg.speakerToken = token.text.toString().trim()
        AgentService.instance?.speaker?.restartIfChanged()
    }
}
