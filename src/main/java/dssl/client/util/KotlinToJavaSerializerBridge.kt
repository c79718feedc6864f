@file:JvmName("KotlinToJavaSerializerBridge")

package dssl.client.util

import dssl.client.firebase.settings.config.SurveyConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.getContextualOrDefault

/**
 * Allows to parse [SurveyConfig] from Java code with kotlinx serialization.
 */
fun parseSurveyConfig(json: String): SurveyConfig =
        Json.parse(Json.context.getContextualOrDefault(SurveyConfig::class), json)
