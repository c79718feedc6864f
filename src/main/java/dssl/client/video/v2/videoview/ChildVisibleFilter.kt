/*
 * A predicate that is true only for views whose visibility is VISIBLE, and false for INVISIBLE and
 * GONE.
 */
package dssl.client.video.v2.videoview

import android.view.View

private object ChildVisibleFilter : (View) -> Boolean {
    override fun invoke(p1: View): Boolean {
        return p1.visibility == View.VISIBLE
    }
}
