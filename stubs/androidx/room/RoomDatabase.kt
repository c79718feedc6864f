// Stand-in for room-ktx's withTransaction (androidx.room:room-ktx), which no registry serves here.
// The block runs in one database transaction on a thread of its own; DAO calls made from it join
// that transaction (see CoroutinesRoom). A call from inside a running transaction joins it.
package androidx.room

import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R {
    if (coroutineContext[TransactionElement]?.db === this) {
        return block()
    }
    // Each outer call gets a new thread, unlike room-ktx, which borrows one from the database's
    // transaction executor.
    val executor = Executors.newSingleThreadExecutor()
    try {
        val dispatcher = executor.asCoroutineDispatcher()
        return withContext(dispatcher + TransactionElement(this, dispatcher)) {
            beginTransaction()
            try {
                val result = block()
                setTransactionSuccessful()
                result
            } finally {
                endTransaction()
            }
        }
    } finally {
        executor.shutdown()
    }
}

/** Marks a coroutine that runs inside withTransaction of [db], with the transaction's thread. */
internal class TransactionElement(val db: RoomDatabase, val dispatcher: CoroutineDispatcher) :
    AbstractCoroutineContextElement(TransactionElement) {
    companion object Key : CoroutineContext.Key<TransactionElement>
}
