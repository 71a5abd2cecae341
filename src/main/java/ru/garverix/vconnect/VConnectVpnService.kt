/*
 * The VPN: runs in the foreground, establishes the TUN and hands it with the config to CoreService
 * in ":core", which answers whether Xray started. stop(), onRevoke and a dead core tear down alike.
 */
package ru.garverix.vconnect

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File

class VConnectVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val msg = Message.obtain()
            msg.data = Bundle().apply {
                putString(CoreService.KEY_CONFIG, config)
                putParcelable(CoreService.KEY_TUN, tun)
            }
            msg.replyTo = Messenger(
                Handler(mainLooper) { reply ->
                    val error = reply.data.getString(CoreService.KEY_ERROR)
                    if (error == null) runningProxy = proxy else shutdown(null, false)
                    callback?.invoke(error)
                    true
                },
            )
            Messenger(binder).send(msg)
        }

        override fun onServiceDisconnected(name: ComponentName?) = shutdown("Ядро остановилось", false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown("Остановлено пользователем", true)
            return START_NOT_STICKY
        }
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("VPN").build(),
        )
        startForeground(1, NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat).setContentTitle("VPN подключён").build())
        // Without consent establish() gives null, and CoreService answers with an error. The core's
        // own traffic goes around the TUN.
        tun = Builder().addAddress("10.10.0.2", 32).addRoute("0.0.0.0", 0)
            .addDisallowedApplication(packageName).establish()
        bound = bindService(Intent(this, CoreService::class.java), connection, BIND_AUTO_CREATE)
        return START_NOT_STICKY
    }

    // Another VPN took over.
    override fun onRevoke() = shutdown("VPN отключён системой", false)

    /** A null reason tells the stop listener nothing, as after a failed start. */
    private fun shutdown(reason: String?, byUser: Boolean) {
        if (bound) unbindService(connection)
        bound = false
        // CoreService keeps the TUN descriptor, so the core runs until its process ends.
        getSystemService(ActivityManager::class.java)?.runningAppProcesses
            ?.filter { it.processName == "$packageName:core" }?.forEach { Process.killProcess(it.pid) }
        tun?.close()
        tun = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        runningProxy = null
        if (reason != null) onStopped?.invoke(reason, byUser)
    }

    companion object {
        private const val ACTION_STOP = "stop"
        private const val CHANNEL = "vpn"
        private var config: String? = null
        private var proxy: String? = null
        private var callback: ((String?) -> Unit)? = null
        private var onStopped: ((String, Boolean) -> Unit)? = null

        /** The proxy of the running VPN, else null. */
        var runningProxy: String? = null
            private set

        fun setOnStopped(listener: ((reason: String, byUser: Boolean) -> Unit)?) {
            onStopped = listener
        }

        /** [done] gets null once the core runs, else the error text. */
        fun start(context: Context, config: String, proxy: String, done: (String?) -> Unit) {
            this.config = config
            this.proxy = proxy
            callback = done
            ContextCompat.startForegroundService(context, Intent(context, VConnectVpnService::class.java))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, VConnectVpnService::class.java).setAction(ACTION_STOP))
        }

        fun coreLog(context: Context) = File(context.filesDir, "core.log")
    }
}
