package vn.solvovel.remotedesk.android

import android.content.Context

/** Cài đặt của loa: địa chỉ hub (ws/wss) và token, giữ trong SharedPreferences. */
class Config(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)

    var speakerUrl: String
        get() = prefs.getString("speakerUrl", null) ?: "ws://localhost:8080/speaker"
        set(v) { prefs.edit().putString("speakerUrl", v).apply() }

    var speakerToken: String
        get() = prefs.getString("speakerToken", null) ?: ""
        set(v) { prefs.edit().putString("speakerToken", v).apply() }
}
