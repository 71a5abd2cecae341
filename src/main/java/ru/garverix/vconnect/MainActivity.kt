/*
 * Bridges the Flutter UI to the VPN over the "vconnect/engine" method channel. It routes calls for
 * consent, start and stop, log reading and APK installation to VConnectVpnService and Android
 * APIs. Start results arrive through a service callback, and VPN consent results arrive through
 * onActivityResult, which completes the Result held for "prepare". A stop listener pushes
 * "coreStopped" events to Dart. onDestroy unregisters that listener and drops the channel, so
 * later events go nowhere.
 */
package ru.garverix.vconnect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * The stop listener reads this field when an event fires, so clearing it in onDestroy silences
     * late events.
     */
    private var channel: MethodChannel? = null
    /**
     * Only one pending consent request is held; a second "prepare" while the dialog is open
     * overwrites the first.
     */
    private var pendingPrepare: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val controller = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "vconnect/engine")
        channel = controller

        // Сообщаем интерфейсу об остановке ядра, пока канал ещё открыт.
        VConnectVpnService.setOnStopped { reason, byUser ->
            runOnUiThread {
                channel?.invokeMethod("coreStopped", mapOf("reason" to reason, "byUser" to byUser))
            }
        }

        controller.setMethodCallHandler { call, result ->
            when (call.method) {
                "prepare" -> prepare(result)
                "start" -> {
                    val config = call.argument<String>("config")
                    val proxy = call.argument<String>("proxy")
                    if (config == null || proxy == null) {
                        result.error("bad_args", "Нет настроек для запуска", null)
                    } else {
                        // The callback may run off the main thread, and Flutter results must be
                        // sent on it, hence runOnUiThread. A null error means success.
                        VConnectVpnService.start(this, config, proxy) { error ->
                            runOnUiThread {
                                if (error == null) result.success(null) else result.error("start_failed", error, null)
                            }
                        }
                    }
                }
                "stop" -> {
                    // Replies right away; the actual shutdown reaches Dart later as "coreStopped".
                    VConnectVpnService.stop(this)
                    result.success(null)
                }
                "runningProxy" -> result.success(VConnectVpnService.runningProxy)
                "readLog" -> {
                    val log = VConnectVpnService.coreLog(this)
                    // Reads the whole file, then returns only the last 200 lines. A missing file
                    // yields an empty list.
                    result.success(if (log.exists()) log.readLines().takeLast(200) else emptyList<String>())
                }
                "updateDir" -> {
                    // mkdirs makes sure the directory exists, and the path is returned either way.
                    val update = File(cacheDir, "update").apply { mkdirs() }
                    result.success(update.absolutePath)
                }
                "installApk" -> installApk(call.argument("path"), result)
                else -> result.notImplemented()
            }
        }
    }

    private fun installApk(path: String?, result: MethodChannel.Result) {
        if (path == null) {
            result.error("bad_args", "Нет файла", null)
            return
        }
        // Android 8+: установщик пакетов требует отдельного разрешения.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            result.error("need_permission", "Нужно разрешение на установку", null)
            return
        }
        // The authority must match a FileProvider declared for the app. getUriForFile throws if
        // the path lies outside that provider's roots.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", File(path))
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        // Success only means the installer was launched, not that the package was installed.
        result.success(null)
    }

    private fun prepare(result: MethodChannel.Result) {
        // The notification request is fired without waiting for it; its outcome does not affect
        // the answer to "prepare".
        requestNotificationsIfNeeded()
        // Returns null when VPN consent is already granted, so Dart gets true without a dialog.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            result.success(true)
        } else {
            pendingPrepare = result
            startActivityForResult(intent, REQUEST_VPN)
        }
    }

    // На Android 13+ показ уведомлений требует разрешения.
    private fun requestNotificationsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN) {
            // RESULT_OK maps to true and anything else, such as a cancelled dialog, to false.
            // Clearing the field keeps a later result from reusing it.
            pendingPrepare?.success(resultCode == RESULT_OK)
            pendingPrepare = null
        }
    }

    override fun onDestroy() {
        // The listener is removed before teardown so the service stops calling into this activity.
        VConnectVpnService.setOnStopped(null)
        channel = null
        super.onDestroy()
    }

    private companion object {
        const val REQUEST_VPN = 7001
        const val REQUEST_NOTIFICATIONS = 7002
    }
}
