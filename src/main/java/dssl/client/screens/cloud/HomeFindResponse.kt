/*
 * Models a home lookup reply as either Success, which carries the account under "user", or Error,
 * which carries a description. The companion is the serializer for the sealed type and is given
 * the class and both subtype serializers.
 */
package dssl.client.screens.cloud

import dssl.client.serialization.json.TrassirResponseDeserializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = HomeFindResponse.Companion::class)
sealed class HomeFindResponse {
  companion object : TrassirResponseDeserializer<HomeFindResponse>(
    HomeFindResponse::class,
    Success.serializer(),
    Error.serializer()
  )

  @Serializable
  data class Success(
    @SerialName("user") val account: String
  ) : HomeFindResponse()

  @Serializable
  data class Error(
    val description: String
  ) : HomeFindResponse()
}
