/*
 * Parcelable base whose describeContents returns 0. parcelableCreator builds a Creator from a read
 * lambda, and the reified T lets newArray allocate a typed array.
 */
package dssl.client.util

import android.os.Parcel

interface Parcelable : android.os.Parcelable {
    override fun describeContents(): Int = 0
}

inline fun <reified T : Any> parcelableCreator(noinline create: (Parcel) -> T): android.os.Parcelable.Creator<T> =
        object : android.os.Parcelable.Creator<T> {
            override fun createFromParcel(source: Parcel): T = create(source)
            override fun newArray(size: Int): Array<T?> = arrayOfNulls<T>(size)
        }
