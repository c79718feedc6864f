/*
 * Injectable holder that reads the package name and main activity from the static
 * MainActivity.context when it is built. The cast fails unless that context is a MainActivity.
 */
package dssl.client.billing

import dssl.client.MainActivity
import dssl.client.util.BasicDoorway
import javax.inject.Inject

class BillingDoorway @Inject constructor() : BasicDoorway() {
    val packageName: String
    val context: MainActivity

    init {
        packageName = MainActivity.context.packageName
        context = MainActivity.context as MainActivity
    }
}
