/*
 * Names three run modes: SYNC, SYNC_UI_ONLY and ASYNC.
 */
package dssl.client.extensions

enum class RunBehavior { SYNC, SYNC_UI_ONLY, ASYNC }
