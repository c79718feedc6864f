/*
 * Builds AlarmViewModel or a subclass by reflection, passing the alarmId set on the factory and a
 * repository taken from the injected provider on every create call.
 */
package dssl.client.screens.alarms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import dssl.client.cloud.AlarmsRepository

import javax.inject.Inject
import javax.inject.Provider

class AlarmViewModelFactory @Inject constructor(private val repositoryProvider: Provider<AlarmsRepository>) :
    ViewModelProvider.Factory {
    /**
     * Must be assigned before the view model is first requested, or create throws
     * IllegalStateException.
     */
    var alarmId: Long? = null

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!AlarmViewModel::class.java.isAssignableFrom(modelClass)) {
            throw IllegalArgumentException("Model class ${modelClass.canonicalName} does not extend ${AlarmViewModel::class.java.canonicalName}")
        }

        val alarmId = alarmId ?: throw IllegalStateException("alarmId must be set")
        // Long::class.java is the primitive long, so every subclass needs a public (long,
        // AlarmsRepository) constructor, otherwise getConstructor throws.
        return modelClass.getConstructor(Long::class.java, AlarmsRepository::class.java).newInstance(
            alarmId,
            repositoryProvider.get()
        ) as T
    }
}
