/*
 * Subcomponent that builds FactoryOfWorkerFactories together with every factory binding from its
 * two modules.
 */
package dssl.client.billing.workers

import dagger.Subcomponent

@Subcomponent(modules = [
    WorkerAssistedModule::class,
    WorkerBindingModule::class
])
interface WorkerComponent {

    fun factory(): FactoryOfWorkerFactories

    @Subcomponent.Builder
    interface Builder {
        fun build(): WorkerComponent
    }
}
