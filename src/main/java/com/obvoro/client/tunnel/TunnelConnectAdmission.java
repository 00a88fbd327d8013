/*
 * TunnelCoordinator.connect hands startEngine to runIfCurrent and treats a false result as
 * superseded.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

/**
 * Whether a connect admitted by the user-disconnect fence still stands; runIfCurrent runs the
 * block only while it does and reports whether it ran.
 */
public interface TunnelConnectAdmission {
    boolean isCurrent();

    boolean runIfCurrent(Function0 block);
}
