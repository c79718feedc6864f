// Stand-in for paging-runtime-ktx's toLiveData (androidx.paging:paging-runtime-ktx), which no
// registry serves here. It builds the LiveData with the served LivePagedListBuilder.
package androidx.paging

import androidx.lifecycle.LiveData

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(
    pageSize: Int,
    boundaryCallback: PagedList.BoundaryCallback<Value>? = null
): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, pageSize)
        .setBoundaryCallback(boundaryCallback)
        .build()
