/*
 * Extension factories for SavedStateHandleDelegate, with T taken from the declared property type.
 * value() throws on read when the key is absent, value(defaultValue) falls back, and valueOrNull()
 * returns null.
 */
@file:JvmName("SavedStateHandleDelegateKt")

package dssl.client.common.delegates

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlin.properties.ReadWriteProperty

fun <T> SavedStateHandle.value(): ReadWriteProperty<ViewModel, T> {
    return SavedStateHandleDelegate(this)
}

fun <T : Any> SavedStateHandle.value(defaultValue: T): ReadWriteProperty<ViewModel, T> {
    return SavedStateHandleDelegate(this, defaultValue)
}

fun <T> SavedStateHandle.valueOrNull(): ReadWriteProperty<ViewModel, T?> {
    return SavedStateHandleDelegate(this, isNullable = true)
}
