package dssl.client.featuretoggle

import android.content.Context
import android.preference.PreferenceManager
import dssl.client.BuildConfig
import kotlin.jvm.JvmStatic

/**
 * Центр заведения всех [FeatureToggle].
 *
 * Необходимо приводить все новые фичи к нижеописанному нейтральному bean-объекту.
 * Преимущество такого подхода в простоте конфигурирования и идиоматичности (или простоте) доступа к объекту во всех местах
 * приложения без паттернов.
 */
object FeatureToggleRegistry {

    /**
     * Флаг разрешает/запрещает показывать Activity для экспорта логов
     */
    @JvmStatic
    val isHealthNotificationEnabled: Boolean = false

    /**
     * Вкладка алармов
     */
    @JvmStatic
    val isAlarmsEnabled: Boolean = false

    /**
     * Признак регистрации пользователя vs зашитый локин и пароль
     */
    @JvmStatic
    val isRegistrationEnabled: Boolean = false

    /**
     * Показывать основные настройки приложения на главной или в меню настроек
     */
    @JvmStatic
    val isAppSettingsDefaultScreen: Boolean = BuildConfig.FLAVOR == "beeline"

    /**
     * Показывать ли страницу облачных настроек из WebView (а не в нативном интерфейсе)
     */
    const val isCloudWebPageSettingEnabled: Boolean = false

    /**
     * Разрешает/запрещает предлагать пользователю экспортировать логи
     */
    @JvmStatic
    val isExportPromotingEnabled: Boolean = false

    // region Helpers

    /**
     * Значение переменной "Показывать ли страницу облачных настроек из WebView (а не в нативном интерфейсе)"
     * для конечного пользователя регулируется настройкой "preference_key_web_page_cloud".
     * По умолчанию она выключена.
     */
    @JvmStatic
    fun isCloudWebPageEnabled(context: Context) =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("preference_key_web_page_cloud", false)

    // endregion
}
