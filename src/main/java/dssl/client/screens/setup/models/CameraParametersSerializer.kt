/*
 * Encodes CameraParameters as a JSON array of [name, value] pairs, taking each name from the
 * descriptor by element index and leaving out null values. For example, login "a", password null
 * and ip "x" give [["dev_login","a"],["dev_ip_address","x"]].
 */
package dssl.client.screens.setup.models

import dssl.client.serialization.json.JsonSerializer
import kotlinx.serialization.internal.SerialClassDescImpl
import kotlinx.serialization.json.JsonOutput
import kotlinx.serialization.json.jsonArray

@Suppress("SpellCheckingInspection")
internal object CameraParametersSerializer : JsonSerializer<CameraParameters>() {

    /**
     * canonicalName is null for local or anonymous classes, so requireNotNull fails early for
     * them.
     */
    override val descriptor: SerialClassDescImpl =
            SerialClassDescImpl(
                    requireNotNull(CameraParameters::class.java.canonicalName) {
                        "Local and anonymous classes can't be serialized"
                    }
            ).apply {
                addElement("dev_login", false)
                addElement("dev_password", false)
                addElement("dev_ip_address", false)
            }

    /**
     * This order must match the addElement calls above, because the index is what links each value
     * to its name.
     */
    private fun CameraParameters.getElements() = listOf(login, password, ipAddress)

    // Each non-null parameter is written as a [name, value] pair
    override fun serialize(output: JsonOutput, obj: CameraParameters) = output.encodeJson(jsonArray {
        obj.getElements().forEachIndexed { index, s ->
            if (s != null) +jsonArray {
                +descriptor.getElementName(index)
                +s
            }
        }
    })
}
