package com.obvoro.client.tunnel;

import unnamed.PropertyGetter;

/**
 * Returns false when the task could not be queued; dispatchers treat that as failure.
 */
public abstract interface TunnelCommandPoster {
   boolean post(PropertyGetter task);
}
