/*
 * A function object that pushes each value it receives into the wrapped PublishSubject through
 * onNext.
 */
package dssl.client.video.v2.videoview

import io.reactivex.subjects.PublishSubject

private class SubjectOnNext(private val subject: PublishSubject<Any>) : (Any) -> Unit {
    override fun invoke(p1: Any) {
        subject.onNext(p1)
    }
}
