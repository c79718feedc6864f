/*
 * Declares a serializable model with no properties and no members.
 */
package dssl.client.models

import kotlinx.serialization.Serializable

@Serializable
internal class AlarmInitialSubscribeModel {

}
