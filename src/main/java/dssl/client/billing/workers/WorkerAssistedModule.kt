/*
 * Dagger module whose included module supplies the workers' assisted Factory implementations.
 */
package dssl.client.billing.workers

import com.squareup.inject.assisted.dagger2.AssistedModule
import dagger.Module

@AssistedModule
@Module(includes = [AssistedInject_WorkerAssistedModule::class])
interface WorkerAssistedModule
