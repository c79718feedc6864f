// Stand-in for work-runtime-ktx's OneTimeWorkRequestBuilder (androidx.work:work-runtime-ktx),
// which no registry serves here.
package androidx.work

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)
