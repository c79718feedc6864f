// Stand-in for work-runtime-ktx's workDataOf (androidx.work:work-runtime-ktx), which no registry
// serves here: a Data holding the given pairs.
package androidx.work

fun workDataOf(vararg pairs: Pair<String, Any?>): Data {
    val builder = Data.Builder()
    for ((key, value) in pairs) {
        builder.put(key, value)
    }
    return builder.build()
}
