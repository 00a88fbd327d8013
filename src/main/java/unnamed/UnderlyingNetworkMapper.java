/*
 * Turns an Android Network into a result using the held ConnectivityManager. Kind 0 describes the
 * network and every other kind inspects it, both through helper functions in the tunnel engine.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import android.net.ConnectivityManager;
import android.net.Network;

import com.obvoro.client.tunnel.engine.AndroidUnderlyingNetworkSessionKt;

public final class UnderlyingNetworkMapper implements Function1 {
    public final ConnectivityManager connectivityManager;
    public final int kind;

    public UnderlyingNetworkMapper(ConnectivityManager connectivityManager, int i) {
        this.kind = i;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // The argument must be a Network or the cast throws ClassCastException; a null
                // passes the cast unchanged.
                return AndroidUnderlyingNetworkSessionKt.describeNetwork(this.connectivityManager, (Network) obj);
            default:
                return AndroidUnderlyingNetworkSessionKt.inspectNetwork(this.connectivityManager, (Network) obj);
        }
    }
}
