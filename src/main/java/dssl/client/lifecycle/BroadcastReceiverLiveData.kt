/*
 * Registers the subclass's receiver with its filter while observers are active, and unregisters it
 * once none remain.
 */
package dssl.client.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import androidx.lifecycle.LiveData

abstract class BroadcastReceiverLiveData<T>(context: Context) : LiveData<T>() {

    protected val applicationContext: Context = context.applicationContext

    override fun onActive() {
        super.onActive()
        applicationContext.registerReceiver(receiver, filter)
    }

    override fun onInactive() {
        // Pairs with the registration in onActive; unregistering a receiver that is not registered
        // throws.
        applicationContext.unregisterReceiver(receiver)
        super.onInactive()
    }

    protected abstract val filter: IntentFilter
    protected abstract val receiver: BroadcastReceiver

}
