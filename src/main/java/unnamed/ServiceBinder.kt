/*
 * A single-method binder whose three-argument form fills in BIND_AUTO_CREATE as the flags, so the
 * service is created on binding if it is not already running.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection

/** Binds a service connection; the bridge passes Context.bindService. */
fun interface ServiceBinder {
    fun bind(context: Context, intent: Intent, connection: ServiceConnection, flags: Int): Boolean

    fun bind(context: Context, intent: Intent, connection: ServiceConnection): Boolean =
        bind(context, intent, connection, Context.BIND_AUTO_CREATE)
}
