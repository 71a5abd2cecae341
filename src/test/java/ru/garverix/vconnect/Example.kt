/*
 * The start: MainActivity under Robolectric, with Dart played from example/calls.txt. Prints
 * each answer and each call back from Android, such as coreStopped.
 */
package ru.garverix.vconnect

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Replays example/calls.txt: each line is a method name, then, after the first space, an optional
 * JSON object of arguments.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host()
        File("example/calls.txt").forEachLine { line ->
            val method = line.substringBefore(' ')
            // A line with no space gives "{}", so the call gets an empty map, not null; a JSON
            // null arrives as JSONObject.NULL.
            val json = JSONObject(line.substringAfter(' ', "{}"))
            println("$method -> ${host.call(method, json.keys().asSequence().associateWith(json::get))}")
            // Clearing keeps each answer with only the calls back it caused.
            host.events.forEach { println("${it.method} <- ${it.arguments}") }
            host.events.clear()
        }
    }
}

/** Stands in for the TUN device: one end of a pipe. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    /**
     * Addresses, routes and disallowed apps are ignored; returning the real builder keeps the
     * service's chain going.
     */
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation fun addDisallowedApplication(packageName: String) = builder

    /**
     * Never null, whatever the consent; the read end is kept in tun so tests can match its fd and
     * see it closed.
     */
    @Implementation fun establish() = ParcelFileDescriptor.createPipe().let { it[1].close(); tun = it[0]; it[0] }

    companion object {
        var tun: ParcelFileDescriptor? = null
    }
}

/** Runs the VPN service, binds CoreService, plays ":core" and the consent screen, and Dart. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Robolectric only records started services, so call hands this one its intents.
     */
    val vpn = Robolectric.buildService(VConnectVpnService::class.java).create().get()
    var consent = Activity.RESULT_OK
    val events = ArrayList<MethodCall>()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    init {
        val core = Intent(app, CoreService::class.java)
        // CoreService runs in the test process; this binder answers every bind of its intent.
        val binder = Robolectric.buildService(CoreService::class.java).create().get().onBind(core)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(core, core.component, binder)
        // Otherwise each unbind in shutdown would run onServiceDisconnected and a nested shutdown.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on Android
        // A fake ":core" process so the kill in shutdown can be checked by pid.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:core", CORE_PID, null)))
        // Plays Dart: each invokeMethod from Android lands in events.
        messenger.onInvoke = { _, call -> events += call }
    }

    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        // The Host marks no answer yet, since null is a valid result; hence the identity check.
        var answer: Any? = this // none yet
        messenger.send("vconnect/engine", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "$errorCode: $errorMessage" }
            override fun notImplemented() { answer = "not implemented" }
        })
        // Up to 500 rounds of about 10 ms: run the VPN service's intents, answer consent with
        // consent, drain the main looper so Messenger replies arrive, and stop on an answer; else
        // the Host itself comes back.
        repeat(500) {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                if (intent.component?.className == VConnectVpnService::class.java.name) vpn.onStartCommand(intent, 0, 0)
            }
            shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, consent, null) }
            shadowOf(Looper.getMainLooper()).idle()
            if (answer !== this) return answer
            Thread.sleep(10)
        }
        return answer
    }
}

const val CORE_PID = 4242
