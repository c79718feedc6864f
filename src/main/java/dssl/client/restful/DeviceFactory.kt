/*
 * Builds servers, cloud cameras and registrators, and hands each one the same injected connection,
 * subscription window and lazy tube before returning it. createRegistrator picks a local or cloud
 * registrator from a model object, a stored entity or a JSON description.
 */
package dssl.client.restful

import dagger.Lazy

import dssl.client.db.entity.ServerEntity
import dssl.client.events.SubscriptionWindow
import dssl.client.network.Connection
import dssl.client.network.Tube

import javax.inject.Inject

import org.json.JSONObject

class DeviceFactory @Inject constructor(
    private val mainConnection: Connection,
    private val subscriptionWindow: SubscriptionWindow,
    private val tube: Lazy<Tube>
) {

    fun createServer() = Server().let(::applyDependencies)

    fun createCloudCamera(connectionKey: String) = CloudCamera(connectionKey).let(::applyDependencies)

    /**
     * Throws ClassCastException when from describes a local registrator.
     */
    fun createCloudTrassir(from: Any): CloudTrassir = createRegistrator(from) as CloudTrassir

    /**
     * Any argument other than the four handled types throws IllegalArgumentException. A
     * ServerEntity or JSONObject becomes a CloudTrassir only for the exact type string
     * cloud_trassir.
     */
    fun createRegistrator(from: Any): Registrator {
        val model = when(from) {
            is LocalTrassirModel -> LocalTrassir(
                from
            )

            is CloudTrassirModel -> CloudTrassir(
                from
            )
            is ServerEntity -> {
                if (from.registratorType == "cloud_trassir") {
                    CloudTrassir(from)
                } else {
                    LocalTrassir(
                        from
                    )
                }
            }
            is JSONObject -> {
                // A JSON object without registrator_type is treated as a local registrator.
                val registratorType = from.optString("registrator_type", "registrator")
                if (registratorType == "cloud_trassir") {
                    CloudTrassir(from)
                } else {
                    LocalTrassir(
                        from
                    )
                }
            }
            else -> throw IllegalArgumentException("Unknown argument type")
        }
        return model.let(::applyDependencies)
    }

    private fun <T : Server> applyDependencies(server: T): T {
        return server.apply {
            this.setConnection(mainConnection)
            this.subscriptionWindow = this@DeviceFactory.subscriptionWindow
            // The tube stays wrapped in Dagger's Lazy, so it is not created here; that happens
            // only when get is called on it.
            this.tube = this@DeviceFactory.tube
        }
    }

}
