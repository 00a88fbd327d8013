package com.obvoro.client.tunnel

import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import com.obvoro.client.MainActivity
import com.obvoro.client.tunnel.initial.AndroidInitialAttemptApi
import com.obvoro.client.tunnel.permissions.WifiIdentityPermissionApi
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.nio.ByteBuffer
import keystore.AndroidKeyStoreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * The README's start: launches MainActivity under Robolectric (Android here) and plays the Dart
 * side from a script (-Dobvoro.script, default examples/start.script). Each line is
 * `Api.method [json arguments]` (a Pigeon call), `updater.method {json}` (the updater channel), or a
 * host step: `consent grant|deny`, `authority <binding>`, `launch quick-connect`, `app <package> <label>`,
 * `wait <ms>`. It prints every reply and every message the native side sends to Dart; it asserts
 * nothing. Where Android would bind or start ObvoroVpnService it hands the intent to the real service.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<ObvoroVpnService>
    private var startId = 0

    private val pigeonPrefix = "dev.flutter.pigeon.obvoro_tunnel_api."
    private fun codecFor(channel: String): MessageCodec<Any?> =
        when {
            channel.contains(".QuickConnect") -> QuickConnectHostApi.codec
            channel.contains(".AndroidInitialAttemptApi.") -> AndroidInitialAttemptApi.codec
            channel.contains(".WifiIdentityPermissionApi.") -> WifiIdentityPermissionApi.codec
            else -> TunnelApi_gKt.getTunnelApiCodec()
        }

    /** What native code sends to Dart: printed, and answered as Dart would (an empty success). */
    private val dartSide = object : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            if (channel == MainActivity.UPDATER_CHANNEL) {
                val call = StandardMethodCodec.INSTANCE.decodeMethodCall(message)
                println("<- dart  $channel ${call.method} ${call.arguments}")
                callback?.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null))
                return
            }
            val codec = codecFor(channel)
            println("<- dart  ${channel.removePrefix(pigeonPrefix)} ${codec.decodeMessage(message)}")
            callback?.reply(codec.encodeMessage(emptyList<Any?>()))
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?, taskQueue: BinaryMessenger.TaskQueue?) {}
    }

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        // Android grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS", "android.permission.POST_NOTIFICATIONS")
        // A fresh install: no VPN consent yet.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode("android:activate_vpn", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        service = Robolectric.buildService(ObvoroVpnService::class.java).create()
        val serviceName = ComponentName(app, ObvoroVpnService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, ObvoroVpnService::class.java), serviceName, service.get().onBind(Intent(app, ObvoroVpnService::class.java)),
        )
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.get().flutterEngine!!.dartExecutor.setDartSide(dartSide)
        settle()
        val script = File(System.getProperty("obvoro.script") ?: "examples/start.script")
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("-> $line")
            val (head, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (head) {
                "consent" -> answerConsent(activity.get(), rest == "grant")
                "authority" -> File(app.filesDir, NativeReconnectAuthority.FILE_NAME)
                    .writeText(JSONObject().put("session_id", "runner-session").put("binding", rest).toString())
                "launch" -> {
                    activity.get().flutterEngine!!.dartExecutor.setDartSide(null)
                    activity = activity.pause().stop().destroy().let {
                        Robolectric.buildActivity(MainActivity::class.java, ObvoroAppIntents.INSTANCE.`quickConnectLaunchIntent$obvoro_tunnel_release`(app)).create()
                    }
                    activity.get().flutterEngine!!.dartExecutor.setDartSide(dartSide)
                    activity.start().resume().visible()
                }
                "app" -> installApp(rest.substringBefore(' '), rest.substringAfter(' '))
                "wait" -> Thread.sleep(rest.toLong())
                else -> call(activity.get(), head, rest)
            }
            settle()
        }
        activity.pause().stop().destroy()
        settle()
        service.destroy()
    }

    private fun call(activity: MainActivity, target: String, argumentsJson: String) {
        val executor = activity.flutterEngine!!.dartExecutor
        if (target.startsWith("updater.")) {
            val arguments = argumentsJson.takeIf { it.isNotBlank() }?.let { toJava(JSONObject(it)) }
            val call = MethodCall(target.removePrefix("updater."), arguments)
            executor.dispatchFromDart(MainActivity.UPDATER_CHANNEL, StandardMethodCodec.INSTANCE.encodeMethodCall(call)) { reply ->
                println("<- reply ${runCatching { StandardMethodCodec.INSTANCE.decodeEnvelope(reply) }.fold({ "$it" }, { "error $it" })}")
            }
            return
        }
        val channel = pigeonPrefix + target
        val codec = codecFor(channel)
        val arguments = toJava(JSONArray(argumentsJson.ifBlank { "[]" }))
        if (!executor.hasHandler(channel)) {
            println("<- reply (no handler)")
            return
        }
        executor.dispatchFromDart(channel, codec.encodeMessage(arguments)) { reply -> println("<- reply ${codec.decodeMessage(reply)}") }
    }

    /** What the system does with the consent dialog: records the answer and returns it to the activity. */
    private fun answerConsent(activity: MainActivity, granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.PREPARE"))
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:activate_vpn", Process.myUid(), app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
        )
        if (request != null) {
            shadowOf(activity).receiveResult(request.intent, if (granted) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, null)
        }
    }

    private fun installApp(packageName: String, label: String) {
        val packageManager = shadowOf(app.packageManager)
        val info = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Main"
            nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        }
        packageManager.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info.applicationInfo })
        packageManager.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = info; nonLocalizedLabel = label },
        )
    }

    /** Runs what is due: the main looper, the service's command thread, and services Android would start. */
    private fun settle() {
        repeat(3) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                service.withIntent(started).startCommand(0, ++startId)
            }
        }
        ShadowLooper.idleMainLooper()
    }

    private fun toJava(value: Any?): Any? =
        when (value) {
            is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
            is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
            is Int -> value.toLong()
            JSONObject.NULL -> null
            else -> value
        }
}
