/*
 * Abstract alarm content whose serializer is its companion, a JsonPolymorphicDeserializer built
 * from AlarmContent::class and UnknownContent.serializer().
 */
package dssl.client.models

import dssl.client.serialization.json.JsonPolymorphicDeserializer
import kotlinx.serialization.Serializable

@Serializable(with = AlarmContent.Companion::class)
abstract class AlarmContent {

    /**
     * Each concrete subclass supplies its own value.
     */
    abstract val contentId: String

    companion object : JsonPolymorphicDeserializer<AlarmContent>(
        AlarmContent::class,
        UnknownContent.serializer()
    )
}
