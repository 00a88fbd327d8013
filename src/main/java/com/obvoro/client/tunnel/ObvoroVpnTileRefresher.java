/*
 * Asks the system to bind the Quick Settings tile service so the tile can refresh its state. Any
 * failure is logged as a warning and is not passed on to the caller.
 */
package com.obvoro.client.tunnel;

import kotlin.Unit;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import unnamed.ResultKt;

public final class ObvoroVpnTileRefresher {
    public static final ObvoroVpnTileRefresher INSTANCE = new ObvoroVpnTileRefresher();

    private ObvoroVpnTileRefresher() {
    }

    public final void request(Context context) {
        Object result;
        try {
            Context applicationContext = context.getApplicationContext();
            ComponentName component = new ComponentName(context, ObvoroVpnTileService.class);
            TileService.requestListeningState(applicationContext, component);
            result = Unit.INSTANCE;
        } catch (Throwable throwable) {
            result = new kotlin.Result.Failure(throwable);
        }

        // Nothing is logged on success.
        Throwable failure = ResultKt.exceptionOrNull(result);
        TunnelLogger it;
        if (failure != null) {
            it = TunnelLogger.INSTANCE;
            it.w("ObvoroVpnTile", "Unable to refresh Quick Settings tile", failure);
        }
    }
}
