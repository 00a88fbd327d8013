/*
 * Exercises the surfaces the system draws outside the app: the quick-settings tile, a home-screen
 * widget, launcher shortcuts, the foreground notification, and the guard that drops touches while
 * another window covers the app. Most tests start disconnected and then call saveConnectedState,
 * so one test covers both branches of a surface. That helper replaces the trusted signing pins,
 * and restorePins puts the installed ones back after every test. setUp clears the tile's
 * process-wide state, so the order in which tests run does not change what a tile first draws.
 * Each test reads Robolectric's shadow queues of started activities and services to see what a tap
 * caused.
 */
package com.obvoro.client.tunnel

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.view.MotionEvent
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShellSurfacesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Both permissions are granted before any test so the notification and overlay paths run
        // their granted branches, not a request.
        shadowOf(app).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS", "android.permission.POST_NOTIFICATIONS")
        // The tile's runtime state is process-wide; each test starts from none.
        ObvoroVpnTileRuntimeState.INSTANCE.clear()
    }

    /**
     * saveConnectedState replaces the process-wide trusted pins, so they are restored after each
     * test whether it passed or failed.
     */
    @org.junit.After
    fun restorePins() = RuntimeSigningPins.INSTANCE.restoreInstalled()

    /** A connected desired state whose bundle passes admission: pinned key, bound session. */
    private fun saveConnectedState() {
        // A fresh key per call, so a bundle signed in one test never verifies under another test's
        // pin.
        val signing = TestSigning()
        // The pin is registered under "test-key", which is also the key_id that TestSigning.sign
        // writes by default.
        RuntimeSigningPins.INSTANCE.setTrusted(mapOf("test-key" to signing.publicKey))
        // The authority file's binding and the bundle's native_session_binding are both "b-1", so
        // the saved bundle is bound to this session.
        java.io.File(app.filesDir, NativeReconnectAuthority.FILE_NAME).writeText("{\"session_id\":\"s-1\",\"binding\":\"b-1\"}")
        val bundle = signing.sign(org.json.JSONObject().put("schema", "obvoro.runtime.v1").put("native_session_binding", "b-1")).toString()
        // Only the signed bundle and CONNECTED are saved; the tile and the shortcuts read this
        // store when they next draw or refresh.
        SharedPreferencesDesiredStateStore(app).save(PersistedTunnelState(DesiredTunnelState.CONNECTED, bundle))
    }

    // Disconnected with no reusable profile the tile is inactive and a tap opens the app; with a
    // connected desired state it is active and a tap disconnects.
    @Test
    fun tileDrawsFromStateAndDispatchesTaps() {
        // The service is created but never bound by a real system, so the link to the
        // quick-settings service has to be injected by hand.
        val controller = Robolectric.buildService(ObvoroVpnTileService::class.java).create()
        val tile = controller.get()
        // The system's quick-settings service, which the tile asks to open activities.
        val opened = mutableListOf<Any?>()
        // IQSService is a hidden interface, so it is loaded by name and answered by a dynamic
        // proxy.
        val qsService = Class.forName("android.service.quicksettings.IQSService")
        val proxy = java.lang.reflect.Proxy.newProxyInstance(qsService.classLoader, arrayOf(qsService)) { _, method, args ->
            if (method.name == "startActivity") opened += args?.get(1)
            // Methods returning a primitive boolean get false, because a null would fail when
            // unboxed; every other method gets null.
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        }
        // mService is TileService's private field, set by reflection so qsTile and startActivity
        // reach the proxy.
        android.service.quicksettings.TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, proxy)
        // onStartListening is what makes the tile read the current state and redraw; the
        // assertions below read the tile after it.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.brand_name), tile.qsTile.label)
        tile.onClick()
        // Exactly one activity is opened by the tap, and nothing goes to the VPN service.
        assertEquals(1, opened.size)
        saveConnectedState()
        // The tile redraws only when listening starts again, so it must be called again after the
        // saved state changes.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        // The tap now reaches the VPN service with the disconnect action instead of opening an
        // activity.
        assertEquals(ObvoroVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun widgetsBindTheirLayoutsAndButtons() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Places a wide widget with its layout; the returned id is what getViewFor needs below.
        val id = widgets.createWidget(ObvoroVpnWidgetWide::class.java, R.layout.obvoro_widget_wide)
        // The widget's update runs on the main looper, so the looper is drained before the drawn
        // view is read.
        ShadowLooper.idleMainLooper()
        val view = widgets.getViewFor(id)
        assertNotNull(view.findViewById(R.id.widget_primary))
        view.findViewById<android.view.View>(R.id.widget_primary)!!.performClick()
        // Disconnected without a session, the primary button opens the app.
        assertEquals("com.obvoro.client.MainActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun launcherShortcutsArePublishedAndDispatched() {
        saveConnectedState()
        // The package-replaced broadcast is what makes the receiver publish the shortcuts from the
        // saved state.
        ObvoroShortcutRefreshReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        assertEquals(setOf("connect", "disconnect"), shortcuts.map { it.id }.toSet())
        // The shortcut carries several intents and the last one is the one that reaches the
        // shortcut activity.
        val disconnect = shortcuts.first { it.id == "disconnect" }.intents!!.last()
        val activity = Robolectric.buildActivity(ObvoroVpnShortcutActivity::class.java, disconnect).setup().get()
        // The activity does its work in setup and finishes at once, so no window is left showing.
        assertTrue(activity.isFinishing)
        assertEquals(ObvoroVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        // A shortcut intent whose stamp no longer matches does nothing.
        val forged = Intent(disconnect).putExtra("obvoro.intent.AUTH_STAMP", "forged")
        assertTrue(Robolectric.buildActivity(ObvoroVpnShortcutActivity::class.java, forged).setup().get().isFinishing)
        // The disconnect started above was already taken off the queue, so null here means the
        // altered shortcut started nothing.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationShowsPhaseActions() {
        val service = Robolectric.buildService(ObvoroVpnService::class.java).create().get()
        val controller = TunnelNotificationController(app)
        // startForeground returns true once the service has gone foreground with this controller's
        // notification.
        assertTrue(controller.startForeground(service))
        controller.updateSnapshot(TunnelSnapshot(phase = TunnelPhase.connected))
        // The notification is looked up by the controller's fixed id, so updateSnapshot replaces
        // it instead of adding a second one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TunnelNotificationController.NOTIFICATION_ID)
        assertEquals(TunnelNotificationController.CHANNEL_ID, notification.channelId)
        // Titles are compared in order: Disconnect first, Pause second.
        assertEquals(listOf("Disconnect", "Pause"), notification.actions.map { it.title.toString() })
        // Each action reaches the service: pause for 15 minutes.
        val pause = shadowOf(notification.actions[1].actionIntent).savedIntent
        assertEquals(ObvoroVpnService.ACTION_PAUSE, pause.action)
        assertEquals(15L, pause.getLongExtra(ObvoroVpnService.EXTRA_PAUSE_MINUTES, 0L))
        // An idle phase with a pause ending a minute from now is drawn as paused.
        controller.updateSnapshot(TunnelSnapshot(phase = TunnelPhase.idle, pauseUntilEpochMs = System.currentTimeMillis() + 60_000))
        val paused = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TunnelNotificationController.NOTIFICATION_ID)
        // While paused the only action left is resume; disconnect and pause are gone.
        assertEquals(listOf(ObvoroVpnService.ACTION_RESUME), paused.actions.map { shadowOf(it.actionIntent).savedIntent.action })
    }

    @Test
    fun protectedActivityDropsObscuredTouches() {
        val now = SystemClock.uptimeMillis()
        // Builds a one-pointer event at (1, 1); the last argument is the flags word, which carries
        // FLAG_WINDOW_IS_OBSCURED.
        fun event(action: Int, flags: Int) = MotionEvent.obtain(now, now, action, 1, arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
            arrayOf(MotionEvent.PointerCoords().apply { x = 1f; y = 1f }), 0, 0, 1f, 1f, 0, 0, 0, flags)
        val delivered = mutableListOf<Int>()
        val guard = ObscuredTouchGuard()
        // Stands in for normal dispatch: it records the masked action of each event the guard
        // passes on and reports it handled.
        val next: (Any?) -> Any = { delivered += (it as MotionEvent).actionMasked; true }
        // An unobscured down is passed through, so delivered starts with ACTION_DOWN.
        guard.dispatch(event(MotionEvent.ACTION_DOWN, 0), next)
        // An obscured move cancels what was delivered and swallows the rest of the gesture.
        assertTrue(guard.dispatch(event(MotionEvent.ACTION_MOVE, MotionEvent.FLAG_WINDOW_IS_OBSCURED), next))
        // The up belongs to the gesture already cancelled, so it is swallowed although it is not
        // obscured.
        guard.dispatch(event(MotionEvent.ACTION_UP, 0), next)
        // Only the down and the cancel the guard made reached the next handler; the move and the
        // up never did.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), delivered)
        // The app's activity filters its own touches the same way.
        val host = DartHost()
        // An obscured down on the real activity is also reported as handled, so the activity keeps
        // its touches behind the same guard.
        assertTrue(host.activity.get().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.FLAG_WINDOW_IS_OBSCURED)))
        host.close()
    }
}
