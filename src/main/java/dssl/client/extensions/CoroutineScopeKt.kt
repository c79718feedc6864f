/*
 * Launches a coroutine in this scope on the main dispatcher, passing start and block through
 * unchanged.
 */
package dssl.client.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchAtMain(start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
    return launch(Dispatchers.Main, start, block)
}
