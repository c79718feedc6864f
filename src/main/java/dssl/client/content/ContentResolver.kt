/*
 * Kotlin extensions that give ContentResolver's query, update and delete default null arguments,
 * so callers pass only the Uri, plus values for update. Each body hands every argument to the
 * platform member of the same name, and Kotlin picks a member over an extension, so nothing
 * recurses.
 */
package dssl.client.content

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal

/**
 * For example, query(uri) fills in null for the projection, selection, arguments, sort order and
 * signal, and returns what the platform query returns.
 */
fun ContentResolver.query(
        uri: Uri,
        projection: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String? = null,
        cancellationSignal: CancellationSignal? = null
): Cursor = query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)

fun ContentResolver.update(
        uri: Uri,
        values: ContentValues,
        where: String? = null,
        selectionArgs: Array<String>? = null
): Int = update(uri, values, where, selectionArgs)

fun ContentResolver.delete(
        uri: Uri,
        where: String? = null,
        selectionArgs: Array<String>? = null
): Int = delete(uri, where, selectionArgs)
