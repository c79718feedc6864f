/*
 * Declares one operation: renewing a session, reported through a Completable.
 */
package dssl.client.restful

import io.reactivex.Completable

interface AuthProvider {
    fun renewSession(): Completable
}
