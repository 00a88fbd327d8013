/*
 * Plays Android and the Dart end of the Flutter engine under Robolectric, so tests can drive
 * MainActivity and ObvoroVpnService together. The constructor installs the key store and denies
 * VPN consent. It creates the service and registers its binder for bind requests, and plugs a
 * recording BinaryMessenger in as the Dart side. Only then does it build the activity, so the
 * activity's bind and its messages find them. Tests then push calls through call or updater,
 * answer consent or relaunch, and settle after each step. close must run at the end to tear both
 * down and unhook the Dart side.
 */
package com.obvoro.client.tunnel

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import com.obvoro.client.MainActivity
import com.obvoro.client.tunnel.initial.AndroidInitialAttemptApi
import com.obvoro.client.tunnel.permissions.WifiIdentityPermissionApi
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer
import keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * The host's part for the start and the API tests: Android starting MainActivity and binding or
 * starting ObvoroVpnService, the user answering consent, and a Dart side that sends encoded calls
 * and records what native code sends it.
 */
class DartHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val service: ServiceController<ObvoroVpnService>
    var activity: ActivityController<MainActivity>
    /** Messages native code sent to Dart: channel (without the Pigeon prefix) and decoded value. */
    val received = mutableListOf<Pair<String, Any?>>()
    /**
     * Start ids handed to startCommand, increased for each start so every start gets a distinct
     * id.
     */
    private var startId = 0

    /**
     * Receives what native code sends to Dart. Handlers registered from native code are ignored,
     * because calls into native go through the activity engine's DartExecutor instead.
     */
    private val dartSide = object : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            // The updater channel uses the standard method codec, unlike the Pigeon channels. Its
            // calls are recorded as "updater.<method>" and get an empty success reply, so the
            // native caller is not left waiting.
            if (channel == MainActivity.UPDATER_CHANNEL) {
                val call = StandardMethodCodec.INSTANCE.decodeMethodCall(message)
                received += "updater.${call.method}" to call.arguments
                callback?.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null))
                return
            }
            // Every Pigeon message is decoded with its channel's codec and answered with an empty
            // list, so the native side's reply callback runs.
            val codec = codecFor(channel)
            received += channel.removePrefix(PIGEON_PREFIX) to codec.decodeMessage(message)
            callback?.reply(codec.encodeMessage(emptyList<Any?>()))
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?, taskQueue: BinaryMessenger.TaskQueue?) {}
    }

    init {
        AndroidKeyStoreStandIn.install()
        // Android grants the manifest's normal permissions at install; VPN consent is not given yet.
        shadowOf(app).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS", "android.permission.POST_NOTIFICATIONS")
        // Set before the service and activity exist, so their first consent check sees the denial.
        setConsent(false)
        service = Robolectric.buildService(ObvoroVpnService::class.java).create()
        val serviceIntent = Intent(app, ObvoroVpnService::class.java)
        // Makes bindService for this intent connect to the service built here, so the activity and
        // the tests share one instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, ObvoroVpnService::class.java), service.get().onBind(serviceIntent),
        )
        // Set before the activity is built, so messages sent while it starts are already recorded.
        DartExecutor.setDartSide(dartSide)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs the bind and any starts the activity asked for during setup.
        settle()
    }

    /**
     * Matches by substring of the channel name. ".QuickConnect" has no trailing dot, so it covers
     * both QuickConnect APIs. Any channel not matched falls back to the tunnel API codec.
     */
    fun codecFor(channel: String): MessageCodec<Any?> =
        when {
            channel.contains(".QuickConnect") -> QuickConnectHostApi.codec
            channel.contains(".AndroidInitialAttemptApi.") -> AndroidInitialAttemptApi.codec
            channel.contains(".WifiIdentityPermissionApi.") -> WifiIdentityPermissionApi.codec
            else -> TunnelApi_gKt.getTunnelApiCodec()
        }

    /** The last Pigeon reply, whenever it arrived. */
    var lastReply: List<*>? = null

    /** A Pigeon call, "Api.method", as Dart makes it; returns the decoded reply list, or null with no handler or no reply yet. */
    fun call(target: String, vararg arguments: Any?): List<*>? {
        val channel = PIGEON_PREFIX + target
        val executor = activity.get().flutterEngine!!.dartExecutor
        // With no handler nothing would answer, so null is returned instead of dispatching.
        if (!executor.hasHandler(channel)) return null
        val codec = codecFor(channel)
        var reply: List<*>? = null
        // The reply may come during dispatch or only later, for example after a permission answer.
        // It is kept both locally and in lastReply so a late reply can still be read.
        executor.dispatchFromDart(channel, codec.encodeMessage(arguments.toList())) {
            reply = codec.decodeMessage(it) as List<*>
            lastReply = reply
        }
        settle()
        // Still null if the handler has not replied by the end of settle.
        return reply
    }

    /** The last updater reply, whenever it arrived. */
    @Volatile
    var lastUpdaterReply: Any? = "(no reply)"

    /** A call on the updater channel; returns the result, the error code prefixed with "error:", or "(no reply)" yet. */
    fun updater(method: String, arguments: Map<String, Any?>? = null): Any? {
        // No settle happens here, so the placeholder stays if the reply has not come back when
        // dispatch returns.
        var result: Any? = "(no reply)"
        lastUpdaterReply = result
        activity.get().flutterEngine!!.dartExecutor.dispatchFromDart(
            MainActivity.UPDATER_CHANNEL, StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments)),
        ) { reply ->
            result = runCatching { StandardMethodCodec.INSTANCE.decodeEnvelope(reply) }
                .getOrElse { "error:" + (it as io.flutter.plugin.common.FlutterException).code }
            lastUpdaterReply = result
        }
        return result
    }

    fun setConsent(granted: Boolean) {
        // Consent is set in two places. prepare returns null when granted or a PREPARE intent when
        // not, and the activate_vpn app op is set to match, so code reading either one agrees.
        ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.PREPARE"))
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:activate_vpn", Process.myUid(), app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
        )
    }

    /** What the system does with the consent dialog: records the answer and returns it to the activity. */
    fun answerConsent(granted: Boolean) {
        // Read before setConsent. With no consent request pending, consent is still updated but no
        // result is delivered.
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        setConsent(granted)
        if (request != null) {
            shadowOf(activity.get()).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        settle()
    }

    /** Android relaunching the activity with another intent. */
    fun relaunch(intent: Intent) {
        // The old activity is fully torn down before a new one is built with the given intent.
        activity.pause().stop().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    /**
     * Registers the package and a launcher-intent resolution so that queries for launchable apps
     * find it under the given label.
     */
    fun installApp(packageName: String, label: String) {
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
    fun settle() {
        // Three rounds, because work can chain: idling the main looper may hand work to the
        // command thread. After the 60 ms sleep that work may start a service, and that command
        // may post back to the main looper. Each round drains every queued service start.
        repeat(3) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(60)
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                service.withIntent(started).startCommand(0, ++startId)
            }
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Order matters. The activity goes down and its work settles before the service is destroyed,
     * and the Dart side, set through a static, is cleared last.
     */
    fun close() {
        activity.pause().stop().destroy()
        settle()
        service.destroy()
        DartExecutor.setDartSide(null)
    }

    companion object {
        const val PIGEON_PREFIX = "dev.flutter.pigeon.obvoro_tunnel_api."
    }
}
