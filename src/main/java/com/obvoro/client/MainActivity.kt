/*
 * Hosts the Flutter UI and connects it to native code. configureFlutterEngine registers each host
 * API and the updater channel on the engine's messenger and binds the tunnel bridge, and
 * cleanUpFlutterEngine reverses those steps. Launch intents from onCreate and onNewIntent go
 * through the pending-intent reducer into two fields that the quick-connect host API consumes
 * later, and Dart is pinged when something is pending. VPN consent and runtime permission results
 * come back through the activity-result callbacks and are routed by request code to the bridge or
 * to the Wi-Fi permission controller.
 */
package com.obvoro.client

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import com.obvoro.client.tunnel.AndroidWifiIdentityPermissionController
import com.obvoro.client.tunnel.AppInventoryApi
import com.obvoro.client.tunnel.FlutterTunnelEventApi
import com.obvoro.client.tunnel.ObvoroAppIntents
import com.obvoro.client.tunnel.ObvoroPendingAppIntentReducer
import com.obvoro.client.tunnel.ObvoroPendingAppIntentState
import com.obvoro.client.tunnel.ObvoroProtectedActivity
import com.obvoro.client.tunnel.PackageManagerAppInventory
import com.obvoro.client.tunnel.QuickConnectFlutterApi
import com.obvoro.client.tunnel.QuickConnectHostApi
import com.obvoro.client.tunnel.TunnelBridge
import com.obvoro.client.tunnel.TunnelControlApi
import com.obvoro.client.tunnel.VpnConsent
import com.obvoro.client.tunnel.initial.AndroidInitialAttemptApi
import com.obvoro.client.tunnel.permissions.WifiIdentityPermissionApi
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import unnamed.DispatchingHandler
import unnamed.MainActivityProvider
import unnamed.StagingLock
import unnamed.UpdateController
import unnamed.UpdateHost

/**
 * The app's one activity: the Flutter screens, with every native API registered on the engine's
 * messenger, the VPN consent and Wi-Fi permission results handed on, and quick-connect launches
 * kept until Dart asks for them.
 */
class MainActivity : ObvoroProtectedActivity() {
    /** Set by a quick-connect launch; QuickConnectHostApi reads and clears it. */
    @JvmField
    var openConnectRequested: Boolean = false

    /** A routing mode stamped on the launch intent; QuickConnectHostApi reads and clears it. */
    @JvmField
    var pendingRoutingMode: String? = null

    /**
     * Created on first access, so MainActivityProvider runs only once the activity exists; the
     * cast throws if the provider yields another type.
     */
    private val bridge: TunnelBridge by lazy { MainActivityProvider(this, 1).invoke() as TunnelBridge }
    private val wifiIdentityPermissions: AndroidWifiIdentityPermissionController by lazy {
        // Comes from the same provider with selector 2. Permission results reach it through
        // onRequestPermissionsResult, and cleanUpFlutterEngine disposes it.
        MainActivityProvider(this, 2).invoke() as AndroidWifiIdentityPermissionController
    }
    /**
     * Non-null only between configureFlutterEngine and cleanUpFlutterEngine. An intent that
     * arrives outside that span is still stored in the fields, but Dart is not pinged.
     */
    private var quickConnectFlutterApi: QuickConnectFlutterApi? = null
    /**
     * Kept so cleanup can detach the handler that was installed on it.
     */
    private var updaterChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate. If the quick-connect API is not set yet, the fields still
        // hold the request for Dart to fetch later.
        takeAppIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent instead of the one that first
        // launched the activity.
        setIntent(intent)
        takeAppIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Consent or permissions can change while the activity is in the background, so the bridge
        // re-reads that state on every resume.
        bridge.onPermissionStateChanged()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger: BinaryMessenger = flutterEngine.dartExecutor
        TunnelControlApi.setUp(messenger, bridge)
        AndroidInitialAttemptApi.setUp(messenger, bridge)
        // The event API is attached before bind, so anything the bridge emits once bound has a
        // receiver.
        bridge.setEventApi(FlutterTunnelEventApi(messenger, ""))
        bridge.bind()
        quickConnectFlutterApi = QuickConnectFlutterApi(messenger, "")
        QuickConnectHostApi.setUp(messenger, StagingLock(QUICK_CONNECT_KIND, this))
        WifiIdentityPermissionApi.setUp(messenger, wifiIdentityPermissions)
        AppInventoryApi.setUp(messenger, PackageManagerAppInventory(this))
        // UpdateHost wraps this same channel, so the update controller can call back into Dart on
        // the channel whose handler it serves.
        updaterChannel = MethodChannel(messenger, UPDATER_CHANNEL).also { channel ->
            channel.setMethodCallHandler(DispatchingHandler(UPDATER_HANDLER_KIND, UpdateController(this, UpdateHost(channel))))
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger: BinaryMessenger = flutterEngine.dartExecutor
        // Teardown mirrors setup: the bridge stops emitting and unbinds first, then each host API
        // is unregistered. super runs last, so the engine is still usable while handlers are
        // cleared.
        bridge.setEventApi(null)
        bridge.unbind()
        wifiIdentityPermissions.dispose()
        // Passing null to setUp removes that API's handlers from the messenger.
        TunnelControlApi.setUp(messenger, null)
        AndroidInitialAttemptApi.setUp(messenger, null)
        QuickConnectHostApi.setUp(messenger, null)
        WifiIdentityPermissionApi.setUp(messenger, null)
        AppInventoryApi.setUp(messenger, null)
        updaterChannel?.setMethodCallHandler(null)
        updaterChannel = null
        // From here on, takeAppIntent still stores requests but pings no one.
        quickConnectFlutterApi = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /** Asks Android for VPN consent; when it is already granted the bridge hears at once. */
    fun requestVpnPermission() {
        // prepare returns null when this app already holds VPN consent; otherwise it returns the
        // system consent intent. VpnConsent.probe then reports the actual consent state rather
        // than assuming a grant.
        val consentIntent = VpnService.prepare(this)
        if (consentIntent == null) {
            bridge.onConsentResult(VpnConsent.probe(this))
            return
        }
        @Suppress("DEPRECATION")
        startActivityForResult(consentIntent, VPN_CONSENT_REQUEST)
    }

    /** The Wi-Fi identity permission controller's launcher. */
    fun requestWifiIdentityPermissions(permissions: Array<String>) {
        // The answer comes back in onRequestPermissionsResult under
        // WIFI_IDENTITY_PERMISSION_REQUEST.
        requestPermissions(permissions, WIFI_IDENTITY_PERMISSION_REQUEST)
    }

    /** The VPN state is drawn by the Flutter screens; there is no native button to update. */
    fun updateWireGuardVpnButton() {
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored and consent is probed again, so the bridge gets the same kind of
        // answer whether the dialog was accepted or cancelled.
        if (requestCode == VPN_CONSENT_REQUEST) {
            bridge.onConsentResult(VpnConsent.probe(this))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == WIFI_IDENTITY_PERMISSION_REQUEST) {
            // Neither the permission names nor grantResults are passed on; the controller is only
            // told that a result arrived.
            wifiIdentityPermissions.onPermissionResult()
        }
    }

    private fun takeAppIntent(launchIntent: Intent?) {
        // Runs before the null check, so it runs for every call, even one with no intent.
        ObvoroAppIntents.INSTANCE.initialize(this)
        // The current fields are the reducer's input, so its result can keep a request that Dart
        // has not consumed yet. A null intent returns before any field changes.
        val state =
            ObvoroPendingAppIntentReducer.INSTANCE.reduce(
                ObvoroPendingAppIntentState(openConnectRequested, pendingRoutingMode),
                launchIntent ?: return,
            )
        openConnectRequested = state.openConnectRequested
        pendingRoutingMode = state.pendingRoutingModeIntent
        // Dart is pinged whenever anything is pending, including a request carried over from an
        // earlier intent. The empty lambda discards the reply.
        if (state.openConnectRequested || state.pendingRoutingModeIntent != null) {
            quickConnectFlutterApi?.onQuickConnectIntentAvailable { }
        }
    }

    companion object {
        /** The updater's method channel, in the style of the app's other channel names. */
        const val UPDATER_CHANNEL = "com.obvoro.client/updater"
        /**
         * Request codes that route results to the right handler; they only need to differ from
         * each other and from any other codes this activity uses.
         */
        private const val VPN_CONSENT_REQUEST = 4101
        private const val WIFI_IDENTITY_PERMISSION_REQUEST = 4102
        private const val QUICK_CONNECT_KIND = 3
        private const val UPDATER_HANDLER_KIND = 0
    }
}
