/*
 * Turns Remote Config strings into typed models: each property passes its ConfigKey to one JSON
 * parser, re-parsing on every read.
 */
@file:JvmName("ConfigUtils")

package dssl.client.firebase.settings.config

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.serialization.ImplicitReflectionSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.getContextualOrDefault

@UseExperimental(ImplicitReflectionSerializer::class)
private inline fun <reified T : Any> FirebaseRemoteConfig.parse(key: String): T? = try {
    // Prefers a contextual serializer registered for T, else T's own.
    Json.parse(Json.context.getContextualOrDefault(T::class), getString(key))
} catch (e: RuntimeException) {
    // Malformed JSON or a mismatched shape yields null rather than throwing.
    null
}

val FirebaseRemoteConfig.surveyConfig: SurveyConfig?
    get() = parse(ConfigKey.CLOUD_SURVEY)

val FirebaseRemoteConfig.userAgreement: UserAgreementModel?
    get() = parse(ConfigKey.USER_AGREEMENT)

val FirebaseRemoteConfig.promoEndsPopup: PopupVariant?
    get() = parse(ConfigKey.PROMO_ENDS_POPUP)
