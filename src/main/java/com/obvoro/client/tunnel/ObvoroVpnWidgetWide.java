/*
 * Declares a third final subclass of ObvoroVpnWidget with no added members.
 */
package com.obvoro.client.tunnel;

public final class ObvoroVpnWidgetWide extends ObvoroVpnWidget {
}
