/*
 * Creates an AlarmsViewModel for alarmCategoryId, which must be set before the ViewModelProvider
 * calls create, or an IllegalStateException is thrown. Each call takes a repository from the
 * injected Provider and casts the result to T without checking modelClass.
 */
package dssl.client.screens.alarms.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dssl.client.cloud.AlarmsRepository
import javax.inject.Inject
import javax.inject.Provider

class AlarmsViewModelFactory @Inject constructor(private val repositoryProvider: Provider<AlarmsRepository>) :
    ViewModelProvider.Factory {

    var alarmCategoryId: Long? = null //Set ID before ViewModel get() called

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val alarmCategoryId = alarmCategoryId ?: throw IllegalStateException("alarmCategoryId must be set")
        val repository = repositoryProvider.get()
        @Suppress("UNCHECKED_CAST")
        return AlarmsViewModel(alarmCategoryId, repository) as T
    }

}
