/*
 * Starts the Xray core inside a bound service and reports whether it started. A client sends a
 * message with a JSON config and a TUN descriptor. The main-looper handler records the descriptor
 * and queues the start on a single worker thread. That thread patches the config, calls LibXray
 * and sends back a bundle whose error string is null on success.
 */
package ru.garverix.vconnect

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.util.concurrent.Executors
import libXray.LibXray
import org.json.JSONObject

/** Ядро Xray: получает конфиг и fd TUN, отвечает строкой ошибки
 *  или null при успешном запуске. */
class CoreService : Service() {
    /**
     * Each incoming message overwrites this, so it keeps a reference to the latest TUN descriptor
     * after the handler returns.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * A single thread keeps the blocking LibXray call off the main looper and runs queued starts
     * one at a time in arrival order.
     */
    private val worker = Executors.newSingleThreadExecutor()

    private val messenger = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            val reply = msg.replyTo
            val config = msg.data.getString(KEY_CONFIG)
            val fd = msg.data.getParcelable<ParcelFileDescriptor>(KEY_TUN)
            tun = fd
            worker.execute { answer(reply, runCore(config, fd)) }
            true
        },
    )

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun runCore(config: String?, tunFd: ParcelFileDescriptor?): String? {
        if (config == null || tunFd == null) return "Нет настроек для запуска"
        return try {
            val json = JSONObject(config)
            // Hands the descriptor number to the core as a decimal string (fd 42 becomes "42"),
            // replacing any "env" object already in the config.
            json.put("env", JSONObject().put("xray.tun.fd", tunFd.fd.toString()))
            // Файл логов ядра не даём разрастись бесконечно.
            val log = VConnectVpnService.coreLog(this)
            // Past 524288 bytes the log is deleted. A missing file has length 0 and is left alone,
            // and a failed delete is ignored.
            runCatching { if (log.length() > 512 * 1024) log.delete() }
            // The log path is set only when the config already has a "log" object.
            json.optJSONObject("log")?.put("error", log.absolutePath)
            val request = JSONObject()
                .put("apiVersion", 3)
                .put("method", "runXray")
                .put("payload", JSONObject().put("xrayJson", json.toString()))
            val response = JSONObject(LibXray.invoke(request.toString()))
            // A missing "success" reads as false; a missing "error" falls back to the default
            // text.
            if (response.optBoolean("success")) null
            else response.optString("error", "ядро не запустилось")
        } catch (e: Exception) {
            // Any exception, including malformed config or response JSON, becomes the reply text.
            e.message ?: e.toString()
        }
    }

    private fun answer(reply: Messenger?, error: String?) {
        val msg = Message.obtain()
        msg.data = Bundle().apply { putString(KEY_ERROR, error) }
        // With no reply target nothing is sent, and a failed send is swallowed.
        runCatching { reply?.send(msg) }
    }

    companion object {
        const val KEY_CONFIG = "config"
        const val KEY_TUN = "tun"
        const val KEY_ERROR = "error"
    }
}
