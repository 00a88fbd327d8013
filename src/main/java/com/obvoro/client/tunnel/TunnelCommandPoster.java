/*
 * Accepts a task for execution; a false return from post means the task was rejected.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.functions.Function0;

public interface TunnelCommandPoster {
   boolean post(Function0 task);
}
