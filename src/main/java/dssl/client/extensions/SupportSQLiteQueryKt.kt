/*
 * Builds a SupportSQLiteQuery by setting up a table's builder in one lambda, and adds vararg forms
 * of columns and selection.
 */
package dssl.client.extensions

import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQueryBuilder

inline fun buildSupportSQLiteQuery(
    tableName: String,
    block: SupportSQLiteQueryBuilder.() -> Unit
): SupportSQLiteQuery {
    val builder = SupportSQLiteQueryBuilder.builder(tableName)
    block(builder)
    return builder.create()
}

/**
 * Member functions win over extensions, so these call the builder's array overloads rather than
 * themselves.
 */
fun SupportSQLiteQueryBuilder.columns(vararg columns: String) = columns(columns)
fun SupportSQLiteQueryBuilder.selection(selection: String, vararg bindArgs: Any) =
    selection(selection, bindArgs)
