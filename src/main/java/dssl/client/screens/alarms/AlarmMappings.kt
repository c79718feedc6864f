/*
 * Maps nullable alarm priorities and device types to Android color and drawable resource ids.
 */
package dssl.client.screens.alarms

import dssl.client.R
import dssl.client.models.AlarmPriority
import dssl.client.models.DeviceType

/**
 * Null or unlisted priorities fall back to the info color.
 */
val AlarmPriority?.color: Int
    get() = when (this) {
        AlarmPriority.Critical -> R.color.alarmPriorityColorCritical
        AlarmPriority.High -> R.color.alarmPriorityColorHigh
        AlarmPriority.Normal -> R.color.alarmPriorityColorNormal
        AlarmPriority.Low -> R.color.alarmPriorityColorLow
        else -> R.color.alarmPriorityColorInfo
    }

/**
 * Null or other types yield 0 rather than a drawable id.
 */
val DeviceType?.icon: Int
    get() = when (this) {
        DeviceType.Trassir -> R.drawable.ic_reg
        DeviceType.Lanser,
        DeviceType.PushCamera,
        DeviceType.PullDevice -> R.drawable.ic_camera
        else -> 0
    }
