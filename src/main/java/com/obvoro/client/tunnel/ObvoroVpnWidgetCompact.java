/*
 * Declares a final subclass of ObvoroVpnWidget that adds no members.
 */
package com.obvoro.client.tunnel;

public final class ObvoroVpnWidgetCompact extends ObvoroVpnWidget {
}
