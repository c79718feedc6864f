/*
 * Models the two message actions, show and reset, as singletons whose string form is their
 * constant, with the companion serializing them by that string.
 */
package dssl.client.screens.cloud

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

// messages
private const val ACTION_SHOW = "show"
private const val ACTION_RESET = "reset"

@Serializable(MessageAction.Companion::class)
sealed class MessageAction(open val message: String) {

    object Show : MessageAction(ACTION_SHOW)
    object Reset : MessageAction(ACTION_RESET)

    override fun toString(): String = message

    companion object : SealedStringSerializer<MessageAction>("MessageAction") {
        override fun values() = arrayOf(Show, Reset)
    }
}
