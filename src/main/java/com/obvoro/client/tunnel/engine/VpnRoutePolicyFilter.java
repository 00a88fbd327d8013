/*
 * Route predicate over a fixed RouteRange, usable as a Kotlin one-argument function. Each VpnRoute
 * passed in is checked by one of two range tests, and the answer comes back as a boxed Boolean.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jvm.functions.Function1;

public final class VpnRoutePolicyFilter implements Function1 {
    // 0 selects the within-range check, any other value the inside-range check.
    public final int policy;
    public final RouteRange range;

    public VpnRoutePolicyFilter(RouteRange routeRange, int i) {
        this.policy = i;
        this.range = routeRange;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.policy;
        RouteRange routeRange = this.range;
        // The cast throws ClassCastException for any argument that is not a VpnRoute.
        VpnRoute it = (VpnRoute) obj;
        switch (i) {
            case 0:
                return Boolean.valueOf(VpnRoutePolicyKt.isRouteWithinRange(routeRange, it));
            default:
                return Boolean.valueOf(VpnRoutePolicyKt.isRouteInsideRange(routeRange, it));
        }
    }
}
