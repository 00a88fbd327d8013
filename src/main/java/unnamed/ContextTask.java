/*
 * A no-argument task holding a Context, whose kind number picks what invoke does.
 */
package unnamed;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.ObvoroWidgetRefreshReceiver;

/**
 * Merged context lambdas: kind 1 asks the widgets to redraw when the session changes.
 */
public final class ContextTask implements Function0<Object> {
    private final Context context;
    private final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kind 1 passes the held context to ObvoroWidgetRefreshReceiver's companion and returns
        // its result; any other kind throws at invoke.
        if (kind == 1) {
            return ObvoroWidgetRefreshReceiver.Companion.onSessionChanged(context);
        }
        throw new IllegalStateException("unknown context task kind " + kind);
    }
}
