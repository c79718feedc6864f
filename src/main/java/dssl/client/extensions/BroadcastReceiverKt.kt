/*
 * Builds a BroadcastReceiver from a lambda, which onReceive calls with the receiver itself as
 * this.
 */
package dssl.client.extensions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

inline fun BroadcastReceiver(crossinline onReceiveAction: BroadcastReceiver.(Context, Intent) -> Unit): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceiveAction(context, intent)
        }
    }
}
