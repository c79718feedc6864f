/*
 * Request body that serializes the account name under the field name "user".
 */
package dssl.client.screens.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeFindRequest (
  @SerialName("user") val account: String
)
