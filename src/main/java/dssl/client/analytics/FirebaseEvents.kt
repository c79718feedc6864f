/*
 * Firebase Analytics event names, parameter keys and parameter values. The nested objects group
 * the keys and values that belong to one event, such as the dialog event or the tariff change
 * event.
 */
package dssl.client.analytics

object FirebaseEvents {

    const val SHOW_DIALOG_KEY = "show_dialog"
    const val EXPORT_STARTED_KEY = "export_started"
    const val TARIFF_CHANGE_KEY = "tariff_change"
    const val TARIFF_REMOVED_KEY = "tariff_remove"

    object Dialog {
        const val NAME_KEY = "name"
        const val TYPE_KEY = "type"

        object Type {
            const val EXPORT = "export"
        }

        object Name {
            const val PAID_SERVICE = "paid_service"
        }
    }

    object TariffChange {
        const val TYPE_KEY = "type"

        object Type {
            const val ADDED = "ADDED"
            const val EDITED = "EDITED"
        }
    }

    /**
     * Event names logged around the promo invite popup and the promo-ending warning popup.
     */
    const val PROMO_ENDING_SOON_POPUP_IGNORE = "reset_PROMO_END_WARNING"

    const val PROMO_INVITE_POPUP_SHOW = "show_promo_invite"

    const val PROMO_ENDING_SOON_POPUP_SHOW = "show_promo_warning"
}
