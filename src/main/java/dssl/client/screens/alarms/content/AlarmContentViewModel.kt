/*
 * View model for one alarm id that adds nothing to AlarmViewModel.
 */
package dssl.client.screens.alarms.content

import dssl.client.cloud.AlarmsRepository
import dssl.client.screens.alarms.AlarmViewModel

class AlarmContentViewModel(alarmId: Long, repository: AlarmsRepository) :
    AlarmViewModel(alarmId, repository)
