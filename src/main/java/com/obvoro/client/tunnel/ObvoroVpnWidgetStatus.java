/*
 * Declares another final subclass of ObvoroVpnWidget with no members of its own.
 */
package com.obvoro.client.tunnel;

public final class ObvoroVpnWidgetStatus extends ObvoroVpnWidget {
}
