package dssl.client.screens.cloud

import kotlinx.serialization.Serializable

/**
 * Body of update-info-message: which info message the action applies to, both sent as their wire
 * strings.
 */
@Serializable
data class UpdateInfoMessageRequest(
    val message: InfoMessage,
    val action: MessageAction
)
