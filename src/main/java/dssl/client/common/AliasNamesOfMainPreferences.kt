package dssl.client.common

/**
 * Keys of the main preferences
 */
object AliasNamesOfMainPreferences {

    /**
     * Preference key holding whether an alarm has been received at least once.
     */
    const val ALARMS_WAS_RECEIVED_PREFERENCE_KEY = "hasReceivedAlarmOnce"
}
