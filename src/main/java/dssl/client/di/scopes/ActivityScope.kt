/*
 * Dagger scope: bindings marked with it are kept once per component that carries this scope.
 */
package dssl.client.di.scopes

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
