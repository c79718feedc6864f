package dssl.client.extensions

import android.os.Parcel

/**
 * Read a boolean value from the Parcel
 * @return The value from the Parcel
 */
fun Parcel.readBoolean(): Boolean = readInt() != 0

/**
 * Write a boolean value into the Parcel
 * @param value Some value to write out
 */
fun Parcel.writeBoolean(value: Boolean) = writeInt(if (value) 1 else 0)
