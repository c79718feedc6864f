/*
 * Serializable pair of an agreement link and a document version, read from key doc_ver.
 */
package dssl.client.firebase.settings.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserAgreementModel(
    var link: String,
    @SerialName("doc_ver") var docVer: Int
) {
}
