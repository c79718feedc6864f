/*
 * Models the server's filter tree as a sealed hierarchy and writes it with kotlinx.serialization.
 * Leaf Field filters encode as objects with field, op, ref and an optional type, where op goes
 * through a SealedStringSerializer over the fixed list returned by values(). And/Or nodes encode
 * as a one-entry map from their keyword to the encoded child list, and that list is encoded with
 * the root Filter serializer. The root serializer only dispatches on the concrete subtype, so it
 * adds no wrapper of its own around either form.
 */
package dssl.client.cloud.get

import dssl.client.serialization.SealedStringSerializer
import dssl.client.serialization.SimpleSerializer
import kotlinx.serialization.Encoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encode
import kotlinx.serialization.internal.NamedMapClassDescriptor
import kotlinx.serialization.internal.SerialClassDescImpl
import kotlinx.serialization.list
import kotlinx.serialization.serializer

/**
 * Represents server API filter DSL
 * ```
 * filter_node = (field_filter | reduce_filter)
 * field_filter = {
 *     "field": string,                               // Field to apply filter on
 *     "op": "equal" | "not" | "less" | "greater" | "le" | "ge" | "grep" | "grepi"
 *     "ref": string,                                 // Reference value
 *     "type": string                                 // Optional reference type
 * }
 * reduce_filter = {
 *     "AND": [ filter_node, ... ],                   // Boolean AND of filters
 *     "OR": [ filter_node, ... ],                    // Boolean OR of filters
 * }
 * ```
 */
@Serializable(with = Filter.Companion::class)
sealed class Filter {

    companion object : SimpleSerializer<Filter>() {
        /**
         * The descriptor is named after the class's canonical name; requireNotNull fails for local
         * or anonymous classes, which have none.
         */
        override val descriptor: SerialClassDescImpl = requireNotNull(Filter::class.java.canonicalName) {
            "Local and anonymous classes can't be serialized"
        }.let {
            SerialClassDescImpl(it)
        }

        /**
         * The when over the sealed class must be exhaustive, so a new direct subtype of Filter
         * will not compile until it is handled here.
         */
        override fun serialize(encoder: Encoder, obj: Filter) = when (obj) {
            is Field -> encoder.encode(Field.serializer(), obj)
            is Operation -> encoder.encode(Operation, obj)
        }
    }

    @Serializable
    data class Field(
        val field: String,
        @SerialName("op") val operation: Operation,
        @SerialName("ref") val value: String,
        val type: String? = null
    ) : Filter() {
        @Serializable(with = Operation.Companion::class)
        sealed class Operation(val operation: String) {

            /**
             * Returns the wire keyword, for example "le" for LessOrEqual.
             */
            override fun toString(): String = operation

            object Equal : Operation("equal")
            object NotEqual : Operation("not")
            object Less : Operation("less")
            object Greater : Operation("greater")
            object LessOrEqual : Operation("le")
            object GreaterOrEqual : Operation("ge")
            object RegExp : Operation("grep")
            object RegExpCI : Operation("grepi")

            companion object : SealedStringSerializer<Operation>("Filter.Field.Operation") {
                override fun values(): Array<Operation> {
                    return arrayOf(
                        Equal,
                        NotEqual,
                        Less,
                        Greater,
                        LessOrEqual,
                        GreaterOrEqual,
                        RegExp,
                        RegExpCI
                    )
                }
            }

        }
    }

    @Serializable(with = Operation.Companion::class)
    sealed class Operation(
        val operation: String,
        val children: List<Filter>
    ) : Filter() {

        /**
         * And(listOf(a, b)) encodes as {"AND": [a, b]}.
         */
        class And(children: List<Filter>) : Operation("AND", children)

        class Or(children: List<Filter>) : Operation("OR", children)

        // Encoded as a single-entry map: { operation: children }
        companion object : SimpleSerializer<Operation>() {

            override val descriptor: NamedMapClassDescriptor
            private val keySerializer = String.serializer()
            /**
             * Children are encoded with the root Filter serializer, so nested And/Or and Field
             * nodes recurse through the dispatch above.
             */
            private val valueSerializer = Filter.serializer().list

            /**
             * The descriptor is assigned here, after the key and value serializers are
             * initialised, because it reads their descriptors and initialisers run in declaration
             * order.
             */
            init {
                descriptor = NamedMapClassDescriptor(
                    "Filter.Operation",
                    keySerializer.descriptor,
                    valueSerializer.descriptor
                )
            }

            /**
             * Writes the keyword at index 0 and the child list at index 1 inside one map
             * structure, and endStructure closes it after both elements.
             */
            override fun serialize(encoder: Encoder, obj: Operation) {
                encoder.beginStructure(descriptor).run {
                    encodeSerializableElement(descriptor, 0, keySerializer, obj.operation)
                    encodeSerializableElement(descriptor, 1, valueSerializer, obj.children)
                    endStructure(descriptor)
                }
            }

        }
    }

}
