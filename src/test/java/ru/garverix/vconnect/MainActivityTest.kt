/* Each job on "vconnect/engine" through MainActivity, then the error paths they rest on. */
package ru.garverix.vconnect

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test has its own Host.
     */
    private val host = Host()
    private val log get() = VConnectVpnService.coreLog(host.app)

    /**
     * One outbound satisfies the LibXray stub; the stub writes its line only where log.error
     * points, so the log check relies on the start setting it.
     */
    private fun start(config: String = """{"log": {}, "outbounds": [{}]}""") =
        host.call("start", mapOf("config" to config, "proxy" to "p"))

    @Test
    fun prepare() {
        // A null prepare result means consent exists; an Intent brings the consent screen,
        // answered with host.consent.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, host.call("prepare"))
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(host.activity).lastRequestedPermission.requestedPermissions[0])
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(true, host.call("prepare"))
        host.consent = Activity.RESULT_CANCELED
        assertEquals(false, host.call("prepare"))
    }

    @Test
    fun startRunsTheCoreOnThePatchedConfig() {
        // Null is success: the core's reply carried no error.
        assertEquals(null, start())
        assertEquals(R.drawable.ic_stat, shadowOf(host.vpn).lastForegroundNotification.smallIcon.resId)
        // The fd must be the pipe end ShadowVpnBuilder handed out.
        assertEquals("Xray started on tun fd ${ShadowVpnBuilder.tun!!.fd}\n", log.readText())
    }

    @Test
    fun runningProxy() {
        start()
        assertEquals("p", host.call("runningProxy"))
    }

    @Test
    fun stop() {
        start()
        // stop reaches the service as an ACTION_STOP intent fed in by Host.call, so shutdown runs
        // with byUser true.
        assertEquals(null, host.call("stop"))
        val event = host.events.single()
        assertEquals("coreStopped" to mapOf("reason" to "Остановлено пользователем", "byUser" to true), event.method to event.arguments)
        assertEquals(1, shadowOf(host.app).unboundServiceConnections.size)
        // Shutdown kills the fake core by pid and closes the TUN.
        assertTrue(ShadowProcess.wasKilled(CORE_PID) && !ShadowVpnBuilder.tun!!.fileDescriptor.valid())
        assertTrue(shadowOf(host.vpn).isForegroundStopped && shadowOf(host.vpn).isStoppedBySelf)
        assertEquals(null, host.call("runningProxy"))
    }

    @Test
    fun aRevokeOrADeadCoreStopsNotByUser() {
        start()
        // onRevoke and a disconnect of the last bound connection both report byUser false; events
        // are not cleared between the two starts.
        host.vpn.onRevoke()
        start()
        shadowOf(host.app).boundServiceConnections.last().onServiceDisconnected(null)
        assertEquals(listOf(false, false), host.events.map { (it.arguments as Map<*, *>)["byUser"] })
    }

    @Test
    fun readLogGivesTheLast200LinesOrNone() {
        assertEquals(emptyList<String>(), host.call("readLog"))
        log.writeText((1..250).joinToString("\n"))
        assertEquals((51..250).map(Int::toString), host.call("readLog"))
    }

    @Test
    fun updateDir() {
        assertEquals(File(host.app.cacheDir, "update").path, host.call("updateDir"))
        assertTrue(File(host.app.cacheDir, "update").isDirectory)
    }

    @Test
    fun installApkAsksForThePermissionElseOpensTheInstaller() {
        val apk = mapOf("path" to "${host.app.cacheDir}/update/a.apk")
        // Without install permission the call fails and opens the unknown-sources settings.
        assertEquals("need_permission: Нужно разрешение на установку", host.call("installApk", apk))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.app).nextStartedActivity.action)
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(null, host.call("installApk", apk))
        val intent = shadowOf(host.app).nextStartedActivity
        // The APK is shared by content URI through a file provider, not as a file path.
        assertEquals("content://ru.garverix.vconnect.files/update/a.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun otherMethodsAreNotImplemented() = assertEquals("not implemented", host.call("ping"))

    @Test
    fun missingArgumentsAreBadArgs() {
        // A config without proxy counts as missing arguments.
        assertEquals("bad_args: Нет настроек для запуска", host.call("start", mapOf("config" to "{}")))
        assertEquals("bad_args: Нет файла", host.call("installApk"))
    }

    @Test
    fun aCoreErrorFailsTheStartAndTearsDown() {
        // The stub's error text comes back under start_failed.
        assertEquals("start_failed: no outbounds", start("{}"))
        assertEquals(null, host.call("runningProxy"))
        // The failed start shuts down with a null reason, so no coreStopped event is sent.
        assertTrue(shadowOf(host.vpn).isStoppedBySelf && host.events.isEmpty())
    }

    @Test
    fun aLogOver512KiBIsDeletedBeforeAStart() {
        // Just over 512 KiB; after the start only the stub's one line remains, so the old log was
        // removed.
        log.writeText("x".repeat(512 * 1024) + "\n")
        start()
        assertEquals(1, log.readLines().size)
    }
}
