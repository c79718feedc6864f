/*
 * Describes a closeable media input with one video source and an audio source that may be absent;
 * by default it reports no errors.
 */
package dssl.client.video.v2.source

import android.net.Uri

import io.reactivex.Maybe
import io.reactivex.Observable

import java.io.Closeable

interface MediaSource : Closeable {
    val container: String
    val uri: Uri
    val video: Source<VideoFrameSource>
    val audio: Maybe<out Source<AudioFrameSource>>
    val errorEvents: Observable<Throwable>
        get() = Observable.never()

    fun clear()
}
