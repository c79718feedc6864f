package dssl.client.firebase.settings.config

/**
 * Ключи в RemoteConfig.
 * Они должны быть настроены в консоли Firebase.
 */
object ConfigKey {
    /**
     * Values must match the keys configured in Remote Config.
     */
    const val CLOUD_SURVEY = "survey"
    const val USER_AGREEMENT = "user_agreement"
    const val PROMO_ENDS_POPUP = "promo_ends_soon_popup"
}
