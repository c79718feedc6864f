// Stand-in for room-ktx's CoroutinesRoom (androidx.room:room-ktx), which no registry serves here;
// the generated DAOs run their suspend queries through it. A query runs on the database's query
// executor (its transaction executor when it makes its own transaction); inside withTransaction it
// runs on the transaction's thread, and on a thread that holds a transaction it runs at once.
package androidx.room

import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

class CoroutinesRoom private constructor() {
    companion object {
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }
            val dispatcher = coroutineContext[TransactionElement]?.takeIf { it.db === db }?.dispatcher
                ?: (if (inTransaction) db.transactionExecutor else db.queryExecutor).asCoroutineDispatcher()
            return withContext(dispatcher) { callable.call() }
        }
    }
}
