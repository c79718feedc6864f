/*
 * Dagger scope for bindings cached once per component annotated with it.
 */
package dssl.client.di.scopes

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class FragmentScope
