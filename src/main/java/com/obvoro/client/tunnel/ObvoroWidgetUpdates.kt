/*
 * Redraws every placed home-screen widget from the current tunnel state. A request first moves to
 * the main thread and stops early if no provider has widget IDs. It then reads the snapshot, the
 * session and the stored pause time through the mapper and passes the result to a throttle that is
 * built on first use and schedules work on the main handler. Each render binds that one state into
 * every widget of the three providers, each provider with its own layout.
 */
package com.obvoro.client.tunnel

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object ObvoroWidgetUpdates {
    /**
     * Pairs each widget provider class with the layout its widgets are bound from.
     */
    private val providers = listOf(
        ObvoroVpnWidgetCompact::class.java to R.layout.obvoro_widget_compact,
        ObvoroVpnWidgetStatus::class.java to R.layout.obvoro_widget_status,
        ObvoroVpnWidgetWide::class.java to R.layout.obvoro_widget_wide,
    )

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first use inside the posted runnable, so it is only read and written on the main
     * thread.
     */
    private var throttle: WidgetUpdateThrottle<ObvoroWidgetState>? = null

    fun redraw(context: Context) {
        request(context, enforceMinInterval = true)
    }

    fun request(context: Context, enforceMinInterval: Boolean = false) {
        val appContext = context.applicationContext
        val redraw = Runnable {
            if (!hasWidgets(appContext)) return@Runnable
            val coordinator = throttle ?: WidgetUpdateThrottle<ObvoroWidgetState>(
                SystemClock::elapsedRealtime,
                { delayMs, action -> handler.postDelayed({ action() }, delayMs) },
                { state -> render(appContext, state) },
            ).also { throttle = it }
            // The state is read at run time, after the move to the main thread; redraw sends
            // immediate = true, while request defaults to false.
            coordinator.request(state(appContext), immediate = enforceMinInterval)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            redraw.run()
        } else {
            handler.post(redraw)
        }
    }

    private fun state(context: Context): ObvoroWidgetState {
        // The pause time comes from the stored desired state and replaces the snapshot's own
        // value, and subscription access stays null, so this path never yields NoAccess.
        return ObvoroWidgetStateMapper.map(
            snapshot = ObvoroVpnTileRuntimeState.INSTANCE.currentSnapshot(),
            hasSession = NativeReconnectAuthority(context).hasSession(),
            pauseUntilEpochMs = SharedPreferencesDesiredStateStore(context).load().pauseUntilEpochMs,
        )
    }

    private fun hasWidgets(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        return providers.any { (providerClass, _) ->
            manager.getAppWidgetIds(ComponentName(context, providerClass)).isNotEmpty()
        }
    }

    private fun render(context: Context, state: ObvoroWidgetState) {
        val manager = AppWidgetManager.getInstance(context)
        providers.forEach { (providerClass, layoutRes) ->
            val ids = manager.getAppWidgetIds(ComponentName(context, providerClass))
            ids.forEach { appWidgetId ->
                manager.updateAppWidget(
                    appWidgetId,
                    ObvoroWidgetBinder.INSTANCE.bind(context, layoutRes, state),
                )
            }
        }
    }
}
