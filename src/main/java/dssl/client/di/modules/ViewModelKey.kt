/*
 * Map key annotation: the given view model class becomes the entry's key in Dagger-built view
 * model maps.
 */
package dssl.client.di.modules

import androidx.lifecycle.ViewModel

import dagger.MapKey

import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@MapKey
@Target(AnnotationTarget.FUNCTION)
annotation class ViewModelKey(val value: KClass<out ViewModel>)
