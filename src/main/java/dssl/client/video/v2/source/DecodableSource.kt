/*
 * Source whose useDecodedFrameSource flag callers can read and set.
 */
package dssl.client.video.v2.source

interface DecodableSource<out T: FrameSource> : Source<T> {
    var useDecodedFrameSource: Boolean
}
