/*
 * Maps message code strings to two known singleton messages and uses Unknown for any other code.
 * The companion serializer receives the known values and the fallback constructor.
 */
package dssl.client.screens.cloud

import dssl.client.serialization.SealedStringSerializer
import kotlinx.serialization.Serializable

@Serializable(with = InfoMessage.Companion::class)
sealed class InfoMessage(open val message: String) {
  /**
   * The message text doubles as the string form, so PromoInvite prints as PROMO_INVITE.
   */
  override fun toString() = message

  object PromoEndWarning : InfoMessage("PROMO_END_WARNING")
  object PromoInvite : InfoMessage("PROMO_INVITE")

  data class Unknown(override val message: String) : InfoMessage(message) {
    override fun toString() = message
  }

  companion object : SealedStringSerializer<InfoMessage>("InfoMessage") {
    override fun values() = arrayOf(
      PromoEndWarning,
      PromoInvite
    )

    override fun unknownValueOf(string: String) = Unknown(string)
  }
}
