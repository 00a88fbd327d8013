/*
 * Drives the whole app from a text script in a single test: each line is trimmed, stripped of
 * comments, split into a first word and the rest, and sent to the matching host step, system
 * surface or channel call. After every step it prints what that step started and what the native
 * side sent to Dart, then empties that queue, so each step's output shows only its own effects.
 * The fields server, apkSha256, tileService, opened and widgets carry over from one line to the
 * next: a tile or widget is made once and then reused, and $SERVER and $SHA256 are replaced only
 * after a serve line. Replies are printed rather than checked.
 */
package com.obvoro.client.tunnel

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.service.quicksettings.TileService
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import updateserver.UpdateServer

/**
 * The README's start: launches MainActivity under Robolectric (Android here) and plays the Dart
 * side from a script (-Dobvoro.script, default examples/start.script). Each line is
 * `Api.method [json arguments]` (a Pigeon call), `updater.method {json}` (the updater channel), or a
 * host step: `consent grant|deny`, `permissions grant|deny`, `authority <binding>`, `launch quick-connect|routing <mode>`, `app <package> <label>`,
 * `wait <ms>`, or a system surface: `tile [click]`, `widget <compact|status|wide> [tap <primary|pause>]`,
 * `shortcuts`, `shortcut <id>`, `notification`, `serve` (the update server; `$SERVER` and `$SHA256`
 * in later lines become its APK's URL and digest), or the system acting on the service:
 * `boot <intent action>`, `service <action> [pause minutes]`, `revoke`, `touch [obscured]` (a tap on the app); the user allowing installs from
 * the app (`allow-installs`) and the system installer finishing its sessions (`installer succeed|fail`). It prints every reply and every message the native
 * side sends to Dart; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {
    @Test
    fun run() {
        val host = DartHost()
        // A relative script path is resolved from the working directory the tests run in.
        val script = File(System.getProperty("obvoro.script") ?: "examples/start.script")
        for (raw in script.readLines()) {
            var line = raw.trim()
            // Until a serve line has run, server is null and the placeholders stay as literal
            // text.
            server?.let { line = line.replace("\$SERVER", it.urlFor(APK.name)).replace("\$SHA256", apkSha256) }
            if (line.isEmpty() || line.startsWith("#")) continue
            println("-> $line")
            // Splits on the first run of whitespace only, so "widget wide tap pause" gives head
            // "widget" and rest "wide tap pause"; a line of one word gets an empty rest.
            val (head, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (head) {
                "consent" -> host.answerConsent(rest == "grant")
                "permissions" -> {
                    // The system's runtime-permission dialog answering the activity's request.
                    val activity = host.activity.get()
                    // Drains the activity's started-for-result queue until the permission request
                    // turns up; requests before it are taken off the queue and dropped. If none is
                    // found, names is empty and no result is sent.
                    val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                        .firstOrNull { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
                    val names = request?.intent?.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
                    // Grant changes the permission itself before the result arrives, so a check
                    // made while handling the result already sees it granted.
                    if (rest == "grant") shadowOf(host.app).grantPermissions(*names)
                    // After a first denial Android lets the app explain and ask again.
                    else names.forEach { shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
                    // Every requested name gets the same answer, so one line grants or denies the
                    // whole request.
                    val result = if (rest == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    request?.let {
                        shadowOf(activity).receiveResult(it.intent, android.app.Activity.RESULT_OK, Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
                    }
                    // Settled before printing, so lastReply holds the answer produced by handling
                    // the result.
                    host.settle()
                    println("<- reply ${host.lastReply} (${names.joinToString()})")
                }
                "authority" -> File(host.app.filesDir, NativeReconnectAuthority.FILE_NAME)
                    .writeText(JSONObject().put("session_id", "runner-session").put("binding", rest).toString())
                "launch" -> host.relaunch(
                    if (rest.startsWith("routing ")) {
                        Intent(host.app, com.obvoro.client.MainActivity::class.java)
                            .also { ObvoroAppIntents.INSTANCE.stampRoutingMode(host.app, it, rest.removePrefix("routing ")) }
                    } else {
                        ObvoroAppIntents.INSTANCE.quickConnectLaunchIntent(host.app)
                    },
                )
                "app" -> host.installApp(rest.substringBefore(' '), rest.substringAfter(' '))
                "wait" -> Thread.sleep(rest.toLong())
                "tile" -> tile(host, rest == "click")
                "widget" -> widget(host, rest.split(" "))
                "shortcuts" -> {
                    // Same broadcast the shell test uses to make the receiver publish its
                    // shortcuts.
                    ObvoroShortcutRefreshReceiver().onReceive(host.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
                    println("<- host  shortcuts ${shortcuts(host).map { it.id }}")
                }
                "shortcut" -> {
                    // Picks the published shortcut whose id equals the rest and starts its last
                    // intent; an unknown id throws from first.
                    val activity = Robolectric.buildActivity(ObvoroVpnShortcutActivity::class.java, shortcuts(host).first { it.id == rest }.intents!!.last()).setup()
                    println("<- host  shortcut finishing=${activity.get().isFinishing}")
                }
                "notification" -> {
                    // null when no notification with that id is posted, which prints "(none)".
                    val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(TunnelNotificationController.NOTIFICATION_ID)
                    println("<- host  notification " + (notification?.let {
                        "${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")} | actions=${it.actions.orEmpty().map { action -> action.title }}"
                    } ?: "(none)"))
                }
                "boot" -> TunnelBootReceiver().onReceive(host.app, Intent(rest))
                "service" -> host.app.startService(
                    Intent(host.app, ObvoroVpnService::class.java).setAction(rest.substringBefore(' '))
                        .apply { rest.substringAfter(' ', "").toLongOrNull()?.let { putExtra(ObvoroVpnService.EXTRA_PAUSE_MINUTES, it) } },
                )
                "revoke" -> host.service.get().onRevoke()
                "touch" -> {
                    // A tap on the app's window, seen by a probe on its content; "obscured" is what
                    // Android flags while another window covers it.
                    val reached = mutableListOf<String>()
                    // The probe is added to the activity's content view so touches reach it
                    // through the normal dispatch path.
                    val content = host.activity.get().findViewById<ViewGroup>(android.R.id.content)!!
                    val probe = View(host.app).apply { setOnTouchListener { _, e -> reached += MotionEvent.actionToString(e.actionMasked); true } }
                    content.addView(probe)
                    val decor = host.activity.get().window.decorView
                    // The decor view is measured and laid out at 200 by 200, since without a
                    // layout the probe has no size or position and no touch would land on it.
                    decor.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
                    decor.layout(0, 0, 200, 200)
                    // Touches are placed one pixel inside the probe's top-left corner in window
                    // coordinates, so they hit the probe.
                    val at = IntArray(2).also { probe.getLocationInWindow(it) }
                    val now = SystemClock.uptimeMillis()
                    // A down and an up make one tap; both carry the obscured flag or neither does.
                    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                        host.activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
                            arrayOf(MotionEvent.PointerCoords().apply { x = at[0] + 1f; y = at[1] + 1f }), 0, 0, 1f, 1f, 0, 0, 0,
                            if (rest == "obscured") MotionEvent.FLAG_WINDOW_IS_OBSCURED else 0))
                    }
                    // The probe is removed so later steps see the content view as it was.
                    content.removeView(probe)
                    // An empty list means the guard swallowed the tap before any view saw it.
                    println("<- host  touch${if (rest.isEmpty()) "" else " $rest"}: the window got $reached")
                }
                "allow-installs" -> shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
                "installer" -> {
                    // What Android's installer sends a committed session's status receiver.
                    val installer = host.app.packageManager.packageInstaller
                    // Every session the app opened is visited, whether committed or not.
                    installer.allSessions.forEach { info ->
                        val session = Shadow.extract<Any>(installer.openSession(info.sessionId))
                        // statusReceiver is read by reflection from the shadow session; it is set
                        // only once the app commits the session, so null means not committed and
                        // nothing is sent.
                        val receiver = session.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(session) as IntentSender?
                        println("<- host  installer session ${info.sessionId} committed=${receiver != null} -> $rest")
                        // The status intent carries the session id and success or failure, the two
                        // extras an installer status receiver reads.
                        receiver?.sendIntent(host.app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, info.sessionId)
                            .putExtra(PackageInstaller.EXTRA_STATUS, if (rest == "succeed") PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE), null, null)
                    }
                }
                "serve" -> {
                    // The debuggable build, which may fetch updates from a loopback server.
                    host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
                    // Serves the APK built at the path APK names; the file must exist when this
                    // line runs.
                    server = UpdateServer(APK.toPath())
                    // Lowercase hex, two digits per byte, so 32 digest bytes give the 64
                    // characters that replace $SHA256.
                    apkSha256 = MessageDigest.getInstance("SHA-256").digest(APK.readBytes()).joinToString("") { "%02x".format(it) }
                }
                else ->
                    if (head.startsWith("updater.")) {
                        // A blank rest passes null rather than an empty map; otherwise the JSON
                        // object becomes a plain Kotlin map.
                        val arguments = rest.takeIf { it.isNotBlank() }?.let { toJava(JSONObject(it)) as Map<String, Any?> }
                        println("<- reply ${host.updater(head.removePrefix("updater."), arguments)}")
                    } else {
                        // A blank rest means no arguments; otherwise the rest must be a JSON
                        // array, whose items are spread as call arguments.
                        val arguments = toJava(JSONArray(rest.ifBlank { "[]" })) as List<*>
                        // Checks whether a handler is registered for the call's channel name, to
                        // tell a pending reply from a call nothing would answer.
                        val handled = host.activity.get().flutterEngine!!.dartExecutor.hasHandler(DartHost.PIGEON_PREFIX + head)
                        // A null reply prints "(not yet)" when a handler exists and "(no handler)"
                        // when none does.
                        println("<- reply ${host.call(head, *arguments.toTypedArray()) ?: if (handled) "(not yet)" else "(no handler)"}")
                    }
            }
            // Runs after every step, including silent ones, so a service a step started gets
            // handled before the next line.
            printStarted(host)
            host.received.forEach { (channel, value) -> println("<- dart  $channel $value") }
            // Cleared so the next step prints only the messages it caused.
            host.received.clear()
        }
        host.close()
        server?.close()
    }

    /**
     * Set by a serve line; while null, lines keep $SERVER and $SHA256 unchanged.
     */
    private var server: UpdateServer? = null
    private var apkSha256 = ""
    /**
     * Kept so every tile line talks to one service, whose state carries over between a draw and a
     * later click.
     */
    private var tileService: TileService? = null
    /**
     * Filled by the proxy's startActivity calls and emptied after each tile step is printed.
     */
    private val opened = mutableListOf<Any?>()

    /** The system's quick-settings panel: shows the tile, or taps it. */
    private fun tile(host: DartHost, click: Boolean) {
        // The service and its proxy are built on the first tile line only; later lines reuse them.
        val tile = tileService ?: Robolectric.buildService(ObvoroVpnTileService::class.java).create().get().also { tile ->
            val qsService = Class.forName("android.service.quicksettings.IQSService")
            // The same hidden-interface proxy as the shell test: false for primitive booleans so
            // unboxing cannot fail, null for everything else.
            val proxy = java.lang.reflect.Proxy.newProxyInstance(qsService.classLoader, arrayOf(qsService)) { _, method, args ->
                if (method.name == "startActivity") opened += args?.get(1)
                if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
            TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, proxy)
            tileService = tile
        }
        // A click taps the tile; any other tile line redraws it from the current state.
        if (click) tile.onClick() else tile.onStartListening()
        // Drains work the tile posted to the main looper before its state is read.
        ShadowLooper.idleMainLooper()
        // Tile states 0, 1 and 2 are unavailable, inactive and active, so the state indexes this
        // list directly.
        println("<- host  tile state=${listOf("unavailable", "inactive", "active")[tile.qsTile.state]} label=${tile.qsTile.label} subtitle=${tile.qsTile.subtitle}")
        opened.forEach { println("<- host  tile opens $it") }
        opened.clear()
    }

    /**
     * Maps a widget kind word to the id it was placed under, so each kind is placed once and then
     * redrawn.
     */
    private val widgets = mutableMapOf<String, Int>()

    /** A home-screen widget: placed on first use, then drawn, or a button tapped. */
    private fun widget(host: DartHost, words: List<String>) {
        val manager = shadowOf(AppWidgetManager.getInstance(host.app))
        // Any word other than compact or status places a wide widget, stored under that word, so a
        // misspelt kind gets its own wide widget.
        val id = widgets.getOrPut(words[0]) {
            when (words[0]) {
                "compact" -> manager.createWidget(ObvoroVpnWidgetCompact::class.java, R.layout.obvoro_widget_compact)
                "status" -> manager.createWidget(ObvoroVpnWidgetStatus::class.java, R.layout.obvoro_widget_status)
                else -> manager.createWidget(ObvoroVpnWidgetWide::class.java, R.layout.obvoro_widget_wide)
            }
        }
        // Settled before reading, so the view shows the update triggered by placement or by the
        // previous step.
        host.settle()
        val view = manager.getViewFor(id)
        println("<- host  widget ${words[0]} ${texts(view)}")
        // "tap" presses the primary button unless the next word is "pause".
        if (words.getOrNull(1) == "tap") {
            view.findViewById<View>(if (words.getOrNull(2) == "pause") R.id.widget_pause else R.id.widget_primary)!!.performClick()
        }
    }

    /**
     * Collects the text of every TextView in the tree, depth first, children in order.
     */
    private fun texts(view: View): List<CharSequence> =
        when (view) {
            is TextView -> listOf(view.text)
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

    private fun shortcuts(host: DartHost) = host.app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts

    /** What a step started: activities, then services (handed to the real service). */
    private fun printStarted(host: DartHost) {
        // Drains every activity started so far; the service is only peeked, so its intent stays
        // queued for settle to hand over.
        generateSequence { shadowOf(host.app).nextStartedActivity }.forEach { println("<- host  starts activity ${it.component?.className} ${it.action}") }
        shadowOf(host.app).peekNextStartedService()?.let { println("<- host  starts service ${it.action}") }
        host.settle()
    }


    private companion object {
        /**
         * Resolved from the working directory, like the default script path.
         */
        val APK = File("target/android/obvoro-update.apk")
    }

    /**
     * Turns parsed JSON into plain Kotlin lists, maps and values before they go to host calls.
     */
    private fun toJava(value: Any?): Any? =
        when (value) {
            is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
            is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
            is Int -> value.toLong()
            // The JSON null marker becomes a Kotlin null.
            JSONObject.NULL -> null
            else -> value
        }
}
