/*
 * Encoder helpers that open a structure or collection, pass the composite encoder and descriptor
 * to a block, then close it with endStructure on the same descriptor.
 */
package dssl.client.serialization

import kotlinx.serialization.CompositeEncoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.SerialDescriptor

/**
 * With the default block nothing is written, giving an empty structure.
 */
inline fun Encoder.encodeStructure(
        desc: SerialDescriptor,
        block: (CompositeEncoder, SerialDescriptor) -> Unit = { _, _ -> }
) = beginStructure(desc).also { encoder ->
    block(encoder, desc)
}.endStructure(desc)

/**
 * collectionSize goes unchanged to beginCollection, so the block has to write that many elements
 * itself.
 */
inline fun Encoder.encodeCollection(
        desc: SerialDescriptor,
        collectionSize: Int,
        block: (CompositeEncoder, SerialDescriptor) -> Unit = { _, _ -> }
) = beginCollection(desc, collectionSize).also { encoder ->
    block(encoder, desc)
}.endStructure(desc)
